import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for showing menu options (such as on/off switches or numeric values).
 * Lets the user select one option, and toggle its value.
 */
public class OptionsCanvas extends Canvas implements Runnable {
    private final Displayable parent;
    private final Display display;
    private final String title;
    private final String[] labels;
    private int[] values;
    private int[] minValues;
    private int[] maxValues;
    private int[] hasOffOnText;
    private int selected = 0;
    private volatile int done = 0;
    private Image image;
    private String footer;
    
    /**
     * Constructs a new options form with the given set of parameters.
     * @param newParent screen to return to.
     * @param newDisplay parameter for "owning".
     * @param newImageResourceName as menu background.
     * @param newLabels textual labels of each option.
     * @param newValues current numeric values of each option.
     * @param newMinValues minimum numeric values for each option.
     * @param newMaxValues maximum numeric values for each option.
     * @param newHasOffOnText flags, 0 to use off/on instead of numeric value.
     * @param newTitle menu title text parameter, localized.
     * @param newFooter menu footer text parameter, localized.
     */    
    public OptionsCanvas(Displayable newParent, Display newDisplay, 
            String newImageResourceName, String[] newLabels,
            int[] newValues, int[] newMinValues, int[] newMaxValues,
            int[] newHasOffOnText, String newTitle, String newFooter) {
        parent = newParent;
        display = newDisplay;
        labels = newLabels;
        // The arrays are kept by reference, so toggling changes the caller's values array
        // directly, and getValues returns that same array.
        values = newValues;
        minValues = newMinValues;
        maxValues = newMaxValues;
        hasOffOnText = newHasOffOnText;
        title = newTitle;
        footer = newFooter;
        try {
            image = javax.microedition.lcdui.Image.
                    createImage(newImageResourceName);
        } catch(java.io.IOException e) {
            image = javax.microedition.lcdui.Image.createImage(1, 1);
        }
    }
    
    /**
     * Shows the background image, the title, each option with its value
     * and the footer.
     * @param g graphics.
     */    
    public void paint(Graphics g) {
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
        int i = 0;
        // Rows are drawn only up to the shorter of values and labels, and i ends at that count.
        // The footer therefore takes the row just after the last option.
        for (i = 0; i < values.length && i < labels.length; i++) {
            if (i == selected) {
                g.setColor(0x00800000);
            } else {
                g.setColor(0x00000080);
            }
            String label = String.valueOf(values[i]);
            // A flag of 0 means off/on text; any other flag, or a missing one, shows the number.
            if (i < hasOffOnText.length && hasOffOnText[i] == 0) {
                String locale = System.getProperty("microedition.locale");
                if (locale == null) locale = "";
                if (locale.toLowerCase().indexOf("ru") >= 0 ||
                        locale.toLowerCase().indexOf("ua") >= 0) {
                    if (values[i] == 0) {
                        label = "откл.";
                    } else {
                        label = "вкл.";
                    }
                } else {
                    if (values[i] == 0) {
                        label = "off";
                    } else {
                        label = "on";
                    }
                }
            }
            g.drawString(labels[i] + " " + label, imageX + imageWidth / 2,
                    imageY + 4 + (i + 1) * (menuFont.getHeight() + 1), 
                    Graphics.HCENTER | Graphics.TOP);
        }
        // The footer row acts as the "back" item, and it is highlighted when the selection equals
        // either array length.
        if (selected == values.length || selected == labels.length) {
            g.setColor(0x00800000);
        } else {
            g.setColor(0x00000080);
        }
        g.drawString(footer, imageX + imageWidth / 2, 
                imageY + 4 + (i + 1) * (menuFont.getHeight() + 1),
                Graphics.HCENTER | Graphics.TOP);
    }
    
    /**
     * Processes key presses from the user, either moving the cursor around
     * or toggling an option or returning to the main menu.
     * @param keyCode of a pressed key.
     */
    public void keyPressed(int keyCode) {
        if (keyCode == KEY_NUM8 || keyCode == Canvas.DOWN || getGameAction(keyCode) == Canvas.DOWN
                || keyCode == -2) {
            selected = selected + 1;
            // Moving down wraps from the footer (index = length) to the first option.
            if (selected > labels.length || selected > values.length) {
                selected = 0;
            }
        }
        if (keyCode == KEY_NUM2 || keyCode == Canvas.UP || getGameAction(keyCode) == Canvas.UP
                || keyCode == -1) {
            selected = selected - 1;
            if (selected < 0) {
                // Moving up from the first option wraps to the footer index, and the clamp below
                // keeps it within values.length when the arrays differ in size.
                selected = labels.length;
            }
            if (selected > values.length) {
                selected = values.length;
            }
        }
        if (keyCode == KEY_NUM4 || keyCode == Canvas.LEFT || getGameAction(keyCode) == Canvas.LEFT
                || keyCode == -3 
                || keyCode == KEY_NUM6 || keyCode == Canvas.RIGHT || getGameAction(keyCode) == Canvas.RIGHT
                || keyCode == -4
                || keyCode == KEY_NUM5 || keyCode == Canvas.FIRE || getGameAction(keyCode) == Canvas.FIRE) {
            if (selected < values.length && selected < labels.length) {
                // Missing min/max entries default to a 0..1 toggle.
                int min = 0, max = 1;
                if (selected < maxValues.length) {
                    max = maxValues[selected];
                }
                if (selected < minValues.length) {
                    min = minValues[selected];
                }
                // The value increases by one and wraps from max back to min. For example, with min
                // 1 and max 3 the sequence is 1, 2, 3, 1. Left, right and fire all increase it.
                if (selected <  values.length && ++values[selected] > max) {
                    values[selected] = min;
                }
            } else {
                // Any action key on the footer row returns to the parent screen and ends the run
                // loop.
                display.setCurrent(parent);
                done = 1;
            }
        }
        repaint();
        serviceRepaints();
    }
    
    /**
     * Returns current values for each option.
     * @return current values of each option.
     */    
    public int[] getValues() {
        return values;
    }
    
    /**
     * Simply initializes a wait loop until the user gets out of the screen.
     */
    public void run() {
        repaint();
        serviceRepaints();
        // This busy-waits until keyPressed sets done on the footer row.
        while (done == 0) { }
    }
}
