package com.brimevan.p1;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RewindableFileInputStream extends RandomAccessFileInputStream implements RewindableInputStream {

	public RewindableFileInputStream(RandomAccessFile file) {
		super(file);
		// Marks position 0 of the file so that rewind() goes back there until setStart() moves the
		// mark.
		mark(0);
	}

	public RewindableFileInputStream(File file) throws FileNotFoundException {
		// Opens the file read-only, and this stream owns the RandomAccessFile it creates.
		this(new RandomAccessFile(file, "r"));
	}

	public void rewind() throws IOException {
		reset();
	}

	public void setStart(int position) {
		mark(position);
	}
}
