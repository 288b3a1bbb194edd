package fensaro;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import fensaro.mengine.GameCanvas;
import fensaro.mengine.GameResources;

public final class WinterGames extends MIDlet {
	
	public static GameCanvas canvas;

    public WinterGames() {
    	GameResources.setMidlet(this);
    	GameCanvas.setMidlet(this);
    }

    /**
     * startApp runs again after a pause. A non-null canvas means a resume: showNotify resumes the
     * scene. A Throwable during first start is printed and ends the MIDlet.
     */
    public final void startApp() throws MIDletStateChangeException {
    	try {
            if(canvas == null) {
        		canvas = new GameCanvas();
                Display display = Display.getDisplay(this);
                // The game loop runs on callSerially from the first paint; its first run loads the
                // key bindings and widget pool and sets the first scene.
                display.setCurrent(canvas);
        	}
        	
        }
        catch(Throwable t) {
            t.printStackTrace();
            notifyDestroyed();
        }
    }
    
    public final void pauseApp() {
    	// hideNotify pauses the scene.
    }

	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		
	}

}
