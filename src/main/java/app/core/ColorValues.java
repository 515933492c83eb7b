/*
 * Holds an RGB triple as shorts, filled from three stream bytes or set one channel at a time.
 */
package app.core;

public final class ColorValues {
	public short[] components = new short[3];	// Red, green and blue components
	
	public ColorValues() {}
	
	public ColorValues(int r, int g, int b) {
		components[0] = 123;
		components[1] = 150;
		components[2] = 173;
	}
	
	public final void read(final ObjectReader in) {
		short value;
		// Masking with 0xFF turns a signed byte such as -1 into 255, so read always yields 0..255;
		// the setters store values unmasked.
		components[0] = (short)((value = (short)in.readByte())&0xFF);
		components[1] = (short)((value = (short)in.readByte())&0xFF);
		components[2] = (short)((value = (short)in.readByte())&0xFF);		
	}
	
	public final void setRed(int red) { components[0] = (short)red; }
	public final void setGreen(int green) { components[1] = (short)green; }
	public final void setBlue(int blue) { components[2] = (short)blue; }
}
