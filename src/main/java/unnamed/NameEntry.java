package unnamed;

import javax.microedition.lcdui.Graphics;

/** Name entry text field widget.

    Object data fields include:

    <dl>
    <dt>0
    <dd>Current editing position (%100 keypad index position,
        /100 character offset)

    <dt>1
    <dd>Game time at last key press

    <dt>2
    <dd>Upper case toggle (positive for upper case)

    <dt>3
    <dd>The cursor is drawn only when this is not negative
    </dl>
**/

public final class NameEntry extends Timing {

    static {
	// ownerClass stays null when the class cannot be loaded
	try {
	    ownerClass = Class.forName("g");
	} catch (Exception e) {
	    ownerClass = null;
	}
    }

	/** Draw editing cursor. */
    public final void draw(Graphics g) {
	switch (getMode()) {
	case 6:
		drawCursor(g);
		break;
	}
    }

    public static Timing createNameField(Timing nodespec) {

		Timing namefield, hiscore, hiscore1;

		// create the name field object
		namefield = createNode(6, nodespec, 4, 1);

		hiscore1 = hiscore = link(namefield);
		hiscore1 = link(hiscore1);

		hiscore1.setBounds(0, 0, GameData.getSlot(0),0);
		namefield.setValue(0, getItem(hiscore, 211));

		namefield.setBounds(0, 5, 0, 0);
		// clear the name buffer
		GameData.getBuffer(0)[GameData.getOffset(90, 211)]=0;
		return namefield;
    }

    /** Set position of cursor in editable field. */
    public final void setCursorPos(int i) {
		Timing child = (Timing) getChild(0);
		child.setCursor(i);
    }

    /** Update the name buffer for a key press. Digit keys cycle through
	the characters of the key, 16384 deletes the last character and
	32768 toggles upper case.
    */
    public final void handleKey(int keyCode) {

        byte[] bufref;

		int ctemp;
		int keynum = getValue(0);
		int lasttime = getValue(1);
		int lastbufu = getValue(2);
		bufref = GameData.getBuffer(0);


        int ct1 = lastbufu;

        // The packed state is split here: the low two decimal digits hold the key index and the
        // hundreds hold the 1-based character number, so 302 means key 2, character 3.
        int keynum1 = keynum % 100;
        int charnum = keynum / 100;
        // A key index of 0x63 (99) means no key is being cycled, so the next character is appended
        // rather than overwriting the last one.
        int newcursor = (keynum1 == 0x63) ? 1 : 0;

		// A last-press time of 0 means no key has been pressed yet, so the state is treated as
		// fresh.
		if(lasttime == 0) { keynum1 = 0x63; charnum = 0; newcursor=1; }

		// Presses within 1500 of GameCanvas.lastTime continue the current cycle; later ones do
		// not.
		boolean samekey = ( (int)GameCanvas.lastTime  - lasttime) <= 1500;

		// a key press that timed out starts a new character
		if (!samekey && (charnum!=0)) { keynum1 = 0x63; charnum = 0;newcursor=1; }

        int charbo = GameData.getOffset(0x5A, 0xD3);
        int ix = GameData.getLength( charbo );

		if (keyCode==16384) {
			// backspace
			if (ix > 0) {
				bufref[charbo+ix-1] = 0;
				keynum1 = 0x63; charnum = 0;
				lasttime = (int)GameCanvas.lastTime;
				setValue(1, lasttime);
				commit();
			}
		}

		if (keyCode==32768) {
			// toggle upper case
			ct1 = ct1 > 0 ? -1 : 1;
		}

		if  ((keyCode >= 16) && (keyCode <=8192)) {
            int oldoffset;
            int keyoffs     = 99;

			switch(keyCode)
			{
			case(16):    keyoffs     = 0; break;
			case(32):    keyoffs     = 1; break;
			case(64):    keyoffs     = 2; break;
			case(128):   keyoffs     = 3; break;
			case(256):   keyoffs     = 4; break;
			case(512):   keyoffs     = 5; break;
			case(1024):  keyoffs     = 6; break;
			case(2048):  keyoffs     = 7; break;
			case(4096):  keyoffs     = 8; break;
			case(8192):  keyoffs     = 9; break;
			}

            boolean similarkey = keynum1 == keyoffs;



			if (samekey || (charnum==0)) {
				// same key again cycles through its five characters
				if (similarkey) {
					// This cycles through 1..5 and wraps from 5 back to 1.
					charnum %= 5;charnum++;
				}
				else {charnum = 1;keynum1 = keyoffs;newcursor=1;  // new key, start cycle from top
				}

			}

			// Each key owns five consecutive bytes of the character table, so key 3 reads from
			// base+15 to base+19.
			oldoffset = GameData.getOffset(0x5A, 0xD4) + (5 * keyoffs);

			// charnum is 1-based, hence the -1.
			ctemp = bufref[oldoffset + charnum - 1];

			// skip over spaces
			while(ctemp == 0x20) {
				charnum++;
				ctemp = bufref[oldoffset + charnum - 1];
			}

			// uppercase for the first character in the field or when upper case is toggled on
			if (newcursor==0) ix--;
			boolean k = (ix==0);           //1st char?
			k = k || (ct1 > 0);               //upper case toggled on?
			if (k) {
				char c = (String.valueOf( (char)ctemp )).toUpperCase().charAt(0);
				ctemp = c;
			}

			// place char at (end of buffer + cursor delta)
			ix = charbo + Math.min(ix, 7);
			bufref[ix  ] = (byte)ctemp;
			bufref[ix+1] = 0;
			commit();

			setValue(1, (int)GameCanvas.lastTime);
		}

		// update our state for next time
        setValue(0, keynum1+(charnum * 100));
        setValue(2, ct1);

    }

    /** Draw the cursor under the end of the name text.
    */
    private final void drawCursor(Graphics g) {
	Timing blast;
	int xp;
	int yp;
	int timeleft;

	overlay.draw(g);
	timeleft = getValue(3);
	if(timeleft >= 0) {
	    blast = (Timing)getChild(0);
	    xp = blast.x + blast.width();
	    yp = blast.y + blast.height()+1;

	    timeleft = ((int) GameCanvas.lastTime) - getValue(1);
	    // step back under the character that is still being cycled
	    if(((getValue(0) / 100) != 0) && (timeleft <= 1500)) {
		xp -= 5; //cursor is 5 pixels wide!
	    }
	    g.setColor(0);  //make it black
	    g.drawLine( xp, yp, xp+5, yp);
	}
    }
}
