package fensaro;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCanvas;
import unnamed.Timing;
import unnamed.GameData;
import unnamed.Screen;

public final class WinterGames extends MIDlet {
	
	public static GameCanvas game;

    public WinterGames() {
    	GameData.setMidlet(this);
    }

    /**
     * startApp runs again after a pause. A non-null game means a resume, so only focus is
     * restored. Any Throwable during first start is swallowed, leaving game null.
     */
    public final void startApp() throws MIDletStateChangeException {
    	try {
            if(game == null) {
            	GameData.loadConfig("/olympics2006.ini");
        		game = new GameCanvas();
        		Timing.setDelay(140);
        		Screen.setState(0);
                Display display = Display.getDisplay(this);
                display.setCurrent(game);
                // The game loop runs on its own thread, started only after the canvas is made
                // current.
                new Thread(game).start();                	
        	} else{
        		// Resuming after a pause: the game already exists
        		game.setFocus(false, true);
        	}
        	
        }
        catch(Throwable t) {
        }
    }
    
    public final void pauseApp() {
    	game.setFocus(true, true);
    }

	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		
	}

}
