package com.brimevan.p1.transfer;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Sends text messages to another process over a Windows named pipe.
 */
public class NamedPipeWriter {

	private static String pipeName = "\\\\.\\pipe\\tdMsgPipe";
	private static String nonExistingPipeName = "\\\\.\\pipe\\tdMsgPipeNonExisting";
	private static Object writeLock = new Object();
	private static String msg = null;
	private static final boolean gatherStatistics = false;

	/**
	 * Gets the platform's file-not-found text by opening a pipe that does not exist, with the pipe
	 * name masked; the result is cached in msg.
	 */
	private static String getFileNotFoundMessageForNonExistingPipe() {
		FileOutputStream writerOut = null;
		try {
			writerOut = new FileOutputStream( nonExistingPipeName, true );
		} catch (IOException e) {
			// looking for: FileNotFoundException: \\.\pipe\tdMsgPipeNonExisting (Das System kann den angegebenen Pfad nicht finden)
			return e.getMessage().replaceAll(nonExistingPipeName.replaceAll("\\\\", "\\\\\\\\"), "FilenameRemoved");
		}
		finally {
			if (writerOut != null) {
				try {
					writerOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return "";
	}
	static int writeBytesCount = 0;
	static long lastWriteToPipe = 0;

	/**
	 * Writes the given message into the named pipe when the pipe is
	 * opened for reading by another program.
	 * @param message the message to write in the pipe
	 * @param retryForever whether opening the pipe is retried (up to 50 times) instead of giving up at once
	 * @return false when the write was skipped or failed or the pipe could not be opened without retrying; true otherwise
	 */
	public static boolean write(String message, boolean retryForever) {
		// Without retries, a call is skipped within a second of lastWriteToPipe; nothing
		// sets that field, so it stays 0.
		if (!retryForever){
			if((System.currentTimeMillis()-lastWriteToPipe)<1000){
				return false;
			}
		}
		// Serializes writers so that messages from different threads are not interleaved in the
		// pipe.
		synchronized (writeLock ) {
			if (msg == null){
				msg = getFileNotFoundMessageForNonExistingPipe();
			}
			Exception ex = null;
			// open pipe
			int retries = 50;
			final int WAIT = 20;
			FileOutputStream writerOut = null;
			while (retries > 0){
				try{
					writerOut = new FileOutputStream( pipeName, true );
				}
				catch (FileNotFoundException e ){
					// Up to 50 tries at 20 ms each, about one second; an interrupted sleep does
					// not use up a try.
					if (retryForever){
						try {
							System.out.println("Named Pipe access failed, retrying after " + WAIT + "ms..."+message);
							Thread.sleep(WAIT);
							retries--;
							continue;
						} catch (InterruptedException e1) {
							e1.printStackTrace();
							continue;
						}
					}
					return false;
				}
				break;
			}
			try{
				if (writerOut !=null){
					Writer w = new BufferedWriter( new OutputStreamWriter( writerOut ) );
					w.write(message);
					w.flush();
					w.close();
					w = null;
				}
				
			}
			catch (Exception e ){
				e.printStackTrace();
				try {
					writerOut.close();
				} catch (IOException e2) {
				}
				return false;
			}
			// Also returns true after all retries fail.
			return true;
		}
	}
}
