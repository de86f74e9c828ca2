/*
 * An ArrayList with one extra value, which set fills only while it is still null.
 */
package app.buffer;

import java.util.ArrayList;

public class ValueHolderList<T> extends ArrayList<T>
{
	private Object value;

	public synchronized <V> V get()
	{
		return (V)value;
	}

	public synchronized <V> void set( V value)
	{
		if(this.value == null) {
			this.value = value;
		}
	}
}
