package com.brimevan.p1.transfer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * The StreamCatcher class can catch an InputStream and write
 * the text to a PrintStream (stdout or stderr by default)
 * until the InputStream is closed.
 */
public class StreamCatcher extends Thread
{
	/**
	 * BufferedReader for the output stream
	 */
	private BufferedReader out = null;

	/**
	 * BufferedReader for the error stream 
	 */
	private BufferedReader err = null;

	
	/**
	 * The PrintStream for the output text. 
	 */
	private PrintStream captureStream;

	/**
	 * If true, the output is written to the capture stream, otherwise it is ignored. 
	 */
	private boolean capture;

	/**
	 * Set the output stream to read from (stdout)
	 */
	public void setOutputStream(InputStream outputStream, boolean capture)
	{
		// This is a shorthand for capturing to System.out.
		setOutputStream( outputStream, capture, System.out );
	}

	public void setOutputStream(
		InputStream outputStream,
		boolean capture,
		OutputStream customStream
	)
	{
		// The fields capture and captureStream are shared with setErrorStream, so whichever setter
		// is called last decides both streams' target and capture flag.
		this.capture = capture;
		out = new BufferedReader(new InputStreamReader(outputStream));
		captureStream = new PrintStream(customStream);
	}
	
	/**
	 * Set the error stream to read from (stderr)
	 */
	public void setErrorStream(InputStream errorStream, boolean capture)
	{
		setErrorStream( errorStream, capture, System.err );
	}

	public void setErrorStream(
		InputStream errorStream,
		boolean capture,
		OutputStream customStream
	)
	{
		this.capture = capture;
		err = new BufferedReader(new InputStreamReader(errorStream));
		captureStream = new PrintStream(customStream);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		// s is the last line of out and e that of err; each is null once its stream has ended
		// or when that reader is not set.
		String s = (out != null ? "" : null);
		String e = (err != null ? "" : null);
		
		do {
			Thread.yield();
			try {
				// When both readers are set, they are read in turn, each line printed before the
				// next is read, until both streams have ended.
				if (s != null)
					s = out.readLine();
				if (s != null && capture)
					captureStream.println(s);
				if (e != null)
					e = err.readLine();
			} catch (Exception ex) {
				/* the stream can no longer be read, stop */
				s = null;
				e = null;
			}
			// With capture false the stream is still drained until end of stream, so the producing
			// process does not block on a full pipe.
			if (e != null && capture) {
				captureStream.println(e);
			}
		} while (s != null || e != null);
	}

}
