/*
 * The body of a request sent by Http: getLength bytes, read in chunks by readData. rewind goes
 * back to the start, so the same body can be sent again.
 */
package com.brimevan.win;

import java.io.IOException;

public abstract class Blob
{
	public abstract int getLength();

	public abstract void rewind() throws IOException;

	/**
	 * Reads up to count bytes into data from its start.
	 * @return the number of bytes read, -1 at the end
	 */
	public abstract int readData(int count, byte data[]) throws IOException;
}
