/*
 * Entry point that, on first start, creates a BattleshipCanvas, makes it the current screen,
 * stores the Display in the canvas's static field and runs the canvas on its own thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class cMIDlet extends MIDlet {
    public static BattleshipCanvas canvas;
    /**
     * Set by the constructor, so it holds the most recently created MIDlet.
     */
    public static cMIDlet instance;

    public cMIDlet () {
	instance = this;
    }
    
    public void startApp () throws MIDletStateChangeException {
	// Create, show and start the canvas only on the first start
	if (canvas == null) {
	    canvas = new BattleshipCanvas();
	    Display.getDisplay(this).setCurrent(canvas);
	    BattleshipCanvas.display = Display.getDisplay(this);
	    // The canvas is Runnable; its run method executes on this new thread.
	    Thread canvasThread = new Thread(canvas);
	    canvasThread.start();

	} 
    }

    public void pauseApp () {

    }

    public void destroyApp (boolean unconditional) {
	// The unconditional flag is ignored.
	notifyDestroyed();
    }
}
