/*
 * Loads an integer table from a resource stream opened on a copied source string, and sorts single
 * bytes into bit-flag character classes. The url constructor copies the name and calls init. init
 * opens the reader only once and then reads the table through a decoder. createRef builds decoders
 * whose source points back to this object. hasFlag tests the class values that getCharClass
 * returns.
 */
package app.core;

import app.engine.NullTermString;
import app.engine.ObjectDecoder;
import app.engine.ResourceStreamReader;

public class Glyphs {
  public NullTermString source;
  public ResourceStreamReader reader;
  public int[] table;
  public int count;
	
  /*========================================================================================*/
	
  public static boolean hasFlag(int flags, int mask) {
          // Example: hasFlag(getCharClass('7'), 0x0400) is true because 0x0484 & 0x0400 is
          // nonzero, while for 'A' (0x0284) it is false.
          return 0 != (flags & mask);
  }
	
  /*========================================================================================*/
	
  public static int getCharClass(final byte character) {
    /* Terminator, blanks and soft hyphen share one class, line breaks another.
       */
    int result;
    // A terminator and blanks share 0x0e, line breaks give 0x1e and byte 0x1f gives 0x20. Digits
    // give 0x0484, letters 0x0284, and all other bytes 0x0884.
    if (character == 0) result = 0x000e;
    else if ((character == 0x20) || (character == 0x1d) ||
             (character == (byte)0xad) || (character == 0x09))
      result = 0x000e;
    else if ((character == 0x0d) || (character == 0x0a) ||
             (character == 0x0d)) result = 0x001e;
    else if (character == 0x1f) result = 0x0020;
    else if (character == 0x0d) result = 0x001e;
    else {
      /* Digits and letters, everything else is punctuation.
       */
      int c = (character & 0x00FF);
      // Masking first lets bytes 0xC0..0xFF, which are negative in Java, fall into the letter
      // class.
      if ((c > 0x002F) && (c <= 0x0039)) return 0x0484;
      if ((c > 0x0040) && (c <= 0x005A)) return 0x0284;
      if ((c > 0x0060) && (c <= 0x007A)) return 0x0284;	// Lowercase
      if ((c > 0x00BF) && (c <= 0x00FF)) return 0x0284;	// Accented Latin

      result = 0x0884;
    }
    return result;
  }
	
  /*========================================================================================*/

  public ObjectDecoder createRef(final int type) {
    ObjectDecoder object = new ObjectDecoder();
    object.source = this;
    object.typeCode = (short) type;
    return object;
  }
	
  /*========================================================================================*/

  public void readTable() {
    ObjectDecoder vinReader = new ObjectDecoder();
    vinReader.setInput(reader);

    // The first int is read and discarded; count comes next, then the entry count as a short.
    vinReader.readIntValue();
    count = 0;
    count = vinReader.readIntValue();
    short length = (short)(vinReader.readShortValue());
    // The table gets one slot more than it reads, so its last entry stays 0.
    table = new int[length + 1];
    for (int n = 0;n < length;n++)
      table[n] = vinReader.readIntValue();
  }

  /*========================================================================================*/

  public Glyphs() { }
	
  public Glyphs(final NullTermString url ) {
    table = null;
    source = new NullTermString(url);
    init();
  }
	
  /*========================================================================================*/

  public void init() {
    // A reader already present means init has run, so later calls do nothing; the no-argument
    // constructor needs source set before init.
    if (reader == null) {
      reader = new ResourceStreamReader(source);
      load();
    }
  }
	
  /*========================================================================================*/

  public void load() {
    readTable();
  }
}
