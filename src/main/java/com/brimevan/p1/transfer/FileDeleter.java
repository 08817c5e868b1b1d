package com.brimevan.p1.transfer;

import com.drabedor.smb.server.disk.Log;

import java.io.File;
import java.util.Vector;

public class FileDeleter extends CommunityThread {

	private static Vector fifo = new Vector(100);
	private static int SLEEPTIME_BETWEEN_DELETE = 1000;
	private static int WORKING_PERIOD = 20000;
	private String logSource = "FileDeleter"; 

	public FileDeleter() {
		super(null, "FileDeleter");
		if (Main.debugOn) {
			SLEEPTIME_BETWEEN_DELETE = 1000;
			WORKING_PERIOD = 1000;
		}
	}

	/**
	 * Schedule the <i>file</i> for deletion. This file will be deleted in the next
	 * working period.
	 * @param file
	 */
	public static void scheduleFileForDeletion(File file) {
		if (file == null)
			return;
		synchronized (fifo) {
			fifo.add(file);
		}
	}

	/**
	 * Deletes all scheduled files and returns the time until the next run; a file that can't be
	 * deleted ends the run and stays scheduled.
	 */
	public int execute() {
		File delete = null;

		do {
			synchronized (fifo) {
				if (fifo.size() > 0) {
					delete = (File) fifo.firstElement();
					fifo.removeElementAt(0);
				} else {
					delete = null;
				}
			}

			try {
				if ((delete != null) && (delete.exists())) {
					// retried within this working period, or until the thread is stopped
					long end = System.currentTimeMillis() + WORKING_PERIOD;
					while (!delete.delete() && delete.exists() && isRunning() && System.currentTimeMillis() < end) {
						Thread.sleep(SLEEPTIME_BETWEEN_DELETE);
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// a file still there is deleted in the next working period
			if ((delete != null) && (delete.exists())) {
				scheduleFileForDeletion(delete);
				return WORKING_PERIOD;
			}
		} while (delete != null);
		return WORKING_PERIOD;
	}

	/**
	 * Clean up method. Logs the termination of the thread.
	 */
	public void cleanUp() {
		Log.trace(logSource, "terminate");
	}
}
