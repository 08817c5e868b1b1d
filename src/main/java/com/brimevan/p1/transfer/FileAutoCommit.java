package com.brimevan.p1.transfer;

import com.drabedor.smb.server.disk.Log;
import com.drabedor.smb.server.disk.P1DiskDriver;

/**
 * Thread which periodically performs the file auto commit of the P1 API.
 */
public class FileAutoCommit extends CommunityThread {
	private String logSource = "FileAutoCommit";
	private int THREAD_SLEEP_TIME = 25000;

	public FileAutoCommit() {

		super(null, "FileAutoCommit");
		openP1API("fileautocommitpbt.log");
	}

    private int fileServerBusyCount = 0;

	/**
	 * The main method, which is executed every
	 * <CODE>THREAD_SLEEP_TIME</CODE> milliseconds
	 */
	public int execute() {
        if (Main.debugOn)
            THREAD_SLEEP_TIME = 4000;
        if (P1DiskDriver.isFileServerBusy()) {
            fileServerBusyCount++;
            return 1000;
        }
        if (fileServerBusyCount > 0) {
            Log.info("FAuComm","Did not perform "+fileServerBusyCount +" times because fileserver was busy");
            fileServerBusyCount = 0;
        }
        Log.info("FAuComm","Performing, fileserver is not busy");
		if (Main.debugOn) {
			System.out.println("FileAutoCommit wird durchgefuehrt...");
		}
		try {
			if (p1API.performFileAutoCommit()) {
				return 500;
			}
		} catch (Exception e) {
			Log.error(logSource, "performFileAutoCommit fails: " + e.getMessage());
			e.printStackTrace();
		}
		return THREAD_SLEEP_TIME;
	}

	/**
	 * Clean up method. Logs the termination of the thread.
	 */
	public void cleanUp() {
		Log.trace(logSource, "terminate");
	}
}
