/*
 * Byte-array RewindableInputStream: mark records the current read position, so rewind() returns to
 * where setStart() last ran, initially 0.
 */
package com.brimevan.p1;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class RewindableByteArrayInputStream extends ByteArrayInputStream	implements RewindableInputStream {

	public RewindableByteArrayInputStream(byte[] buf) {
		super(buf);
		mark(0);
	}

	public void rewind() throws IOException {
		reset();
	}

	public void setStart(int position) {
		mark(position);
	}
}
