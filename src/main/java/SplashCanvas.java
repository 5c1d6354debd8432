import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for showing just the game logo.
 * Shows an image and a text, dismisses itself after timer or a user key press.
 * Returns to a given screen from any key.
 */
public class SplashCanvas extends Canvas implements Runnable {
    private final Displayable nextScreen;
    private Image image;
    private Display display;
    private Timer timer = new Timer();
    private volatile int done = 0;
    private String text;
    
    /**
     * Constructs a new splash canvas, with the given parameters.
     * @param newNextScreen to ultimately show.
     * @param newDisplay which "owns" the screen.
     * @param newImageResourceName resource to use as title image.
     * @param newText to show below the image.
     */    
    public SplashCanvas(Displayable newNextScreen, Display newDisplay, 
            String newImageResourceName, String newText) {
        display = newDisplay;
        nextScreen = newNextScreen;
        text = newText;
        try {
            image = javax.microedition.lcdui.Image.
                    createImage(newImageResourceName);
        } catch(java.io.IOException e) {
            image = javax.microedition.lcdui.Image.createImage(1, 1);
        }
    }

    /**
     * Schedules automatic dismissal after four seconds.
     */    
    public void startTimer() {
        // Any pending dismissal is cancelled first, so repeated calls never schedule two
        // dismissals.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                // timer is never set to null, so this check always passes and dismiss runs after
                // 4000 ms.
                if (timer != null) {
                    dismiss();
                }
            }
        };
        timer.schedule(task, 4000);
    }
    
    /**
     * Shows the image (centered) and the text below it.
     * @param g graphics.
     */    
    public void paint(Graphics g) {
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        int displayWidth = getWidth();
        int displayHeight = getHeight();
        Font introText = Font.getFont(
                Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setColor(0x00FFFFFF);
        g.fillRect(0, 0, displayWidth, displayHeight);
        int imageX = displayWidth / 2;
        int anchor = Graphics.HCENTER | Graphics.TOP;
        // The image and text are centred together as one block only when both fit (image + 4 +
        // text height). Otherwise the image alone is centred.
        int imageY = (displayHeight - imageHeight
                            - (displayHeight >= imageHeight + 4
                            + introText.getHeight() 
                                ? 4 + introText.getHeight() : 0)) / 2;
        g.drawImage(image, imageX, imageY, anchor);
        int textY = imageY + (imageHeight + 4);
        // The caption is drawn only if it fits fully below the image, so small screens show only
        // the logo.
        if (displayHeight >= textY + introText.getHeight()) {
            g.setFont(introText);
            g.setColor(0x00000000);
            g.drawString(text, displayWidth / 2, textY, anchor);
        }
    }
    
    /**
     * Returns to the next set screen as defined in the constructor.
     */    
    private synchronized void dismiss() {
        // This can run twice, once from a key press and once from the timer. Only the first call
        // shows the next screen, before done lets run() show the one after it; a second one would
        // cover that screen.
        if (done == 1) return;
        timer.cancel();
        display.setCurrent(nextScreen);
        done = 1;
    }

    /**
     * Dismisses the screen on any key.
     * @param keyNum ignored.
     */    
    public void keyPressed(int keyNum) {
        // Any key dismisses; one pressed after the timer has already fired changes nothing.
        dismiss();
    }
    
    /**
     * Starts a timer and if the user didn't press a key before the timer is up,
     * dismiss goes automatically.
     */    
    public void run() {
        repaint();
        serviceRepaints();
        startTimer();
        while (done == 0) { }
    }
}
