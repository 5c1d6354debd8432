import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class NMSLinesMIDlet extends MIDlet {

	//the canvas for the game
	public LinesCanvas gameCanvas;
	public int keyValid = 0;
	public String gameCode;
	public String gameKey;
	public int state = 0;

    /**
     * Returns 1 only when ky has exactly 14 digits and each matches the digit computed from cd;
     * otherwise 0. Non-digit characters in either string make Integer.valueOf throw.
     */
    public int CheckCodeKey(String cd, String ky) {
    	int i, j;
    	int res = 1;
    	int sum;

    	if (ky.length() != 14) return 0;
    	
    	// every key digit is half the sum of the other code digits plus its position, mod 10
    	for (i = 0; i < ky.length(); i++) {
    		sum = 0;
    		for (j = 0; j < cd.length(); j++) {
    			// Skips position i only while i is within cd.
    			if (i != j) {
	    			sum += Integer.valueOf(cd.substring(j, j+1)).intValue();
	    			sum += i;
    			}
    		}
    		sum = sum/2;
    		sum = sum % 10;
    		if (sum != Integer.valueOf(ky.substring(i, i+1)).intValue()) res = 0;
    	}
    	
    	return res;
    }

    public NMSLinesMIDlet() {

    	gameCode = SettingsStore.getPlayerName();
		gameKey = SettingsStore.getPlayerCode();
		
		// Computed once at construction, so a key changed later is not rechecked here.
		keyValid = CheckCodeKey(gameCode, gameKey);

		gameCanvas = new LinesCanvas(this);
	    
		state = 0;
    }


    /**
     * When MIDlet is started, MIDlet framework calls this method. This
     * site keeps note of the currently active displayable.
     */
    public void startApp() {
	// Read before setCurrent so a resume, where something is already shown, does not start the
	// canvas a second time, unless pauseApp stopped it.
	Displayable currentDisp = Display.getDisplay(this).getCurrent();
	// let's set the gameCanvas as the current displayable
	Display.getDisplay(this).setCurrent(gameCanvas);
	// if the current displayable was null, or the canvas was stopped, we start the gameCanvas
	if( currentDisp == null || gameCanvas.started == 0 )
	    gameCanvas.start();

    }

    /** 
     * Application has been paused. Stop the canvas.
     */
    public void pauseApp() {
	gameCanvas.stop();
    }

    /**
     * The app is destroyed. This request comes from the environment.
     */
    public void destroyApp(boolean unconditional) {	gameCanvas.stop();    }

    /**
     * Stops the canvas and tells the framework that this MIDlet
     * has been destroyed.
     */
    public void exit(){
	destroyApp(false);
	notifyDestroyed();
    }
}
