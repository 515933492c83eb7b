/*
 * Turns device key codes into the game's action numbers, and installs default key mappings on the
 * canvas state when constructed.
 */
package app.engine;

import javax.microedition.lcdui.Canvas;

public final class KeyMapper {
    public KeyMapper() {
	// Default key mappings
	MainCanvas.gameController.canvasState.setKeyMapping(20, 5);
	MainCanvas.gameController.canvasState.setKeyMapping(26, 5);
	MainCanvas.gameController.canvasState.setKeyMapping(22, 6);
	MainCanvas.gameController.canvasState.setKeyMapping(23, 6);
	MainCanvas.gameController.canvasState.setKeyMapping(27, 6);
    }

    public static int toGameAction(int paramInt) {
	byte b1 = 0;
	switch (paramInt) {
	    case 0:
		return 0;
	    case 35:
		return 18;
	    case 42:
		return 17;
	}
	if (paramInt < 48 || paramInt > 57)
	    switch (paramInt) {
		case 8:
		    b1 = 23;
		    break;
		case 35:
		    b1 = 18;
		    break;
		case 42:
		    b1 = 17;
		    break;
	    }  
	else {
	    // Digit key codes map to consecutive actions, so code 48 gives 7 and code 57 gives 16.
	    b1 = (byte) (paramInt - 48 + 7);
	} 
	if (b1 != 0)
	    return b1; 
	// Other keys fall back to the MIDP game actions UP, LEFT, RIGHT, DOWN and FIRE, which give 1,
	// 3, 4, 2 and 20. An exception leaves the result at 0.
	try {
	    switch (((Canvas)MainCanvas.getCanvas()).getGameAction(paramInt)) {
		case 1:
		    b1 = 1;
		    break;
		case 2:
		    b1 = 3;
		    break;
		case 5:
		    b1 = 4;
		    break;
		case 6:
		    b1 = 2;
		    break;
		case 8:
		    b1 = 20;
		    break;
	    } 
	} catch (Exception exception) {}
	return b1;
    }
}
