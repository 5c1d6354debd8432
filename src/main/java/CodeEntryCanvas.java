/*
 * Shows a centred logo with a registration prompt, the game code and the digit key typed so far,
 * drawn in rows one small-font height apart over the logo. Keypad digits add to the key until it
 * holds 14 characters, and * or # removes the last one. Once 14 or more are held, any key press
 * switches the display to the screen passed in and sets the done flag, which ends the loop in run.
 * Text is Russian when the device locale contains "ru" or "ua", and English otherwise.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CodeEntryCanvas extends Canvas implements Runnable {

	private String gameCode;
	private Display display;
	private final Displayable nextScreen;
	private String enteredKey;
	/**
	 * Set to 1 by keyPressed on the event thread; volatile so the loop in run sees the change.
	 */
	private volatile int done = 0;
	public int keyCount = 0;
	
	private Image logo;

    //constructor
    public CodeEntryCanvas(Displayable next, Display d, String lf, String gc, String ky) {
		display = d;
	    nextScreen = next;
	    gameCode = gc;
	    enteredKey = ky;
	    // keyCount tracks enteredKey's length, so a 14-character key passed in starts the canvas
	    // already in its confirm state.
	    keyCount = ky.length();

		try {
			logo = Image.createImage(lf);
		} catch (IOException e) {
			// A 1x1 image keeps getWidth and getHeight usable in paint, so the text is then
			// centred on the middle of the canvas.
			logo = Image.createImage(1, 1);
		}
    }


    /**
     * This method will be invoked whenever the registration screen
     * should be drawn to its Graphics context.
     * @param g Graphics context
     */
    public void paint(Graphics g){
		String lng = System.getProperty( "microedition.locale"); 
		// With no locale property, the English branch is used.
		if (lng == null) lng = "";
    	int imw = logo.getWidth();
    	int imh = logo.getHeight();
    	int canw = getWidth();
    	int canh = getHeight();
    	int drawx = (canw - imw)/2;
    	// Example: a 176x208 canvas and a 100x80 logo give drawx 38 and drawy 64, so the text is
    	// centred at x 88.
    	int drawy = (canh - imh)/2;
    	
    	Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    	g.setColor(0xFFFFFF);
    	g.fillRect(0, 0, canw, canh);
		g.drawImage(logo, drawx, drawy, Graphics.TOP|Graphics.LEFT);

    	g.setColor(0, 0, 128);
		g.setFont(f);

		// Substring match, so locales such as "ru-RU" or "uk-UA" both select Russian.
		if (lng.toLowerCase().indexOf("ru") >= 0 || lng.toLowerCase().indexOf("ua") >= 0) {
			g.drawString("Регистрация", drawx + imw/2, drawy + 2, Graphics.TOP|Graphics.HCENTER);
			g.drawString("Код игры", drawx + imw/2, drawy + f.getHeight(), Graphics.TOP|Graphics.HCENTER);
		} else {
			// localization
			g.drawString("Register", drawx + imw/2, drawy + 2, Graphics.TOP|Graphics.HCENTER);
			g.drawString("The game code", drawx + imw/2, drawy + f.getHeight(), Graphics.TOP|Graphics.HCENTER);
		}

		g.drawString(gameCode, drawx + imw/2, drawy + 2*f.getHeight(), Graphics.TOP|Graphics.HCENTER);

		if (lng.toLowerCase().indexOf("ru") >= 0 || lng.toLowerCase().indexOf("ua") >= 0) {
			// A count of exactly 14 means the key is complete, so the label drops "Enter".
			if (keyCount == 14) g.drawString("Ключ:", drawx + imw/2, drawy + 3*f.getHeight(), Graphics.TOP|Graphics.HCENTER);
			else g.drawString("Введите ключ:", drawx + imw/2, drawy + 3*f.getHeight(), Graphics.TOP|Graphics.HCENTER);
		} else {
			if (keyCount == 14) g.drawString("The game key:", drawx + imw/2, drawy + 3*f.getHeight(), Graphics.TOP|Graphics.HCENTER);
			else g.drawString("Enter the game key:", drawx + imw/2, drawy + 3*f.getHeight(), Graphics.TOP|Graphics.HCENTER);
		}

		// An incomplete key is drawn in dark red and a complete one in navy.
		if (keyCount < 14) g.setColor(128, 0, 0);
		else g.setColor(0, 0, 128);
		
		g.drawString(enteredKey, drawx + imw/2, drawy + 4*f.getHeight(), Graphics.TOP|Graphics.HCENTER);
		
		// print button
		if (keyCount == 14) {
			// A complete key shows the confirm prompt, and an incomplete one shows the keypad help
			// in three rows.
			g.setColor(128, 0, 0);

			if (lng.toLowerCase().indexOf("ru") >= 0 || lng.toLowerCase().indexOf("ua") >= 0) {
				g.drawString("Да", drawx + imw/2, drawy + 5*f.getHeight(), Graphics.TOP|Graphics.HCENTER);
			} else {
				// localization
				g.drawString("Ok", drawx + imw/2, drawy + 5*f.getHeight(), Graphics.TOP|Graphics.HCENTER);
			}
			
		} else {
			g.setColor(0, 0, 128);

			if (lng.toLowerCase().indexOf("ru") >= 0 || lng.toLowerCase().indexOf("ua") >= 0) {
				g.drawString("Цифры - для ввода.", drawx + imw/2, drawy + 5*f.getHeight(), Graphics.TOP|Graphics.HCENTER);
				g.drawString("# или * - стирание", drawx + imw/2, drawy + 6*f.getHeight(), Graphics.TOP|Graphics.HCENTER);
				g.drawString("последней цифры.", drawx + imw/2, drawy + 7*f.getHeight(), Graphics.TOP|Graphics.HCENTER);
			} else {
				// localization
				g.drawString("Use digits.", drawx + imw/2, drawy + 5*f.getHeight(), Graphics.TOP|Graphics.HCENTER);
				g.drawString("Use # or * to clear", drawx + imw/2, drawy + 6*f.getHeight(), Graphics.TOP|Graphics.HCENTER);
				g.drawString("last digit.", drawx + imw/2, drawy + 7*f.getHeight(), Graphics.TOP|Graphics.HCENTER);
			}
			
		}

    }

    /**
     * Called when a key is pressed.
     */
    public void keyPressed(int key) {
		// Below 14 characters, other keys change nothing but still repaint; at 14 or more, any key
		// leaves this screen.
		if (keyCount < 14) {
			// adding keys
			if (key == KEY_NUM1) { enteredKey = enteredKey + "1"; keyCount++; }
			if (key == KEY_NUM2) { enteredKey = enteredKey + "2"; keyCount++; }
			if (key == KEY_NUM3) { enteredKey = enteredKey + "3"; keyCount++; }
			if (key == KEY_NUM4) { enteredKey = enteredKey + "4"; keyCount++; }
			if (key == KEY_NUM5) { enteredKey = enteredKey + "5"; keyCount++; }
			if (key == KEY_NUM6) { enteredKey = enteredKey + "6"; keyCount++; }
			if (key == KEY_NUM7) { enteredKey = enteredKey + "7"; keyCount++; }
			if (key == KEY_NUM8) { enteredKey = enteredKey + "8"; keyCount++; }
			if (key == KEY_NUM9) { enteredKey = enteredKey + "9"; keyCount++; }
			if (key == KEY_NUM0) { enteredKey = enteredKey + "0"; keyCount++; }
			// removing keys
			if ((key == KEY_STAR || key == KEY_POUND) && keyCount > 0) {
				keyCount--;
				// keyCount is already decremented, so substring drops the last character: "123"
				// gives count 2 and "12".
				if (keyCount == 0) enteredKey = ""; else enteredKey = enteredKey.substring(0, keyCount);
			}
		} else {
			display.setCurrent(nextScreen);
			done = 1;
		}

    	repaint();
		// Forces the pending paint to finish before returning, so the new key shows at once.
		serviceRepaints();
    }

    /**
     * May return fewer than 14 digits if called before entry is complete.
     */
    public String getEnteredKey() { return enteredKey; }

    public void run()
    {
	// Draws once, then holds the calling thread until keyPressed sets done to 1.
	repaint();
	serviceRepaints();

	while(done == 0)
	{

	}
    }


}
