/*
 * Wraps a Vector that grows by 32 slots; remove drops only the first equal element.
 */
package app.core;

import java.util.Vector;

public final class ItemStore {
	public Vector items = new Vector(0, 32);
	
	public ItemStore(){ this(0, 32); }

	private ItemStore(int capacity, int increment){}

	public final void remove(final ObjectReader item) {
	  items.removeElement(item);
	}
}
