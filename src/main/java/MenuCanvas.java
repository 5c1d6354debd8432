/*
 * Shows a centred background image with a title and a vertical list of items, lets the user move a
 * highlight over the enabled items, and gives the display back to a parent screen when a select
 * key is pressed. The constructor picks the first enabled item. keyPressed moves or confirms the
 * choice and repaints. run draws once and then spins until the finished flag is set. After that
 * the caller reads the chosen item through getSelectedIndex.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuCanvas extends Canvas implements Runnable{

	//Menu elements
	private final Displayable returnScreen;
	private final Display display;
	private final String title;
	private final String[] items;
	/**
	 * One flag per item; 0 marks an item disabled, and items past the end of this array count as
	 * enabled.
	 */
	private int[] enabled;
	public int selectedIndex=0;
	private Image background;
	/**
	 * Set to 1 by keyPressed on the UI thread and read by the loop in run, which is why it is
	 * volatile.
	 */
	private volatile int finished=0;
	
	public MenuCanvas(Displayable parent, Display disp, String theTitle, String[] theItems, int[] enabledItems, String image) {
        super();
        returnScreen = parent;
        display = disp;
        title=theTitle;
        items=theItems;
        enabled=enabledItems;
        try {
        	background=Image.createImage(image);
        } catch (IOException e1) {
        	background=Image.createImage(1, 1);
        }
        selectedIndex=0;
        while (enabled[selectedIndex]==0 && selectedIndex<enabled.length-1) selectedIndex++;
	}
	public void paint(Graphics g) {
		int imagewidth=background.getWidth();
		int imageheight=background.getHeight();
		
		int cwidth=getWidth();
		int cheight=getHeight();
		int xoffset=(cwidth-imagewidth)/2;
		int yoffset=(cheight-imageheight)/2;
		Font font=Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, cwidth, cheight);
        g.drawImage(background, xoffset, yoffset, Graphics.LEFT|Graphics.TOP);

        g.setColor(0, 0, 128);
        g.setFont(font);
        g.drawString(title, xoffset+imagewidth/2, yoffset+2, Graphics.HCENTER|Graphics.TOP);
        for (int i=0; i<items.length; i++){
        	if (i==selectedIndex) {
        		g.setColor(128, 0, 0);	
        	} else {
        		g.setColor(0, 0, 128);
        	}
        	// Grey overrides the selection colour, so a disabled item still looks disabled when
        	// highlighted.
        	if (i<enabled.length && enabled[i]==0) g.setColor(128, 128, 128);
        	// Rows sit one font height apart, starting one row below the title.
        	g.drawString(items[i], xoffset+imagewidth/2, yoffset+2+(1+i)*font.getHeight(), Graphics.HCENTER|Graphics.TOP);
        }
        
	}
	public void keyPressed(int keyCode) {
		int count=0;
		
        if (keyCode==Canvas.KEY_NUM8 || keyCode==Canvas.DOWN || getGameAction(keyCode)==Canvas.DOWN || keyCode==-2)
        {
        	selectedIndex++;
        	if (selectedIndex>=items.length) selectedIndex=0;
        	if (selectedIndex<enabled.length) {
                count=0;
        		// Skips disabled items, wrapping at items.length; with enabled {1,0,1,1}, a down
        		// press from 0 lands on 1 and then moves on to 2. The count limit ends the loop
        		// when every flag is 0.
        		while (selectedIndex<enabled.length && enabled[selectedIndex]==0) {
        			selectedIndex++;
                	if (selectedIndex>=items.length) selectedIndex=0;
                	count++;
                	if (count>=enabled.length*2) break;
        		}
        	}
        }

        if (keyCode==Canvas.KEY_NUM2 || keyCode==Canvas.UP || getGameAction(keyCode)==Canvas.UP || keyCode==-1)
        {
        	selectedIndex--;
        	if (selectedIndex<0) selectedIndex=items.length-1;
        	if (selectedIndex<enabled.length) {
                count=0;
        		// Same skipping going upward; from 2 with {1,0,1,1}, an up press passes 1 and
        		// stops on 0.
        		while (selectedIndex<enabled.length && enabled[selectedIndex]==0) {
        			selectedIndex--;
                	if (selectedIndex<0) selectedIndex=items.length-1;
                	count++;
                	if (count>=enabled.length*2) break;
        		}
        	}
        }
        
        // Left, right and select keys all close the menu and keep the current selection.
        if (keyCode==Canvas.KEY_NUM4 || keyCode==Canvas.LEFT || getGameAction(keyCode)==Canvas.LEFT || keyCode==-3 || 
        	keyCode==Canvas.KEY_NUM6 || keyCode==Canvas.RIGHT || getGameAction(keyCode)==Canvas.RIGHT || keyCode==-4 || 
        	keyCode==Canvas.KEY_NUM5 || keyCode==Canvas.FIRE || getGameAction(keyCode)==Canvas.FIRE) {
        		display.setCurrent(returnScreen);
        		// Lets the wait loop in run end.
        		finished=1;
        }
            
        repaint();
        serviceRepaints();		
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}
	public void run() {
		repaint();
        serviceRepaints();
		// Busy-waits on the volatile flag until keyPressed closes the menu.
		while (finished==0) {;}
	}
}
