/*
 * Implements a multi-tap keypad text field that edits menu and mirrors it into the tile layout,
 * with a blinking linked widget as the cursor. A -128 notification turns editing on or off and
 * adds or removes the field from the game menu. Key events then insert, cycle, delete or change
 * the case of characters. update, given elapsed milliseconds, drives the cursor blink and commits
 * a pending character once its 800 ms window ends. Every edit calls refreshLayout before
 * moveCursor, because the cursor is placed by measuring the laid-out line.
 */
package app.core;

public final class GameScreen extends Widget2 {

	/**
	 * Maps a key code to its first index in charTable; key k owns indices rowStart[k] to
	 * rowStart[k+1]-1. For example, key 9 owns 3..6, which is "abc2", and key 7 owns only index 0,
	 * which is '0'.
	 */
	private int[] rowStart;

                  private Widget linked;				// A LIVE cursor
	public TextLayout tile;					// The textual Menu Widget
	public CString menu;			// The entered text

	private boolean active;			// Are the events being accepted

	private short keyMask;			// How many characters to accept
	private boolean upperCase;		// Are those chars-a-b upper case
	private boolean lockCase;		// Is the upperCase state exclusive
	private boolean numeric;		// Are we insertiong numbers
	private byte baseOffset;		// The cursor image offset

	private int timeout;			// Until the cursor blinks
	private CString charTable;		// The Keys & characters	
	private int charIndex;			// The offset in the chars table

	private int lastKey;			// At what key did we last stop
	public  int position;			// Track The cursor position
	private int commitTimer;		// In milliseconds
    
	/*========================================================================================*/

	public GameScreen() {
          menu = new CString();
          keyMask = (short) 0xFF;
          baseOffset = -1;
	  // Each key's letters are followed by its digit, and the final space belongs to key 18.
	  charTable = new CString("0@1abc2def3ghi4jkl5mno6pqrs7tuv8wxyz9 ");
          rowStart = new int[20];
	  rowStart[7] = 0; rowStart[8] = 1; rowStart[9] = 3;
	  rowStart[10] = 7; rowStart[11] = 11; rowStart[12] = 15;
	  rowStart[13] = 19; rowStart[14] = 23; rowStart[15] = 28;
	  rowStart[16] = 32; rowStart[17] = 37;
	  rowStart[18] = 37; rowStart[19] = 38;
	}

	/*========================================================================================* 
	 *========================================================= U P D A T E . L O G I C ======*
	 *========================================================================================*/

	public final void update(int t, int d) {
          if (active) {
            // timeout counts down by d, and each toggle resets it to 800 through setLinkedVisible.
            if ((timeout -= d) <= 0 && (linked != null))
              setLinkedVisible(!linked.visible);

            if (commitTimer > 0) {
              // When the multi-tap window ends, the cursor steps past the character that was being
              // cycled, which commits it.
              if ((commitTimer -= d) <= 0)
                moveCursor(1);
            }
          }
	}

	/*========================================================================================* 
	 *========================================================= E V E N T . H A N D L I N G ==*
	 *========================================================================================*/

	public final boolean onDispatch(Widget sender, int code, int key) {
          if (code == -128 )	// Notify
          {
            // Only a change of the active state does work; a repeated notification is consumed
            // without effect.
            if ((key == 1) != active)
            {
              active = (key == 1);
              commitTimer = 0;
              // Activation places the cursor after the last character of the current text.
              position = CStrings.cstrLength(menu.data);
              moveCursor(0);
              setLinkedVisible(active);
              if (active) {
                requestFocus();
                GameState.menuOf().addChild(this);
              }
              else GameState.menuOf().removeChild(this);
            }
            return true;
          }
          // Only -121 edits the text; -120 and -119 with keys in this range are consumed without
          // effect, and key 27 is consumed by every code.
          if ((code >= -121) && (code <= -119))
          {
            if ((key == 27) || (key == 23) || (key == 6) ||
                ((key >= 6) && (key < 19)) )
            {		// If we are sending to the tile Keys or <Delete> 
              if ( (key == 6) || (key == 23) ) // Delete on empty text is not consumed
                if (CStrings.cstrLength(menu.data) == 0) {
                  commitPending();
                  return false;
                }
				
              switch (code)
              {
                case -121:
                  switch (key)
                  {
                    case 6:	// 'Delete' 
                    case 23:	// 'select'
                    {			
                      commitPending();
                      if (position > 0) {
                        menu.removeAt(position - 1);
                        refreshLayout();
                        moveCursor(-1);
                        dispatchEvent(this, -110, 0);
                      }
                      break;
                    }

                    case 17:	// '*'				
                      commitPending();
                      // With lockCase set, '*' always forces upper case; otherwise it toggles.
                      upperCase = lockCase || !upperCase;
                      break;

                    default:
                      // In numeric mode only keys 7 to 16 produce characters, mapping to '0' to
                      // '9'.
                      if ((key < 19) && (!numeric || ((key >= 7) && (key <= 16))))	
                      { // Exclude the Characters
                        // Same key within the window: the character under the cursor is replaced
                        // by the next one in the key's row, and the window restarts.
                        if ( ((commitTimer > 0) && (key == lastKey)) ) {
                          charIndex++;
                          commitTimer = 800;
									
                          // Cycling wraps at the row end: for key 9, index 6 ('2') plus one is 7,
                          // which equals rowStart[10], so it returns to 3 ('a').
                          if (charIndex == rowStart[lastKey + 1]) charIndex = rowStart[lastKey];
                            menu.removeAt(position);
                          menu.insertByte(position, currentChar());
                          refreshLayout();
                          moveCursor(0);	// Re-Draw the char
                          dispatchEvent(this, -110, 2);
                        }
                        else {
                          // keyMask caps the text length; a new key at the cap does nothing.
                          if (CStrings.cstrLength(menu.data) < keyMask) {
                            // A still-pending character from another key is committed first, so
                            // the new one goes after it.
                            commitPending();
                            lastKey = key;
                            // An empty row, such as key 17 where both bounds are 37, inserts
                            // nothing.
                            if ((charIndex = rowStart[lastKey])!= rowStart[lastKey + 1])
                            {
                              menu.insertByte(position, currentChar());
                              refreshLayout();
											
                              // Numeric input and single-character rows have nothing to cycle, so
                              // the cursor advances at once; key 7 gives '0' directly.
                              if (numeric || (rowStart[lastKey] == rowStart[lastKey + 1] - 1))
                                moveCursor(1);
                              else
                              {
                                commitTimer = 800;	// Commit Later..
                                moveCursor(0);
                              }
                              // The -110 notification carries 0 for a delete, 1 for an insert and
                              // 2 for a cycled replacement.
                              dispatchEvent(this, -110, 1);
                            }
                          } 
                        }
                        break;
                      }
                  } // </switch>
              } // </code>
              return true;
            } // </key-range-test();>
          }
          return super.onDispatch(sender, code, key);
	}

	/*========================================================================================* 
	 *========================================================= F I L E R E A D U N I T ======*
	 *========================================================================================*/

	public final void load(final ObjectReader in) {
		super.load(in);
		linked = (Widget)in.readObject((byte) 67, true, false);
		tile = (TextLayout)in.readObject((byte) 71, true, false);
		// The field starts with whatever text the loaded layout already shows.
		menu.append(tile.text);
		tile.setParent(this);
		tile.multiLine = true;

		keyMask = in.readShort();
		upperCase = in.readBoolean();
		lockCase = in.readBoolean();
		numeric = in.readBoolean();
		baseOffset = in.readByte();

		// The cursor widget is detached and then attached again under this field, starting hidden
		// unless editing is already active.
		Widget temp = linked;
		if (linked != null) {
			linked.setParent(null);
			linked = null;
		}
		if ((linked = temp) != null) {
			linked.setParent(this);
			linked.setVisible(active);
			moveCursor(0);
			// A baseOffset of -1 means the cursor's own width is used as its left shift.
			if (baseOffset == -1) baseOffset = (byte)linked.width;
		}

		clipChildren = true;
	}

	/*========================================================================================*/

	private void setLinkedVisible(final boolean on) {
		if (linked != null) {
			timeout = 800;
			linked.setVisible(on);
		}
	}

	/*========================================================================================*/

	public final void moveCursor(final int delta) {
		position += delta;
		setLinkedVisible(active);

		/* This should show the real position in the line ..
		 */
		Point result = tile.offsetToPosition(position);
		CString text = tile.text;
		short line = result.values[1];
        
		// With keepTrailing, only the cursor's line is measured. The line starts at the low 16
		// bits of its range entry and ends either just before the next line's start (multi-line)
		// or at the high 16 bits; length is end - start + 1.
		CString text2 = (!tile.keepTrailing)?text:
		new CString(text, tile.lineRanges[line  ]&0xFFFF,
		((tile.multiLine)?(tile.lineRanges[line+1]&0xFFFF)-1:
		 tile.lineRanges[line]>>16)-(tile.lineRanges[line]&0xFFFF)+1);
              
		CString line0 = new CString(text2);

		// pos is the pixel width of the whole line and x the width up to the cursor column; x2
		// adds the alignment shift for that width.
		int pos = tile.source.encodeRange(line0, 0, CStrings.cstrLength(line0.data), false);
		int x = tile.source.encodeRange(line0, 0, result.values[0], false);
		int x2 = RectPainter.alignOffset(tile.alignment, tile.width, (short)pos);

		if (linked != null) {
			// On a full line with the cursor at its end, or with alignment 2, the cursor is pulled
			// left by baseOffset. The final x is capped at the tile width, and y is line index
			// times line height.
			if (((CStrings.cstrLength(line0.data) == keyMask) && (x >= pos)) ||
			(tile.alignment == 2)) x -= baseOffset; 
			linked.setPosition((short)MathUtil.min(x + x2, tile.width),
			(short)(result.values[1] * tile.getLineWidth()));
			alignTo(linked, true);
		}
	}

	/*========================================================================================*/

	public final void refreshLayout() {
		CString line0 = new CString(menu);
		tile.setText(line0);

		int offset = 0;
		if (linked != null) offset = linked.width;
		// Without keepTrailing the tile is limited to the field width minus the cursor width. For
		// example, width 100 and cursor 4 give origin 96, so a first line of 120 shrinks the tile
		// to 96. With keepTrailing the field itself grows to the tile width plus the cursor width.
		if(!tile.keepTrailing) {
			tile.updateFocus(false);
			short origin = (short)(width - offset);
			if ((tile.lineOffsets[0] >= origin) || (tile.width > origin)) {
				tile.setSize(MathUtil.min(tile.lineOffsets[0], origin), tile.height);
				alignTo(tile, true);
			}
		}
		else setSize((short)(tile.width + offset), tile.height);
	}

	/*========================================================================================*/

	private byte currentChar() {
		int i;
		// In numeric mode lastKey 7 to 16 maps to '0' to '9'.
		if (numeric) return (byte)('0' + (lastKey - 7));
		byte result = (byte)charTable.data[charIndex];
		// Upper case subtracts 0x20 from lowercase letters, e.g. 'b' (0x62) becomes 'B' (0x42);
		// digits, '@' and space are unchanged.
		if (upperCase && (i = result - 'a') >= 0 && (i <= 26)) result += (byte)-0x20;
		return result;
	}

	/*========================================================================================*/

	private void commitPending() {
		if(commitTimer > 0) {
			// -1 closes the multi-tap window, so update will not advance the cursor a second time.
			commitTimer = -1;
			moveCursor(1);
		}
	}
}
