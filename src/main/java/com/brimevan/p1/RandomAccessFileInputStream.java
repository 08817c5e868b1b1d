/*
 * Adapts a RandomAccessFile to the InputStream interface by passing reads straight to the file.
 * The stream's position is the file pointer and moves with any other use of the same file. skip
 * and reset work by seeking, and available counts the bytes between the pointer and the end of the
 * file.
 */
package com.brimevan.p1;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class RandomAccessFileInputStream extends InputStream
{
	RandomAccessFile file;
	long mark = -1;
	
	public RandomAccessFileInputStream(RandomAccessFile f)
	{
		this.file = f;
	}
	
	public int read() throws java.io.IOException
	{
		return file.read(); 
	}
	
	public int read(byte[] b, int off, int len) throws java.io.IOException
	{
		return file.read(b, off, len);
	}
	
	public int read(byte[] b) throws java.io.IOException
	{
		return file.read(b);
	}
	
	public int available() throws java.io.IOException
	{
		return (int)(file.length() - file.getFilePointer());
	}
	
	public void close() throws java.io.IOException
	{
		file.close();
	}
	
	public long skip(long n) throws IOException
	{
	    // The pointer moves by n through seek, and n is reported as skipped.
	    file.seek(file.getFilePointer()+n);
	    return n;
	}

	public void mark(int readlimit)
	{
		try
		{
			// The mark is stored as an absolute file position: readlimit, capped at the file
			// length, which reset seeks to. The checked IOException is rethrown unchecked because
			// mark cannot declare it.
			if(readlimit < file.length())
				mark = readlimit;
			else
				mark = file.length();
		}
		catch (java.io.IOException e)
		{
			throw new java.lang.RuntimeException(e.toString());
		}
	}

	public void reset() throws IOException
	{
	    // mark holds -1 until mark() is called, so reset fails before then.
	    if(mark < 0)
	      throw new IOException("no mark");
	    else {
	      file.seek(mark);
	    }
	}
	  
	public boolean markSupported()
	{
	    return true;
	}
}
