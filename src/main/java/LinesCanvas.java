/*
 * Runs a Lines game on a MIDP canvas: a 9×9 board of coloured balls where the player moves one
 * ball at a time along a free path, and any run of five or more equal balls along a row, a column
 * or a diagonal is cleared and scored. The run method is the controller: after a splash screen it
 * loops about ten times a second. It opens the menu, options, help, name entry and score
 * publishing as screens whose threads it joins, and it drives tones, animation repaints and the
 * refill timer. keyPressed selects a ball and calls findPath; paint then animates the move and
 * calls findChains, and either starts the clear animation or calls refillBoard to drop the three
 * pending balls. The board, chain arrays, selection and animation counters are shared by the loop
 * thread, paint and keyPressed; paint, keyPressed, refillBoard and the drawing helpers they call
 * run synchronized on the canvas.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LinesCanvas extends Canvas implements Runnable {

    /**
     * Points of the current game; reset sets it to 0 and the end of each clear animation adds to
     * it.
     */
    public int score;
    /**
     * The four stored names and scores of the current high-score slot, loaded by reset; scores are
     * kept as text and parsed with Integer.valueOf at game over to find the player's rank.
     */
    private String[] names = new String[4];
    private String[] scores = new String[4];

    private final NMSLinesMIDlet midlet;
    /**
     * 1 between start and stop; the refill timer in run counts only while it is 1.
     */
    public int started = 0;
    private int boardSize = 9;
    private int boardX, boardY;
    private int cellWidth, cellHeight, canvasWidth, canvasHeight;
    /**
     * Cell values: 0 empty, 1 to 6 a ball whose colour is colors[value - 1]. The first index is
     * the column, drawn at boardX + cellWidth * index, and the second is the row. findPath writes
     * negative step marks into empty cells and sets them back to 0 before it returns.
     */
    private int[][] board = new int[boardSize][boardSize];
    /**
     * Shared by findChains, which lists the cells of completed lines here, and findPath, which
     * stores the route of a move; chainLength tells how many entries are in use. Sized 81, one
     * entry per cell.
     */
    private int[] chainX = new int[boardSize * boardSize];
    private int[] chainY = new int[boardSize * boardSize];
    private int chainLength = 0;
    /**
     * The cursor is wrapped back onto the board by keyPressed; selectedX and selectedY are both -1
     * when no ball is selected.
     */
    private int cursorX, cursorY, selectedX, selectedY;
    /**
     * Set to 1 by keyPressed around its repaint requests; drawCell advances the blink of the
     * selected ball only while it is 0.
     */
    private int repainting = 0;
    private int moveStarted = 0;
    /**
     * 1 while paint animates a ball along the route from findPath; keyPressed ignores cursor and
     * fire keys and the timer does not count during that time.
     */
    private int moveMode = 0;
    /**
     * Set by run while a move is animated, so that the first pass after the move ends repaints the
     * whole canvas once.
     */
    private int repaintPending = 0;
    /**
     * Counter shared by both animations: pixels travelled during a move, advanced by 5 per paint,
     * and ring diameter during a clear, advanced by 1. The end of a move sets it back to 0 before
     * any clear starts.
     */
    private int animStep = 0;
    /**
     * 1 while the cells listed in chainX and chainY are being cleared; findPath is not called
     * then, and run repaints every pass and, with sound on, plays a falling tone.
     */
    private int clearPending = 0;
    /**
     * 0 to 2, from Level 1 to 3 in the options. At 0 pending balls show on the board and in the
     * side panel, at 1 only in the panel, at 2 nowhere.
     */
    public int difficulty = 0;
    public int soundOn = 0;
    private int registered = 0;
    /**
     * Which of six stored high-score tables is used: difficulty * 2 + timerOn, so difficulty 1
     * with the timer on uses slot 3. It is computed only in reset.
     */
    private int scoreSlot = 0;
    /**
     * Tone pitches. beepPitch alternates between 1400 and 1800 on successive blink beeps;
     * alarmPitch falls by 400 per clear pass from 4000 down to 800 and then starts again.
     */
    private int beepPitch = 1400;
    private int alarmPitch = 4000;
    /**
     * Lift of the selected ball in pixels. drawCell adds blinkStep and reverses it at blinkMin or
     * blinkMax, so from 0 the phase runs 1, 2, 3, 2, 1, 0, -1, 0, 1 and so on.
     */
    private int blinkPhase;
    private int blinkMax = 3;
    private int blinkMin = -1;
    private int blinkStep;
    /**
     * Phase seen by the previous pass of run, so the blink beep sounds once each time the phase
     * reaches blinkMin.
     */
    private int lastBlinkPhase = 0;
    /**
     * One prepared image per phase, five for phases -1 to 3, indexed by phase - blinkMin. Each is
     * five pixels taller than a cell so the raised ball can overlap the cell above.
     */
    private Image[] blinkImages = new Image[blinkMax - blinkMin + 1];
    /**
     * run keeps looping only while this equals its own thread; stop clears it, and volatile makes
     * that write visible to the loop thread.
     */
    private volatile Thread thread = null;
    /**
     * Loop passes before the timer drops the pending balls; at about 100 ms per pass that is
     * roughly ten seconds.
     */
    private int timerLimit = 100;
    private int timerValue = 0;
    public int timerOn = 1; // 1 - a timer adds new balls when it runs out
    /**
     * Font height cached by drawTimer so run can compute the timer's repaint area; it stays 0
     * until drawTimer first runs.
     */
    private int fontHeight = 0;
    /**
     * Cell tiles: index 0 is an empty cell and 1 to 6 a cell holding a large ball of that colour,
     * so cellImages[board value] draws any cell.
     */
    private Image cellImages[] = new Image[7];
    /**
     * Cell tiles with a smaller ball, used to show pending balls inside empty cells at difficulty
     * 0.
     */
    private Image ballImages[] = new Image[6];
    /**
     * Balls without cell edges for the next panel, indexed by colour - 1.
     */
    private Image nextImages[] = new Image[6];
    /**
     * The three pending balls: board indexes and colour, -1 while a slot is unset. spawnNextBall
     * fills a slot and refillBoard drops them.
     */
    private int nextX[] = new int[3];
    private int nextY[] = new int[3];
    private int nextColor[] = new int[3];
    /**
     * 1 while play goes on, 0 after refillBoard found no free cell; paint shows the game-over
     * image while it is 0.
     */
    private int status = 1;
    private int scoreSaved = 0;
    /**
     * Which screen run shows next: 0 the board, 1 help, 2 the menu with Continue disabled, 4 the
     * menu with Continue enabled, 7 name entry, 8 score publishing. paint draws only for 0.
     */
    private int screen = 2;
    private String playerName;
    private Font font;
    /**
     * Base RGB per colour; a ball of value k uses row k - 1.
     */
    private static final int[][] colors = {
        {255, 0, 0},
        {0, 255, 0},
        {0, 0, 255},
        {255, 255, 0},
        {255, 0, 255},
        {0, 255, 255}
    };
    /**
     * Loop passes counted while the midlet's key is not valid; at 1800 a banner is shown and the
     * count restarts.
     */
    private int idleTicks = 0;
    private Random random = new Random();

    /**
     * Place 0 to 3 of the finished score in the table, or 4 when it does not qualify; set by paint
     * at game over and used by run to insert the entry.
     */
    public int rank = 0;
    /**
     * The finished score padded with leading zeros to four digits, the form written to the table.
     */
    public String scoreText;

    /**
     * Reads the sound, timer and level options and the key state and starts a fresh board through
     * reset, then sizes the cells to the screen and prerenders every tile it draws. reset can run
     * before the layout because it changes only game data, not sizes.
     */
    public LinesCanvas(NMSLinesMIDlet midlet) {
        this.midlet = midlet;
        this.soundOn = SettingsStore.getSoundOption();
        this.timerOn = SettingsStore.getTimerOption();
        difficulty = SettingsStore.getLevelOption();
        registered = midlet.keyValid;
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        reset();
        // The width left beside the word "score" is split into nine columns and the height into
        // nine rows; the smaller value is then used for both, so cells are square. On a 128×160
        // screen where "score" measures 25 pixels: (128 - 25) / 9 = 11 and 160 / 9 = 17, so cells
        // are 11×11.
        cellWidth = (getWidth() - font.stringWidth("score")) / boardSize;
        cellHeight = getHeight() / boardSize;

        canvasWidth = getWidth();

        if (cellWidth < cellHeight)
            cellHeight = cellWidth;
        else
            cellWidth = cellHeight;

        // boardX takes a sixth of the spare width, (128 - 99 - 25) / 6 = 0 in the example, and
        // boardY centres the board vertically, (160 - 99) / 2 = 30.
        boardX = (canvasWidth - cellWidth * boardSize - font.stringWidth("score")) / 6;
        boardY = (getHeight() - cellHeight * boardSize) / 2;
        canvasHeight = getHeight();

        // Blank images for the blink phases; drawBlink paints them whenever a ball is selected.
        for (int i = 0; i <= blinkMax - blinkMin; i++)
            blinkImages[i] = Image.createImage(cellWidth, cellHeight + blinkMax - blinkMin + 1);

        // Each tile has a grey top and left edge, a light face and a white bottom and right edge.
        // Tiles 1 to 6 add a ball 8/10 of the cell width across.
        for (int i = 0; i < 7; i++) {
            cellImages[i] = Image.createImage(cellWidth, cellHeight);
            Graphics g = cellImages[i].getGraphics();
            g.setColor(200, 200, 200);
            g.drawLine(0, 0, cellWidth - 1, 0);
            g.drawLine(0, 0, 0, cellHeight - 1);
            g.setColor(240, 240, 240);
            g.fillRect(1, 1, cellWidth - 2, cellHeight - 2);
            g.setColor(255, 255, 255);
            g.drawLine(1, cellHeight - 1, cellWidth - 1, cellHeight - 1);
            g.drawLine(cellWidth - 1, 1, cellWidth - 1, cellHeight - 1);
            if (i > 0) {
                int size = cellWidth * 8 / 10;
                int r = colors[i - 1][0];
                int gr = colors[i - 1][1];
                int b = colors[i - 1][2];
                // The ball is drawn as concentric circles of diameter q, its colour scaled by (2 *
                // size - q) / (2 * size), so the centre is near full colour and the rim half as
                // bright. With size 8 and red 255, q = 1 gives 239 and q = 8 gives 127.
                for (int q = 1; q <= size; q++) {
                    g.setColor(r * (2 * size - q) / (2 * size), gr * (2 * size - q) / (2 * size), b * (2 * size - q) / (2 * size));
                    g.drawArc((cellWidth - q) / 2, (cellHeight - q) / 2, q, q, 0, 360);
                }
            }

        }

        // The same tile with a ball 4/10 of the cell width, for pending balls shown inside empty
        // cells.
        for (int i = 0; i < 6; i++) {
            ballImages[i] = Image.createImage(cellWidth, cellHeight);
            Graphics g = ballImages[i].getGraphics();
            g.setColor(200, 200, 200);
            g.drawLine(0, 0, cellWidth - 1, 0);
            g.drawLine(0, 0, 0, cellHeight - 1);
            g.setColor(240, 240, 240);
            g.fillRect(1, 1, cellWidth - 2, cellHeight - 2);
            g.setColor(255, 255, 255);
            g.drawLine(1, cellHeight - 1, cellWidth - 1, cellHeight - 1);
            g.drawLine(cellWidth - 1, 1, cellWidth - 1, cellHeight - 1);
            int size = cellWidth * 4 / 10;
            int r = colors[i][0];
            int gr = colors[i][1];
            int b = colors[i][2];
            for (int q = 1; q <= size; q++) {
                g.setColor(r * (2 * size - q) / (2 * size), gr * (2 * size - q) / (2 * size), b * (2 * size - q) / (2 * size));
                g.drawArc((cellWidth - q) / 2, (cellHeight - q) / 2, q, q, 0, 360);
            }

        }

        // Balls 6/10 of the cell width on white, with no cell edges, for the next panel.
        for (int i = 0; i < 6; i++) {
            int size = cellWidth * 6 / 10;
            int r = colors[i][0];
            int gr = colors[i][1];
            int b = colors[i][2];
            nextImages[i] = Image.createImage(size + 1, size + 1);
            Graphics g = nextImages[i].getGraphics();
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, size, size);
            for (int q = 1; q <= size; q++) {
                g.setColor(r * (2 * size - q) / (2 * size), gr * (2 * size - q) / (2 * size), b * (2 * size - q) / (2 * size));
                g.drawArc((size - q) / 2, (size - q) / 2, q, q, 0, 360);
            }

        }

    }

    /**
     * Starts a new game: loads the high-score table of the current level and timer setting, clears
     * score, timer, selection, pending slots and board, and sets the midlet's state to 0. It then
     * calls refillBoard, which, with every slot at -1, places three random balls and picks three
     * new pending ones.
     */
    public void reset() {
        this.scoreSlot = (difficulty * 2) + timerOn;
        for (int i = 0; i < 4; i++) {
            names[i] = SettingsStore.getSlotName(scoreSlot, i);
            scores[i] = SettingsStore.getSlotCode(scoreSlot, i);
        }
        midlet.state = 0;

        this.score = 0;
        moveStarted = 0;
        timerValue = 0;
        cursorX = boardSize / 2;
        cursorY = boardSize / 2;
        selectedX = selectedY = -1;
        blinkPhase = 0;
        blinkStep = 1;
        nextColor[0] = nextColor[1] = nextColor[2] = -1;
        nextX[0] = nextX[1] = nextX[2] = -1;
        nextY[0] = nextY[1] = nextY[2] = -1;
        for (int y = 0; y < boardSize; y++) {
            for (int x = 0; x < boardSize; x++) {
                board[y][x] = 0;
            }
        }
        refillBoard();
        chainLength = 0;
        for (int r = 0; r < boardSize * boardSize; r++)
            chainX[r] = chainY[r] = 0;
    }

    /**
     * Places one ball of random colour 1..6 on a random empty cell. Returns 0 when the board is
     * full and nothing was placed; refillBoard stores that result as game-over status. All calls
     * draw from the one generator of the game.
     */
    private int spawnBall() {
        int emptySpaces = 0;
        for (int y = 0; y < boardSize; y++)
            for (int x = 0; x < boardSize; x++)
                if (board[y][x] == 0)
                    emptySpaces++;

        if (emptySpaces == 0)
            return 0;

        // Adding emptySpaces shifts the colour each time a ball fills a cell.
        int ballType = (Math.abs(random.nextInt()) + emptySpaces) % 6 + 1;

        // The colour decides how many generator values are skipped, so the position drawn next
        // depends on the colour as well.
        for (int r = 0; r < ballType; r++)
            random.nextInt();

        // gap selects the n-th empty cell in scan order: ch counts empty cells and the one where
        // ch equals gap gets the ball. With 4 empty cells and gap 2, the third empty cell found is
        // filled.
        int gap = Math.abs(random.nextInt()) % emptySpaces;
        int ch = 0;
        for (int y = 0; y < boardSize; y++)
            for (int x = 0; x < boardSize; x++)
                if (board[y][x] == 0) {
                    if (ch == gap)
                        board[y][x] = ballType;
                    ch++;
                }

        return 1;
    }

    /**
     * Picks a position and colour for pending slot c the way spawnBall does, but counts only cells
     * that are empty and are not the position of any of the three slots, slot c's previous one
     * included. Returns 0 and leaves slot c unchanged when no such cell exists, otherwise 1.
     */
    private int spawnNextBall(int c) {
        int emptySpaces = 0;
        for (int y = 0; y < boardSize; y++) {
            for (int x = 0; x < boardSize; x++) {
                boolean taken = false;

                if (board[y][x] != 0)
                    taken = true;

                // Pending positions are stored as first index then second index, matching
                // board[y][x] in this loop.
                for (int r = 0; r < 3; r++)
                    if (nextX[r] == y && nextY[r] == x)
                        taken = true;

                if (taken == false)
                    emptySpaces++;
            }
        }

        if (emptySpaces == 0)
            return 0;

        int ballType = (Math.abs(random.nextInt()) + emptySpaces) % 6 + 1;

        for (int r = 0; r < ballType; r++)
            random.nextInt();

        int gap = Math.abs(random.nextInt()) % emptySpaces;
        int ch = 0;
        for (int y = 0; y < boardSize; y++) {
            for (int x = 0; x < boardSize; x++) {
                boolean taken = false;

                if (board[y][x] != 0)
                    taken = true;

                for (int r = 0; r < 3; r++)
                    if (nextX[r] == y && nextY[r] == x)
                        taken = true;

                if (taken == false) {
                    if (ch == gap) {
                        nextX[c] = y;
                        nextY[c] = x;
                        nextColor[c] = ballType;
                    }
                    ch++;
                }
            }
        }
        return 1;
    }

    /**
     * Lists in chainX and chainY every cell of each run of five or more equal balls and returns
     * how many entries it wrote. Each occupied cell not yet listed is a seed: from it the scan
     * walks both ways along the first index, the second index and both diagonals until the colour
     * changes or the board ends, then copies any run long enough. A listed cell is not used as a
     * seed again, so the cells of a run already found are not rescanned.
     */
    public int findChains() {
        chainLength = 0;

        for (int y = 0; y < boardSize; y++)
            for (int x = 0; x < boardSize; x++)
                if (board[y][x] > 0) {

                    boolean presentInChain = false;

                    for (int i = 0; i < chainLength; i++)
                        if (chainX[i] == y && chainY[i] == x) {
                            presentInChain = true;
                            break;
                        }

                    if (presentInChain == false) {
                        int end, start;

                        // vertical line: end is the last matching row, start the first
                        for (end = y; end < boardSize; end++)
                            if (board[end][x] != board[y][x]) {
                                // Both scans start on the seed, which matches itself, so end ≥ y.
                                // On a mismatch end steps back to the last equal cell; if the scan
                                // ran off the board, end equals boardSize and the check below
                                // steps it back instead.
                                end--;
                                break;
                            }
                        if (end == boardSize)
                            end--;

                        // The same on the other side: start stops on the first equal cell, or is
                        // raised from -1 when the run reaches index 0.
                        for (start = y; start >= 0; start--)
                            if (board[start][x] != board[y][x]) {
                                start++;
                                break;
                            }
                        if (start < 0)
                            start++;
                        // end - start > 3 means the run spans at least five cells, for example rows
                        // 2..6.
                        if (end - start > 3) {
                            for (; start <= end; start++) {
                                chainX[chainLength] = start;
                                chainY[chainLength] = x;
                                chainLength++;
                            }
                        }

                        // horizontal line
                        for (end = x; end < boardSize; end++)
                            if (board[y][end] != board[y][x]) {
                                end--;
                                break;
                            }
                        if (end == boardSize)
                            end--;

                        for (start = x; start >= 0; start--)
                            if (board[y][start] != board[y][x]) {
                                start++;
                                break;
                            }
                        if (start < 0)
                            start++;
                        if (end - start > 3) {
                            for (; start <= end; start++) {
                                chainX[chainLength] = y;
                                chainY[chainLength] = start;
                                chainLength++;
                            }
                        }

                        // diagonal with both indexes growing
                        int endX = x;
                        int startX = x;
                        for (end = y; end < boardSize && endX < boardSize; endX++, end++)
                            if (board[end][endX] != board[y][x]) {
                                end--;
                                endX--;
                                break;
                            }

                        // The two indexes advance together, so when either runs off the board both
                        // step back one.
                        if (end == boardSize || endX == boardSize) {
                            end--;
                            endX--;
                        }

                        for (start = y; start >= 0 && startX >= 0; startX--, start--)
                            if (board[start][startX] != board[y][x]) {
                                start++;
                                startX++;
                                break;
                            }
                        // Walking back lowers both indexes, so a value of -1 in either means both
                        // are raised by one.
                        if (start < 0 || startX < 0) {
                            start++;
                            startX++;
                        }
                        // startX is the second index at the start of the run, and it grows by one
                        // per cell as the run is copied.
                        if (end - start > 3) {
                            for (; start <= end; start++) {
                                chainX[chainLength] = start;
                                chainY[chainLength] = startX++;
                                chainLength++;
                            }
                        }

                        // diagonal with the second index falling
                        endX = x;
                        startX = x;
                        for (end = y; end < boardSize && endX >= 0; endX--, end++)
                            if (board[end][endX] != board[y][x]) {
                                end--;
                                endX++;
                                break;
                            }

                        // Here the first index rises while the second falls, so running off means
                        // end past the last index or endX below 0, and each step is undone in its
                        // own direction.
                        if (end == boardSize || endX < 0) {
                            end--;
                            endX++;
                        }

                        for (start = y; start >= 0 && startX < boardSize; startX++, start--)
                            if (board[start][startX] != board[y][x]) {
                                start++;
                                startX--;
                                break;
                            }
                        // Walking back lowers the first index and raises the second, so startX may
                        // reach boardSize.
                        if (startX == boardSize || start < 0) {
                            startX--;
                            start++;
                        }

                        // startX is the second index at the top of the run. It falls by one per
                        // cell as the first index rises.
                        if (end - start > 3) {
                            for (; start <= end; start++) {
                                chainX[chainLength] = start;
                                chainY[chainLength] = startX--;
                                chainLength++;
                            }
                        }
                    }
                }

        return chainLength;

    }

    /**
     * Draws the cell at column x, row y: its tile, a red frame when selected is 1, and at
     * difficulty 0 a small pending ball due on this still-empty cell. For the selected cell it
     * also advances the blink phase one step per paint while repainting is 0 and, for any phase
     * but 0, draws the prepared image, which shows the ball lifted.
     */
    private synchronized void drawCell(Graphics g, int x, int y, int selected) {
        int tempPhase = 0;
        if (selected == 1 && x == selectedX && y == selectedY && repainting == 0) {
            blinkPhase += blinkStep;

            // Reversing at the bounds keeps the phase in -1..3, the range blinkImages covers.
            if (blinkPhase >= blinkMax || blinkPhase <= blinkMin)
                blinkStep *= -1;

            tempPhase = blinkPhase;
        }

        if (moveMode == 0 || (x != selectedX && y != selectedY))
            g.drawImage(cellImages[board[x][y]], boardX + cellWidth * x, boardY + cellHeight * y, Graphics.TOP | Graphics.LEFT);

        // During a move the selected cell is drawn empty, since paint draws the travelling ball
        // itself.
        if (moveMode == 1)
            if (x == selectedX && y == selectedY)
                g.drawImage(cellImages[0], boardX + cellWidth * x, boardY + cellHeight * y, Graphics.TOP | Graphics.LEFT);
            else
                g.drawImage(cellImages[board[x][y]], boardX + cellWidth * x, boardY + cellHeight * y, Graphics.TOP | Graphics.LEFT);

        if (selected == 1 && moveMode == 0) {
            g.setColor(255, 0, 0);
            // Phase 0 is the ball at rest, so a plain frame on the normal tile suffices; other
            // phases use the image for that phase, placed blinkMax pixels higher so its strip lies
            // over the bottom of the cell above.
            if (tempPhase == 0)
                g.drawRect(boardX + cellWidth * x + 1, boardY + cellHeight * y + 1, cellWidth - 2, cellHeight - 2);
            else
                g.drawImage(blinkImages[tempPhase - blinkMin], boardX + cellWidth * x, boardY + cellHeight * y - blinkMax, Graphics.TOP | Graphics.LEFT);
        }

        if (selected == 1 && moveMode == 1) {
            g.setColor(255, 0, 0);
            g.drawRect(boardX + cellWidth * x + 1, boardY + cellHeight * y + 1, cellWidth - 2, cellHeight - 2);
        }

        // Pending balls appear on the board only at difficulty 0, and only while their target cell
        // is still empty.
        if (difficulty < 1)
            for (int c = 0; c < 3; c++)
                if (nextX[c] > -1 && nextY[c] > -1 && nextColor[c] > -1 && nextX[c] == x && nextY[c] == y && board[nextX[c]][nextY[c]] == 0) {
                    g.drawImage(ballImages[nextColor[c] - 1], boardX + cellWidth * x, boardY + cellHeight * y, Graphics.TOP | Graphics.LEFT);
                    if (selected == 1 && moveMode == 0) {
                        g.setColor(255, 0, 0);
                        g.drawRect(boardX + cellWidth * x + 1, boardY + cellHeight * y + 1, cellWidth - 2, cellHeight - 2);
                    }
                }

    }

    /**
     * Prepares the five blink images for the current selection. Each holds, in its top blinkMax
     * rows, the bottom edge of the cell above or white on the top row, then the empty selected
     * cell with a red frame, then the selected ball shifted by the phase: phase 3 lifts it 3
     * pixels, phase -1 lowers it 1. The cell above and the cursor on it are baked into the images,
     * so they are rebuilt whenever either changes.
     */
    private void drawBlink() {
        for (int phase = blinkMin; phase <= blinkMax; phase++) {
            Graphics gb = blinkImages[phase - blinkMin].getGraphics();

            // A cell above exists only when selectedY > 0; its ball is drawn shifted up by
            // cellHeight - blinkMax so only its lowest blinkMax rows land in the strip.
            if (selectedY > 0) {
                gb.setColor(240, 240, 240);
                gb.fillRect(0, 0, cellWidth - 1, cellHeight + blinkMax - blinkMin);
                gb.setColor(200, 200, 200);
                gb.drawLine(0, 0, 0, cellHeight);
                gb.setColor(255, 255, 255);
                gb.drawLine(cellWidth - 1, 0, cellWidth - 1, cellHeight);
                gb.drawLine(1, blinkMax - 1, cellWidth - 1, blinkMax - 1);
                if (board[selectedX][selectedY - 1] > 0) {
                    int size = cellWidth * 8 / 10;
                    int r = colors[board[selectedX][selectedY - 1] - 1][0];
                    int gr = colors[board[selectedX][selectedY - 1] - 1][1];
                    int b = colors[board[selectedX][selectedY - 1] - 1][2];
                    for (int q = 1; q <= size; q++) {
                        gb.setColor(r * (2 * size - q) / (2 * size), gr * (2 * size - q) / (2 * size), b * (2 * size - q) / (2 * size));
                        gb.drawArc((cellWidth - q) / 2, (cellHeight - q) / 2 + blinkMax - cellHeight, q, q, 0, 360);
                    }
                }

                // At difficulty 0 a pending ball due in the cell above is drawn into the strip as
                // well.
                if (difficulty < 1)
                    for (int c = 0; c < 3; c++)
                        if (selectedX == nextX[c] && selectedY - 1 == nextY[c] && selectedY > -1 && selectedX > -1) {
                            int size = cellWidth * 4 / 10;
                            int r = colors[nextColor[c] - 1][0];
                            int gr = colors[nextColor[c] - 1][1];
                            int b = colors[nextColor[c] - 1][2];
                            for (int q = 1; q <= size; q++) {
                                gb.setColor(r * (2 * size - q) / (2 * size), gr * (2 * size - q) / (2 * size), b * (2 * size - q) / (2 * size));
                                gb.drawArc((cellWidth - q) / 2, blinkMax - cellHeight + (cellHeight - q) / 2, q, q, 0, 360);
                            }
                        }
            } else {
                // With no cell above, the strip is the white margin over the board.
                gb.setColor(255, 255, 255);
                gb.fillRect(0, 0, cellWidth, cellHeight + blinkMax - blinkMin);

            }

            gb.drawImage(cellImages[0], 0, blinkMax, Graphics.TOP | Graphics.LEFT);

            gb.setColor(255, 0, 0);
            gb.drawRect(1, 1 + blinkMax, cellWidth - 2, cellHeight - 2);
            if (selectedX >= 0 && selectedY >= 0) {
                // The cursor frame of the cell above is redrawn into the strip, which would
                // otherwise cover its lower part.
                if (cursorY == selectedY - 1 && cursorX == selectedX && cursorX >= 0 && cursorY >= 0 && selectedX >= 0 && selectedY >= 0) {
                    gb.setColor(255, 0, 0);
                    gb.drawRect(1, -1, cellWidth - 2, blinkMax);
                }

                if (board[selectedX][selectedY] > 0) {
                    int size = cellWidth * 8 / 10;
                    int r = colors[board[selectedX][selectedY] - 1][0];
                    int gr = colors[board[selectedX][selectedY] - 1][1];
                    int b = colors[board[selectedX][selectedY] - 1][2];
                    for (int q = 1; q <= size; q++) {
                        gb.setColor(r * (2 * size - q) / (2 * size), gr * (2 * size - q) / (2 * size), b * (2 * size - q) / (2 * size));
                        // blinkMax - phase is the ball's vertical offset inside the image:
                        // blinkMax puts it on the cell, and each phase pixel lifts it.
                        gb.drawArc((cellWidth - q) / 2, (cellHeight - q) / 2 + blinkMax - phase, q, q, 0, 360);
                    }
                }
            }
        }
    }

    /**
     * Whitens the side panel right of the board and writes the label and the score centred in it,
     * the value one font height plus 2 pixels below the label.
     */
    private synchronized void drawScore(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(boardX + cellWidth * boardSize + 1, 0, canvasWidth - boardX - cellWidth * boardSize, canvasHeight);
        g.setColor(128, 128, 128);
        g.setFont(font);
        String intString = String.valueOf(this.score);

        g.drawString("score", boardX + cellWidth * boardSize + (canvasWidth - boardX - cellWidth * boardSize) / 2, boardY, Graphics.TOP | Graphics.HCENTER);
        g.drawString(intString, boardX + cellWidth * boardSize + (canvasWidth - boardX - cellWidth * boardSize) / 2, boardY + 2 + font.getHeight(), Graphics.TOP | Graphics.HCENTER);

    }

    /**
     * Draws the next panel two text lines below the score, with the three pending colours at a
     * quarter, half and three quarters of the panel width. It indexes nextImages by nextColor - 1,
     * so every slot needs a colour of at least 1.
     */
    private synchronized void drawNext(Graphics g) {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setColor(255, 255, 255);
        g.fillRect(boardX + cellWidth * boardSize + 1, boardY + 2 * (2 + font.getHeight()), canvasWidth - boardX - cellWidth * boardSize, 2 * (2 + font.getHeight()));
        g.setColor(128, 128, 128);
        g.setFont(font);
        g.drawString("next", boardX + cellWidth * boardSize + (canvasWidth - boardX - cellWidth * boardSize) / 2, boardY + 2 * (2 + font.getHeight()), Graphics.TOP | Graphics.HCENTER);
        for (int c = 0; c < 3; c++)
            g.drawImage(nextImages[nextColor[c] - 1], boardX + cellWidth * boardSize + (c + 1) * (canvasWidth - boardX - cellWidth * boardSize) / 4, boardY + 3 * (2 + font.getHeight()), Graphics.TOP | Graphics.HCENTER);

    }

    /**
     * Draws the timer bar below the next panel, or in its place at difficulty 2 where that panel
     * is hidden. The filled part is timerValue / timerLimit of the bar's inner width: with an
     * inner width of 40 and timerValue 50, that is 20 pixels.
     */
    private synchronized void drawTimer(Graphics g) {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setColor(255, 255, 255);
        int offset;
        if (difficulty < 2)
            offset = 4 * (2 + font.getHeight());
        else
            offset = 2 * (2 + font.getHeight());

        // Cached for run, which repaints this same area as the timer advances.
        this.fontHeight = font.getHeight();
        g.fillRect(boardX + cellWidth * boardSize + 1, boardY + offset, canvasWidth - boardX - cellWidth * boardSize, 2 * (2 + font.getHeight()));
        g.setColor(128, 128, 128);
        g.setFont(font);
        g.drawString("time", boardX + cellWidth * boardSize + (canvasWidth - boardX - cellWidth * boardSize) / 2, boardY + offset, Graphics.TOP | Graphics.HCENTER);
        g.drawRect(boardX + cellWidth * boardSize + cellWidth / 4, boardY + offset + 1 + font.getHeight(), canvasWidth - boardX - cellWidth * boardSize - cellWidth / 2, cellHeight / 2);
        g.fillRect(boardX + cellWidth * boardSize + cellWidth / 4, boardY + offset + 1 + font.getHeight(), timerValue * (canvasWidth - boardX - cellWidth * boardSize - cellWidth / 2) / timerLimit, cellHeight / 2);

    }

    /**
     * Whitens the margins left of, above and below the board, draws every cell, passing 1 for the
     * cursor and the selected cell so they get frames, and then draws the right and bottom edge
     * lines.
     */
    private synchronized void drawBoard(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, boardX, canvasHeight);
        g.fillRect(0, 0, canvasWidth, boardY);
        g.fillRect(0, boardY + cellWidth * boardSize + 1, canvasWidth, canvasHeight - boardY - cellWidth * boardSize);
        for (int r = 0; r < boardSize; r++) {
            for (int c = 0; c < boardSize; c++) {
                if ((cursorX == c && cursorY == r) || (selectedX == c && selectedY == r))
                    drawCell(g, c, r, 1);
                else
                    drawCell(g, c, r, 0);
            }
        }

        g.setColor(200, 200, 200);

        g.drawLine(boardX + cellWidth * boardSize, boardY, boardX + cellWidth * boardSize, boardY + boardSize * cellWidth);
        g.drawLine(boardX, boardY + cellHeight * boardSize, boardX + cellWidth * boardSize, boardY + cellHeight * boardSize);
    }

    /**
     * Searches for a route of empty cells from the selected ball to the empty cursor cell with a
     * breadth-first wave and returns 1 if one exists. The route is left in chainX and chainY,
     * entries 0 to chainLength, from the cell next to the ball to the cell next to the cursor;
     * paint then animates through the ball, those cells and the cursor. Marks made during the
     * search are removed before returning, whatever the result.
     */
    private int findPath() {
        for (int r = 0; r < boardSize * boardSize; r++)
            chainX[r] = chainY[r] = 0;
        chainLength = 0;
        boolean found = false;
        boolean zeroExist = false;

        // A cursor next to the ball needs no search: chainLength stays 0, so paint's animation
        // covers two cell widths, the first from the ball to chainX[0], which is the cursor.
        if ((cursorX == selectedX && (cursorY == selectedY + 1 || cursorY == selectedY - 1)) || (cursorY == selectedY && (cursorX == selectedX + 1 || cursorX == selectedX - 1))) {
            chainX[0] = cursorX;
            chainY[0] = cursorY;
            chainX[1] = selectedX;
            chainY[1] = selectedY;
            return 1;
        }

        // wave fill: cells reached in step n are marked with -(n + 1)
        int n;
        // Step 0 marks the empty neighbours of the ball with -1; step n marks the empty neighbours
        // of cells marked -n with -(n + 1). A cell keeps the first mark it gets, which is its
        // distance from the ball, and cells marked in a step are not spread from until the next
        // one.
        for (n = 0; n < boardSize * boardSize; n++) {
            found = false;
            if (n == 0) {
                if (selectedX > 0 && board[selectedX - 1][selectedY] == 0) {
                    board[selectedX - 1][selectedY] = -1;
                    found = true;
                }

                if (selectedX < boardSize - 1 && board[selectedX + 1][selectedY] == 0) {
                    board[selectedX + 1][selectedY] = -1;
                    found = true;
                }

                if (selectedY > 0 && board[selectedX][selectedY - 1] == 0) {
                    board[selectedX][selectedY - 1] = -1;
                    found = true;
                }

                if (selectedY < boardSize - 1 && board[selectedX][selectedY + 1] == 0) {
                    board[selectedX][selectedY + 1] = -1;
                    found = true;
                }
            } else {
                for (int y = 0; y < boardSize; y++)
                    for (int x = 0; x < boardSize; x++) {
                        if (board[y][x] == -1 * n) {
                            if (y > 0 && board[y - 1][x] == 0) {
                                board[y - 1][x] = -1 * (n + 1);
                                found = true;
                            }

                            if (y < boardSize - 1 && board[y + 1][x] == 0) {
                                board[y + 1][x] = -1 * (n + 1);
                                found = true;
                            }

                            if (x > 0 && board[y][x - 1] == 0) {
                                board[y][x - 1] = -1 * (n + 1);
                                found = true;
                            }

                            if (x < boardSize - 1 && board[y][x + 1] == 0) {
                                board[y][x + 1] = -1 * (n + 1);
                                found = true;
                            }
                        }
                    }

            }

            // The search stops as soon as any neighbour of the cursor is marked; since it is
            // checked after every step, that neighbour holds the newest mark, -(n + 1).
            if (cursorX > 0 && board[cursorX - 1][cursorY] < 0) {
                found = true;
                break;
            }
            if (cursorX < boardSize - 1 && board[cursorX + 1][cursorY] < 0) {
                found = true;
                break;
            }
            if (cursorY > 0 && board[cursorX][cursorY - 1] < 0) {
                found = true;
                break;
            }
            if (cursorY < boardSize - 1 && board[cursorX][cursorY + 1] < 0) {
                found = true;
                break;
            }

            // No new mark means every reachable cell is marked and none touches the cursor, so
            // there is no route.
            if (found == false)
                break;
        }

        // Walking back from the cursor: at c = n + 1 its neighbour marked -(n + 1) becomes entry
        // n, then each entry's neighbour marked -c becomes entry c - 1, down to the cell marked -1
        // beside the ball. For n = 1 the neighbour at distance 2 is entry 1 and its neighbour at
        // distance 1 is entry 0. When several neighbours fit, the last matching check wins; any of
        // them keeps the route shortest.
        if (found == true) {
            chainLength = n;
            for (int c = n + 1; c > 0; c--) {
                int xx, yy;
                if (c == n + 1) {
                    xx = cursorX;
                    yy = cursorY;
                } else {
                    xx = chainX[c];
                    yy = chainY[c];
                }
                if (xx > 0 && board[xx - 1][yy] == -1 * c) {
                    chainX[c - 1] = xx - 1;
                    chainY[c - 1] = yy;
                }

                if (xx < boardSize - 1 && board[xx + 1][yy] == -1 * c) {
                    chainX[c - 1] = xx + 1;
                    chainY[c - 1] = yy;
                }

                if (yy > 0 && board[xx][yy - 1] == -1 * c) {
                    chainX[c - 1] = xx;
                    chainY[c - 1] = yy - 1;
                }

                if (yy < boardSize - 1 && board[xx][yy + 1] == -1 * c) {
                    chainX[c - 1] = xx;
                    chainY[c - 1] = yy + 1;
                }

            }
        }

        // Clearing the marks leaves board holding only 0 and ball colours again.
        for (int y = 0; y < boardSize; y++)
            for (int x = 0; x < boardSize; x++)
                if (board[y][x] < 0)
                    board[y][x] = 0;
        if (found == false)
            return 0;
        else
            return 1;
    }

    /**
     * Drops the three pending balls onto the board. A slot that is unset or whose cell became
     * occupied gets a random ball instead. Then it picks three new next positions. A 0 status from
     * any spawn means the board is full and ends the game, unless the new balls complete a line:
     * that starts the clear animation.
     */
    public synchronized void refillBoard() {
        int c;
        for (c = 0; c < 3; c++) {
            // Unset slots occur after reset, which calls refillBoard to start a game.
            if (nextX[c] == -1 || nextY[c] == -1 || nextColor[c] == -1) {
                status = spawnBall();

                if (status == 0)
                    break;
                else
                    continue;

            }

            // A move may have filled a pending cell since it was picked.
            if (board[this.nextX[c]][this.nextY[c]] == 0)
                board[this.nextX[c]][this.nextY[c]] = this.nextColor[c];
            else {
                status = spawnBall();

                if (status == 0)
                    break;
            }
        }

        // New pending positions are picked after the drop, so they avoid the balls just placed.
        for (c = 0; c < 3; c++) {
            status = spawnNextBall(c);

            if (status == 0)
                break;
        }

        // Lines completed by dropped balls are cleared the same way as lines made by a move,
        // and the cells they free keep the game going.
        if (findChains() > 0) {
            clearPending = 1;
            status = 1;
        }

    }

    /**
     * Draws the game only while screen is 0. Each such call draws board and score, advances the
     * move animation by 5 pixels or the clear animation by 1 when one is running, draws the next
     * panel and timer as the settings allow, and at game over shows the end image and decides
     * whether the score enters the table. The board changes inside paint, so the end of each
     * animation happens on the paint that reaches it.
     */
    public synchronized void paint(Graphics g) {
        if (screen == 0) {
            registered = midlet.keyValid;
            drawBoard(g);

            drawScore(g);

            // The travelling ball: the source ball loses one pixel of diameter per two pixels
            // travelled, a tapering trail follows the route, and the destination ball grows during
            // the last 2 * size pixels.
            if (moveMode == 1) {
                // The refill timer is held at 0 for the whole move.
                timerValue = 0;
                int size = cellWidth * 8 / 10;
                int r = colors[board[selectedX][selectedY] - 1][0];
                int gr = colors[board[selectedX][selectedY] - 1][1];
                int b = colors[board[selectedX][selectedY] - 1][2];

                for (int q = 1; q <= size - animStep / 2; q++) {
                    g.setColor(r * (2 * size - q) / (2 * size), gr * (2 * size - q) / (2 * size), b * (2 * size - q) / (2 * size));
                    g.drawArc(boardX + cellWidth * selectedX + (cellWidth - q) / 2, boardY + cellHeight * selectedY + (cellHeight - q) / 2, q, q, 0, 360);
                }

                // Total length: one cell width per segment, chainLength + 2 segments from the ball
                // to the cursor, plus 2 * size for the ball to shrink and grow. With 11-pixel
                // cells, size 8 and chainLength 2: 44 + 16 = 60, reached after 12 paints.
                int moveLength = cellWidth * (chainLength + 2) + size * 2;
                // The trail covers the last 2 * size pixels behind the head at c = animStep and
                // skips positions past the end of the route.
                for (int c = this.animStep; c > 0 && c > this.animStep - size * 2; c--) {
                    if (c < moveLength - size * 2) {
                        // c / cellWidth is the segment and c % cellWidth the offset into it;
                        // segment 0 starts at the ball, segment chainLength + 1 ends at the
                        // cursor, and the others join consecutive route cells. Route cells are
                        // neighbours, so xMove and yMove are -1, 0 or 1.
                        int iCell = c / cellWidth;
                        int xStart, yStart, xEnd, yEnd;
                        if (iCell == 0) {
                            xStart = selectedX;
                            yStart = selectedY;
                        } else {
                            xStart = chainX[iCell - 1];
                            yStart = chainY[iCell - 1];
                        }
                        if (iCell >= chainLength + 1) {
                            xEnd = cursorX;
                            yEnd = cursorY;
                        } else {
                            xEnd = chainX[iCell];
                            yEnd = chainY[iCell];
                        }
                        int xMove = xEnd - xStart;
                        int yMove = yEnd - yStart;

                        int xPos = xStart * cellWidth + cellWidth / 2 + boardX;
                        int yPos = yStart * cellHeight + cellHeight / 2 + boardY;
                        xPos = xPos + xMove * (c % cellWidth);
                        yPos = yPos + yMove * (c % cellHeight);
                        // Dots are set across the direction of travel, up to size / 3 on each side
                        // and darker toward the edge; the bound 2 * r2 < animStep - c makes the
                        // trail zero wide at the head and wider behind it.
                        for (int r2 = 0; r2 < (size / 3) && (2 * r2 < this.animStep - c); r2++) {
                            g.setColor(r * 2 * (size / 2 - r2) / size, gr * 2 * (size / 2 - r2) / size, b * 2 * (size / 2 - r2) / size);
                            if (yMove == 0) {
                                g.drawLine(xPos, yPos + r2, xPos, yPos + r2);
                                g.drawLine(xPos, yPos - r2, xPos, yPos - r2);
                            }

                            if (xMove == 0) {
                                g.drawLine(xPos + r2, yPos, xPos + r2, yPos);
                                g.drawLine(xPos - r2, yPos, xPos - r2, yPos);
                            }
                        }

                    }

                }

                for (int q = 1; q <= size - (moveLength - this.animStep) / 2; q++) {
                    g.setColor(r * (2 * size - q) / (2 * size), gr * (2 * size - q) / (2 * size), b * (2 * size - q) / (2 * size));
                    g.drawArc(boardX + cellWidth * cursorX + (cellWidth - q) / 2, boardY + cellHeight * cursorY + (cellHeight - q) / 2, q, q, 0, 360);
                }

                animStep += 5;

                // Finishing the move: the ball value goes to the cursor cell and the selection and
                // route are cleared. New balls drop only if the move completed no line; otherwise
                // the clear starts in this same paint, since its block follows.
                if (animStep >= moveLength) {
                    moveMode = 0;
                    board[cursorX][cursorY] = board[selectedX][selectedY];
                    board[selectedX][selectedY] = 0;
                    selectedX = -1;
                    selectedY = -1;
                    for (int r2 = 0; r2 < boardSize * boardSize; r2++) {
                        chainX[r2] = 0;
                        chainY[r2] = 0;
                        chainLength = 0;
                    }

                    animStep = 0;
                    if (findChains() > 0)
                        clearPending = 1;
                    else
                        refillBoard();
                    drawBoard(g);
                    drawScore(g);
                    timerValue = 0;
                }
            }

            // Clear animation: each paint draws a ring of the empty-cell colour, animStep pixels
            // across, centred on every listed cell, until animStep reaches 8/10 of a cell width,
            // which is 8 drawing paints for 11-pixel cells.
            if (clearPending == 1) {
                if (animStep < cellWidth * 8 / 10) {
                    for (int r2 = 0; r2 < this.chainLength; r2++) {
                        g.setColor(240, 240, 240);
                        g.drawArc(boardX + cellWidth * chainX[r2] + (cellWidth - animStep) / 2, boardY + cellHeight * chainY[r2] + (cellHeight - animStep) / 2, animStep, animStep, 0, 360);
                    }

                    animStep++;
                } else {
                    // Then the listed cells are emptied and scored.
                    clearPending = 0;
                    animStep = 0;
                    for (int r2 = 0; r2 < this.chainLength; r2++) {
                        board[chainX[r2]][chainY[r2]] = 0;
                        chainX[r2] = chainY[r2] = 0;
                    }

                    // With k listed cells the score rises by k plus (k - 5) + ... + 1: 5 cells
                    // give 5, 6 give 7, 7 give 10 and 9 give 19.
                    this.score += this.chainLength;
                    for (int r2 = 5; r2 < this.chainLength; r2++)
                        this.score += (this.chainLength - r2);

                    chainLength = 0;

                    // An emptied board gets new balls at once; otherwise new balls wait for the
                    // next move without a line or for the timer.
                    boolean boardEmpty = true;
                    for (int y = 0; y < boardSize; y++)
                        for (int x = 0; x < boardSize; x++)
                            if (board[y][x] != 0)
                                boardEmpty = false;
                    if (boardEmpty)
                        refillBoard();
                    drawBoard(g);
                    drawScore(g);
                    timerValue = 0;

                }

            }

            if (difficulty < 2)
                drawNext(g);

            if (timerOn == 1)
                drawTimer(g);

            // Game over: the end image is loaded from the resources on each paint, with a 1×1
            // blank when loading fails.
            if (status == 0) {
                Image go = null;
                try {
                    go = Image.createImage("/NMSLines/go.png");
                } catch (IOException e) {
                    go = Image.createImage(1, 1);
                }
                g.drawImage(go, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

                // rank counts the stored scores, from the top, that the game does not beat,
                // stopping at the first one it beats. With stored 120, 80, 50, 10, a score of 60
                // gives rank 2 and a score of 5 gives 4, which does not qualify. A tie ranks below
                // the older entry.
                rank = 0;

                for (int scoreIndex = 0; scoreIndex < 4; scoreIndex++) {
                    int q = Integer.valueOf(scores[scoreIndex]).intValue();
                    if (score > q)
                        break;
                    rank++;
                }

                // A qualifying score is padded to four digits, 60 becoming 0060, and run opens
                // name entry once it sees screen 7.
                if (rank < 4 && scoreSaved == 0) {
                    scoreText = String.valueOf(score);
                    while (scoreText.length() < 4)
                        scoreText = "0" + scoreText;
                    screen = 7;
                }
            }
        }
    }

    /**
     * Moves the cursor, selects or deselects balls and starts moves, only while no ball is
     * travelling. Direction keys move the cursor with wrap-around, fire acts on the cell under the
     * cursor, 1 opens help and 3 the menu with Continue.
     */
    public synchronized void keyPressed(int keyCode) {
        int oldcursorX, oldcursorY;

        if (moveMode == 0) {
            oldcursorX = cursorX;
            oldcursorY = cursorY;
            // Each direction is accepted as a number key, as a game action from getGameAction, or
            // as one of the raw codes -1 to -4.
            if (keyCode == Canvas.KEY_NUM8 || keyCode == Canvas.DOWN || getGameAction(keyCode) == Canvas.DOWN || keyCode == -2)
                cursorY++;

            if (keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.UP || getGameAction(keyCode) == Canvas.UP || keyCode == -1)
                cursorY--;

            if (keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.LEFT || getGameAction(keyCode) == Canvas.LEFT || keyCode == -3)
                cursorX--;

            if (keyCode == Canvas.KEY_NUM6 || keyCode == Canvas.RIGHT || getGameAction(keyCode) == Canvas.RIGHT || keyCode == -4)
                cursorX++;

            // Fire on a ball while another is selected drops the old selection, and the third step
            // below selects the ball under the cursor, so one press switches the selection; fire
            // on the selected ball itself reselects it.
            if (keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.FIRE || getGameAction(keyCode) == Canvas.FIRE) {
                if (selectedX != -1 && selectedY != -1 && board[cursorX][cursorY] != 0) {
                    if (selectedX >= 0 && selectedY >= 0) // blink off
                    {
                        // The repaint area reaches blinkMax pixels above the cell so the raised
                        // part of the blink is erased too.
                        repaint(selectedX * cellWidth + boardX, selectedY * cellHeight + boardY - blinkMax, cellWidth, cellHeight + blinkMax);
                    }

                    selectedX = -1;
                    selectedY = -1;
                }

                // This runs only when a selection survives the step above, which happens when the
                // cursor is on an empty cell, and no clear is running: findPath would overwrite
                // the line being cleared.
                if (selectedX != -1 && selectedY != -1 && clearPending == 0 && findPath() != 0) {
                    moveMode = 1;
                    moveStarted = 0;
                }

                if (selectedX == -1 && selectedY == -1) {
                    if (board[cursorX][cursorY] != 0) // activate
                    {

                        selectedX = cursorX;
                        selectedY = cursorY;
                        // The blink images depend on the new selection, so they are rebuilt before
                        // the next paint.
                        drawBlink();
                    }
                }

            }

            // Wrap-around: moving left from column 0 lands on column 8, moving down from row 8
            // lands on row 0.
            if (cursorX < 0)
                cursorX = boardSize - 1;
            if (cursorX >= boardSize)
                cursorX = 0;
            if (cursorY < 0)
                cursorY = boardSize - 1;
            if (cursorY >= boardSize)
                cursorY = 0;

            repainting = 1;

            // The blink images include the cursor frame of the cell above the selection, so they
            // are rebuilt when the cursor enters or leaves that cell.
            if ((oldcursorX == selectedX && oldcursorY == selectedY - 1) || (cursorX == selectedX && cursorY == selectedY - 1))
                drawBlink();

            // Only the new and old cursor cells are repainted.
            repaint(cursorX * cellWidth + boardX, cursorY * cellHeight + boardY, cellWidth, cellHeight);
            repaint(oldcursorX * cellWidth + boardX, oldcursorY * cellHeight + boardY, cellWidth, cellHeight);
            repainting = 0;

            if (keyCode == Canvas.KEY_NUM1) {
                screen = 1;
            }

            if (keyCode == Canvas.KEY_NUM3) {
                screen = 4;
            }

        }

        // After game over any key sends run back to the menu with Continue disabled.
        if (status == 0) {
            screen = 2;
        }

    }

    /**
     * Starts the loop thread and lets the timer count.
     */
    public synchronized void start() {
        thread = new Thread(this);
        thread.start();
        started = 1;
    }

    /**
     * Clearing thread ends run's loop at its next check, and started = 0 stops the timer at once.
     */
    public synchronized void stop() {
        thread = null;
        started = 0;

    }

    /**
     * Main loop. After the splash ends, it runs passes about 100 ms apart while thread is this
     * thread. Each pass first handles a pending screen change by showing that screen and joining
     * its thread, so the loop waits until it closes; then it shows the banner when due, plays
     * tones, requests repaints for running animations and the blink, and advances the timer. An
     * interrupt during any join or wait ends the loop.
     */
    public void run() {
        // Menus, options, scores and help use Russian text when the locale contains "ru" or "ua"
        // in any case, English otherwise; a missing locale property counts as empty.
        String locale = System.getProperty("microedition.locale");
        if (locale == null) locale = "";
        Thread thisThread = Thread.currentThread();

        try {
            SplashCanvas splash;
            if (locale.toLowerCase().indexOf("ru") >= 0 || locale.toLowerCase().indexOf("ua") >= 0) {

                splash = new SplashCanvas(this, Display.getDisplay(midlet), "/NMSLines/first.png", "www.lines-portal.example");
            } else {

                splash = new SplashCanvas(this, Display.getDisplay(midlet), "/NMSLines/first.png", "www.lines-portal.example");
            }
            Display.getDisplay(midlet).setCurrent(splash);

            Thread splashTh = new Thread(splash);
            splashTh.start();

            // Joining blocks until the splash thread ends; screen 2 then opens the menu without
            // Continue.
            splashTh.join();
            splash = null;
            splashTh = null;
            System.gc();
            screen = 2;

            while (thisThread == thread) {
                long startTime = System.currentTimeMillis();

                // Name entry: once the name is read, the entries from rank to 2 move down one
                // place, the last entry drops out, and the new entry is written at rank. With rank
                // 1, entry 3 takes entry 2, entry 2 takes entry 1, and entry 1 gets the new score.
                // The names and scores arrays are reloaded from the store only by reset.
                if (screen == 7) {
                    NameEntryCanvas name = new NameEntryCanvas(this, Display.getDisplay(midlet), "/NMSLines/menubg.png", 8);
                    Display.getDisplay(midlet).setCurrent(name);

                    Thread nameTh = new Thread(name);
                    nameTh.start();

                    nameTh.join();
                    playerName = name.getName();
                    name = null;
                    nameTh = null;
                    System.gc();

                    int position;
                    for (position = 3; position > rank; position--) {
                        SettingsStore.setSlotCode(scoreSlot, position, SettingsStore.getSlotCode(scoreSlot, position - 1));
                        SettingsStore.setSlotName(scoreSlot, position, SettingsStore.getSlotName(scoreSlot, position - 1));
                    }
                    SettingsStore.setSlotCode(scoreSlot, rank, scoreText);
                    SettingsStore.setSlotName(scoreSlot, rank, playerName);
                    screen = 8;
                }

                // Publishes the score with the level and timer setting as extra values, then
                // returns to the menu without Continue.
                if (screen == 8) {

                    String[] args = {String.valueOf(difficulty), String.valueOf(timerOn)};
                    ScorePublishCanvas scorePublish = new ScorePublishCanvas(this, Display.getDisplay(midlet), "/NMSLines/menubg.png", playerName, score, midlet.gameCode, args, 0L /* service app id */);
                    Display.getDisplay(midlet).setCurrent(scorePublish);

                    Thread scorePublishTh = new Thread(scorePublish);
                    scorePublishTh.start();

                    scorePublishTh.join();
                    scorePublish = null;
                    scorePublishTh = null;
                    System.gc();

                    screen = 2;
                }

                // Menu: screen 2 disables Continue at index 1 and screen 4 enables it. The index
                // chosen, read after the join, decides the next screen.
                if (screen == 2 || screen == 4) {
                    int[] enabled = {1, 1, 1, 1, 1, 1};

                    if (screen == 2)
                        enabled[1] = 0;
                    MenuCanvas main;
                    if (locale.toLowerCase().indexOf("ru") >= 0 || locale.toLowerCase().indexOf("ua") >= 0) {
                        String[] mitems = new String[]{"Новая игра", "Продолжить", "Настройки", "Регистрация", "Результаты", "Выход"};
                        main = new MenuCanvas(this, Display.getDisplay(midlet), "Меню", mitems, enabled, "/NMSLines/menubg.png");
                    } else {
                        String[] mitems = new String[]{"New Game", "Continue", "Options", "Register", "High scores", "Exit"};
                        main = new MenuCanvas(this, Display.getDisplay(midlet), "Menu", mitems, enabled, "/NMSLines/menubg.png");
                    }
                    Display.getDisplay(midlet).setCurrent(main);

                    Thread menuTh = new Thread(main);
                    menuTh.start();

                    menuTh.join();
                    System.gc();
                    String[] scores = new String[4];

                    switch (main.getSelectedIndex()) {
                        case 0:
                            // New Game calls reset, which also picks the high-score slot for the
                            // current options.
                            reset();
                            screen = 0;
                            break;
                        case 1:
                            screen = 0;
                            break;
                        // Options map Level 1 to 3 onto difficulty 0 to 2 and store all three
                        // values. Screen 2 is set afterwards, so the menu opens with Continue
                        // disabled, and a changed level or timer setting reaches the score slot
                        // through New Game.
                        case 2:

                            if (locale.toLowerCase().indexOf("ru") >= 0 || locale.toLowerCase().indexOf("ua") >= 0) {
                                String title = "Настройки";
                                String[] mitems = new String[]{"Уровень", "Таймер", "Звуки"};
                                String cmd = "Применить";
                                int[] mval = {difficulty + 1, timerOn, soundOn};
                                int[] mmin = {1, 0, 0};
                                int[] mmax = {3, 1, 1};
                                int[] mfoc = {1, 0, 0};
                                OptionsCanvas options = new OptionsCanvas(this, Display.getDisplay(midlet), "/NMSLines/menubg.png", mitems, mval, mmin, mmax, mfoc, title, cmd);
                                Display.getDisplay(midlet).setCurrent(options);
                                Thread optionsTh = new Thread(options);
                                optionsTh.start();

                                optionsTh.join();
                                int[] values = options.getValues();
                                difficulty = values[0] - 1;
                                timerOn = values[1];
                                soundOn = values[2];
                                SettingsStore.setLevelOption(difficulty);
                                SettingsStore.setTimerOption(timerOn);
                                SettingsStore.setSoundOption(soundOn);
                            } else {
                                String title = "Options";
                                String[] mitems = new String[]{"Level", "Time", "Sound"};
                                String cmd = "Ok";
                                int[] mval = {difficulty + 1, timerOn, soundOn};
                                int[] mmin = {1, 0, 0};
                                int[] mmax = {3, 1, 1};
                                int[] mfoc = {1, 0, 0};
                                OptionsCanvas options = new OptionsCanvas(this, Display.getDisplay(midlet), "/NMSLines/menubg.png", mitems, mval, mmin, mmax, mfoc, title, cmd);
                                Display.getDisplay(midlet).setCurrent(options);
                                Thread optionsTh = new Thread(options);
                                optionsTh.start();

                                optionsTh.join();
                                int[] values = options.getValues();
                                difficulty = values[0] - 1;
                                timerOn = values[1];
                                soundOn = values[2];
                                SettingsStore.setLevelOption(difficulty);
                                SettingsStore.setTimerOption(timerOn);
                                SettingsStore.setSoundOption(soundOn);
                            }

                            screen = 2;
                            break;
                        // Registration: the current key is prefilled only when registered; the
                        // entered key is stored, checked with CheckCodeKey, and the result updates
                        // both the midlet and this canvas.
                        case 3:
                            String str1 = "";

                            if (registered == 1) {
                                str1 = midlet.gameKey;
                            }
                            CodeEntryCanvas code = new CodeEntryCanvas(this, Display.getDisplay(midlet), "/NMSLines/menubg.png", midlet.gameCode, str1);
                            Display.getDisplay(midlet).setCurrent(code);

                            Thread codeTh = new Thread(code);
                            codeTh.start();
                            codeTh.join();

                            midlet.gameKey = code.getEnteredKey();
                            SettingsStore.setPlayerCode(midlet.gameKey);

                            registered = midlet.keyValid = midlet.CheckCodeKey(midlet.gameCode, midlet.gameKey);
                            code = null;
                            codeTh = null;
                            System.gc();
                            // The same menu again: Continue stays enabled when a game opened it.
                            screen = enabled[1] == 0 ? 2 : 4;
                            repaint();
                            serviceRepaints();
                            break;
                        case 4:
                            // Lists the table of the slot for the current options. The local
                            // scores array hides the field of the same name.
                            for (int scorePosition = 0; scorePosition < 4; scorePosition++) {
                                int slot = (difficulty * 2) + timerOn;
                                String playerScoreName = SettingsStore.getSlotName(slot, scorePosition);
                                scores[scorePosition] = "      " + Integer.toString(scorePosition + 1) + ". " + playerScoreName + ": " + SettingsStore.getSlotCode(slot, scorePosition);
                            }
                            InfoScreen score;
                            if (locale.toLowerCase().indexOf("ru") >= 0 || locale.toLowerCase().indexOf("ua") >= 0) {
                                score = new InfoScreen(this, Display.getDisplay(midlet), "Результаты", scores, 1, "/NMSLines/menubg.png");
                            } else {
                                score = new InfoScreen(this, Display.getDisplay(midlet), "High scores", scores, 1, "/NMSLines/menubg.png");
                            }

                            Display.getDisplay(midlet).setCurrent(score);
                            Thread scoreTh = new Thread(score);
                            scoreTh.start();
                            scoreTh.join();
                            score = null;
                            scoreTh = null;
                            System.gc();
                            screen = enabled[1] == 0 ? 2 : 4;
                            repaint();
                            serviceRepaints();
                            break;
                        case 5:
                            midlet.exit();
                    }

                    repaint();
                    serviceRepaints();
                }

                // Help screen, opened with key 1 during play; closing it returns to the board.
                if (screen == 1) {
                    InfoScreen help;
                    if (locale.toLowerCase().indexOf("ru") >= 0 || locale.toLowerCase().indexOf("ua") >= 0) {
                        String[] hitems = new String[]{"1-Помощь", "3-Меню", "2-Вверх", "8-Вниз", "4-Влево", "6-Вправо", "5-Выбор"};
                        help = new InfoScreen(this, Display.getDisplay(midlet), "Помощь", hitems, 2, "/NMSLines/menubg.png");
                    } else {
                        String[] hitems = new String[]{"1-Help", "3-Menu", "2-Up", "8-Down", "4-Left", "6-Right", "5-Ok"};
                        help = new InfoScreen(this, Display.getDisplay(midlet), "Help", hitems, 2, "/NMSLines/menubg.png");
                    }

                    Display.getDisplay(midlet).setCurrent(help);
                    Thread helpTh = new Thread(help);
                    helpTh.start();

                    helpTh.join();

                    help = null;
                    helpTh = null;
                    System.gc();
                    screen = 0;
                    repaint();
                    serviceRepaints();
                }

                // Without a valid key, idleTicks counts every pass; at 1800 passes, about three
                // minutes when each pass takes its 100 ms, a banner screen is shown, and a
                // negative result exits the midlet.
                if (midlet.keyValid == 0) {
                    idleTicks++;
                    if (idleTicks == 1800) {
                        BannerCanvas banner = new BannerCanvas(this, Display.getDisplay(midlet), midlet.gameCode, 0 /* service app id */, null, null);
                        Display.getDisplay(midlet).setCurrent(banner);
                        Thread bannerTh = new Thread(banner);
                        bannerTh.start();
                        bannerTh.join();

                        if (banner.result < 0)
                            midlet.exit();

                        idleTicks = 0;
                        banner = null;
                        bannerTh = null;
                        System.gc();
                        repaint();
                        serviceRepaints();
                    }
                }

                // One short beep each time the blink reaches its lowest phase; comparing with
                // lastBlinkPhase stops a repeat while paint has not moved the phase on.
                if (moveMode == 0) {
                    if (blinkPhase == blinkMin && blinkPhase != lastBlinkPhase) {
                        if (soundOn == 1) {
                            try {
                                // Class.forName checks that the device sound class exists; when it
                                // does not, the exception is caught and the tone is skipped.
                                Class.forName("com.nokia.mid.sound.Sound");
                                SoundPlayer.playTone(beepPitch, 20);
                                beepPitch += 400;
                                if (beepPitch > 2000)
                                    beepPitch = 1400;
                            } catch (Exception e) {
                            }
                        }
                    }
                }

                lastBlinkPhase = blinkPhase;

                // A low tick on every pass while a ball travels.
                if (moveMode == 1) {
                    if (soundOn == 1) {
                        try {
                            Class.forName("com.nokia.mid.sound.Sound");
                            SoundPlayer.playTone(200, 20);
                        } catch (Exception e) {
                        }
                    }
                }

                // The clear animation advances only when paint runs, so each pass requests a full
                // repaint and waits for it. The tone falls by 400 per pass; when no clear runs the
                // pitch is reset, so the next clear starts at 4000.
                if (clearPending == 1) {
                    repaint();
                    serviceRepaints();
                    if (soundOn == 1) {
                        try {
                            Class.forName("com.nokia.mid.sound.Sound");
                            SoundPlayer.playTone(alarmPitch, 20);
                            alarmPitch -= 400;
                            if (alarmPitch < 500)
                                alarmPitch = 4000;
                        } catch (Exception e) {
                        }
                    }

                } else alarmPitch = 4000;

                // Moves are repainted cell by cell; once the move ends, one full repaint follows.
                if (moveMode == 0 && repaintPending == 1) {
                    repaintPending = 0;
                    repaint();
                    serviceRepaints();
                }

                // While a ball is selected its cell is repainted every pass so drawCell can
                // advance the blink; the strip above is included only when the board sits at least
                // blinkMax pixels below the top of the canvas.
                if (selectedX >= 0 && selectedY >= 0) // blink
                {

                    if (boardY >= blinkMax)
                        repaint(selectedX * cellWidth + boardX, selectedY * cellHeight + boardY - blinkMax, cellWidth, cellHeight + 2);
                    else
                        repaint(selectedX * cellWidth + boardX, selectedY * cellHeight + boardY, cellWidth, cellHeight);

                    // During a move the route cells, the source and the cursor are repainted each
                    // pass so paint can advance the animation, and repaintPending asks for a full
                    // repaint once the move ends.
                    if (moveMode == 1) {
                        for (int xx = 0; xx <= chainLength + 1; xx++)
                            repaint(chainX[xx] * cellWidth + boardX, chainY[xx] * cellHeight + boardY, cellWidth, cellHeight);
                        repaint(selectedX * cellWidth + boardX, selectedY * cellHeight + boardY, cellWidth, cellHeight);
                        repaint(cursorX * cellWidth + boardX, cursorY * cellHeight + boardY, cellWidth, cellHeight);
                        repaintPending = 1;
                    }

                    serviceRepaints();
                }

                // Timer: counts passes while no ball travels. The bar area is repainted when
                // timerValue is a multiple of 5, and so every pass while it stays 0: 23 / 5 * 5 is
                // 20, so 23 is skipped. At timerLimit the pending balls drop and the whole canvas
                // is redrawn.
                if (timerOn == 1) {
                    if (started == 1) {
                        if (timerValue < timerLimit && moveMode == 0)
                            timerValue++;

                        if (timerValue / 5 * 5 == timerValue) {
                            int off;
                            if (difficulty < 2)
                                off = 4 * (2 + fontHeight);
                            else
                                off = 2 * (2 + fontHeight);
                            // This area matches the one drawTimer clears, using the font height it
                            // cached.
                            repaint(boardX + cellWidth * boardSize + 1, boardY + off, canvasWidth - boardX - cellWidth * boardSize, 2 * (2 + fontHeight));
                            serviceRepaints();
                        }

                        if (timerValue >= timerLimit) {
                            timerValue = 0;
                            refillBoard();
                            repaint();
                            serviceRepaints();
                        }

                        if (midlet.state > 50) {
                            repaint();
                            serviceRepaints();
                        }

                    }

                }

                // Pacing: a pass that took delta ms waits the remaining 100 - delta, so a 30 ms
                // pass waits 70. wait needs this canvas's monitor and releases it while waiting,
                // letting paint and keyPressed, which synchronize on the canvas, run meanwhile. A
                // pass of 100 ms or more only yields.
                long delta = System.currentTimeMillis() - startTime;

                if (delta < 100) {
                    synchronized (this) {
                        wait(100 - delta);
                    }
                } else
                    Thread.yield();

            }
        } catch (InterruptedException e) {
        }
    }
}
