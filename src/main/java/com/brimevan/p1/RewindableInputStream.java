/*
 * Stream contract: setStart fixes a restart point, rewind returns there.
 */
package com.brimevan.p1;

import java.io.IOException;

public interface RewindableInputStream {
	public void setStart(int start);
	public void rewind() throws IOException;
	public void close() throws IOException;
}
