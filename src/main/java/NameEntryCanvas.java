import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for users to enter their names in textual form using a keyboard.
 * Consists of letters a-z and an OK button.
 */
public class NameEntryCanvas extends Canvas implements Runnable {
    private final Displayable returnScreen;
    private Display display;
    private String name = "";
    private int cursor = 0;
    /**
     * The letters are laid out in two rows of length/2 = 13 each, and index alphabet.length() (26)
     * stands for the OK button. The alphabet's length must stay even, or the last letter is never
     * drawn.
     */
    private String alphabet = "abcdefghjiklmnopqrstuvwxyz";
    private Image image;
    private int maxLength;
    private volatile int done = 0;

    /**
     * Constructs a new user name entry canvas with the given parameters.
     * @param newReturnScreen to return eventually.
     * @param newDisplay which "owns" this canvas.
     * @param imageResourceName background image resource.
     * @param maxNameLength maximum number of characters a user can enter.
     */    
    public NameEntryCanvas(Displayable newReturnScreen, Display newDisplay,
            String imageResourceName, int maxNameLength) {
        returnScreen = newReturnScreen;
        display = newDisplay;
        maxLength = maxNameLength;
        try {
            image = javax.microedition.lcdui.Image.
                    createImage(imageResourceName);
        } catch (java.io.IOException e) {
            image = javax.microedition.lcdui.Image.createImage(1, 1);
        }
    }

    /**
     * Shows char options and an "ok"-option (over the menu background).
     * @param g graphics.
     */    
    public void paint(Graphics g) {
        String title;
        // A device with no locale property gets English, here and for the OK label.
        String locale = System.getProperty("microedition.locale");
        if (locale == null) locale = "";
        if (locale.toLowerCase().indexOf("ru") >= 0 ||
                locale.toLowerCase().indexOf("ua") >= 0) {
            title = "Введите имя";
        } else {
            title = "Enter name";
        }
        // If the image failed to load in the constructor, image is an empty 1x1 image here.
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        int displayWidth = getWidth();
        int displayHeight = getHeight();
        int imageX = (displayWidth - imageWidth) / 2;
        int imageY = (displayHeight - imageHeight) / 2;
        Font menuFont = Font.getFont(
                Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setColor(0x00FFFFFF);
        g.fillRect(0, 0, displayWidth, displayHeight);
        g.drawImage(image, imageX, imageY, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x00000080);
        g.setFont(menuFont);
        g.drawString(title, imageX + imageWidth / 2, imageY + 2,
                Graphics.HCENTER | Graphics.TOP);
        g.setColor(0x00F0F0F0);
        g.fillRect(imageX + 4, imageY + 2 + menuFont.getHeight(),
                imageWidth - 8, menuFont.getHeight() + 2);
        g.setColor(0x00808080);
        g.drawString(name, displayWidth / 2, imageY + 3 + menuFont.getHeight(),
                Graphics.HCENTER | Graphics.TOP);
        int letterWidth = menuFont.charWidth('w');
        int letterHeight = menuFont.getHeight() + 2;
        int alphabetLength = alphabet.length();
        for (int j = 0; j < 2; j++) {
            for (int i = 0; i < alphabetLength / 2; i++) {
                // The cell index is i + 13*j, so the second row covers indices 13 to 25.
                if (cursor == i + (alphabetLength / 2) * j) {
                    g.setColor(0x00FFFF00);
                } else {
                    g.setColor(0x00F0F0F0);
                }
                // The row is centred on the display: 13 cells, each the width of 'w' plus one
                // pixel, starting half the row width left of centre.
                int xLeft = displayWidth / 2 - (alphabetLength / 2
                                                    * (letterWidth + 1)) / 2
                    + i * (letterWidth + 1);
                // Letter rows start two text lines below the image top, and the second row is
                // shifted by a further letterHeight + 2.
                int yTop = imageY + 6 + (2 + j) * letterHeight + 2 * j;
                g.fillRect(xLeft, yTop, letterWidth, letterHeight);
                g.setColor(0x00808080);
                g.drawString(alphabet.substring(
                                i + (alphabetLength / 2) * j,
                                i + (alphabetLength / 2) * j + 1),
                        xLeft + letterWidth / 2, yTop + 1,
                        Graphics.HCENTER | Graphics.TOP);
            }
        }
        if (cursor == alphabet.length()) {
            g.setColor(0x00FFFF00);
        } else {
            g.setColor(0x00F0F0F0);
        }
        String okButton;
        if (locale.toLowerCase().indexOf("ru") >= 0 ||
                locale.toLowerCase().indexOf("ua") >= 0) {
            okButton = "Применить";
        } else {
            okButton = "Ok";
        }
        g.fillRect(displayWidth / 2 - menuFont.stringWidth(okButton),
                imageY + 10 + 4 * letterHeight,
                menuFont.stringWidth(okButton) * 2, menuFont.getHeight());
        g.setColor(0x00808080);
        g.drawString(okButton, displayWidth / 2,
                imageY + 10 + 4 * letterHeight,
                Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Processes key presses from the user, either moving the cursor around
     * or selecting a character or the ok button.
     * @param keyCode of a pressed key.
     */    
    public void keyPressed(int keyCode) {
        if (keyCode == KEY_NUM8 || keyCode == Canvas.DOWN || getGameAction(keyCode) == Canvas.DOWN
                || keyCode == -2) {
            // Moving vertically adds or subtracts one row (13) without wrapping. From the bottom
            // row, moving down goes past 26 and lands on OK; moving up from the top row goes
            // negative and also lands on OK.
            cursor = cursor + alphabet.length() / 2;
        }
        if (keyCode == KEY_NUM2 || keyCode == Canvas.UP || getGameAction(keyCode) == Canvas.UP
                || keyCode == -1) {
            cursor = cursor - alphabet.length() / 2;
        }
        if (keyCode == KEY_NUM4 || keyCode == Canvas.LEFT || getGameAction(keyCode) == Canvas.LEFT
                || keyCode == -3) {
            cursor = cursor - 1;
        }
        if (keyCode == KEY_NUM6 || keyCode == Canvas.RIGHT || getGameAction(keyCode) == Canvas.RIGHT
                || keyCode == -4) {
            cursor = cursor + 1;
        }
        // Any out-of-range cursor snaps to OK rather than wrapping to the opposite side, so OK is
        // reachable from every edge.
        if (cursor > alphabet.length() || cursor < 0) {
            cursor = alphabet.length();
        }
        if ((keyCode == KEY_NUM5 || keyCode == Canvas.FIRE || getGameAction(keyCode) == Canvas.FIRE)
                && cursor != alphabet.length()) {
            name = name + alphabet.substring(cursor, cursor + 1);
            if (name.length() > maxLength) {
                // Input beyond maxLength is dropped by truncation, so extra presses leave the name
                // unchanged.
                name = name.substring(0, maxLength);
            }
        }
        if ((keyCode == KEY_NUM5 || keyCode == Canvas.FIRE || getGameAction(keyCode) == Canvas.FIRE)
                && cursor == alphabet.length()) {
            display.setCurrent(returnScreen);
            // Setting done ends the busy wait in run.
            done = 1;
        }
        // Both * and # act as backspace, and on an empty name they leave it empty.
        if (keyCode == KEY_STAR || keyCode == KEY_POUND) {
            if (name.length() <= 1) {
                name = "";
            } else {
                name = name.substring(0, name.length() - 1);
            }
        }
        repaint();
        serviceRepaints();
    }
    
    /**
     * Returns entered user name.
     * @return name string.
     */    
    public String getName() {
        return name;
    }
    
    /**
     * Simply initializes a wait loop until the user gets out of the screen.
     */
    public void run() {
        repaint();
        serviceRepaints();
        // This spins until keyPressed sets done, using CPU the whole time.
        while (done == 0) { }
    }
}
