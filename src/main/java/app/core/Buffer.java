/*
 * Wraps one public byte array, which stays null until a caller assigns it.
 */
package app.core;

public final class Buffer {

	
	
	public Buffer() {
	}
	public byte[] data = null;
	
	
	
}
