/*
 * Periodic job that asks the P1 API to perform new-file auto-commit, but only while the file
 * server is not busy.
 */
package com.brimevan.p1.transfer;

import com.drabedor.smb.server.disk.Log;
import com.drabedor.smb.server.disk.P1DiskDriver;

public class NewFileAutoCommit extends CommunityThread {

	private static int THREAD_SLEEP_TIME = 25000;
	
	/**
	 * Counts runs skipped while the file server was busy; it is logged once the server is free and
	 * then reset.
	 */
	private int fileServerBusyCount = 0;
	
    public NewFileAutoCommit(){ 
    	super(null, "NewFileAutoCommit"); 
        openP1API("newfileautocommitpbt.log");
    }
    
    /**
     * Returns 1000 when skipping, 500 when performNewFileAutoCommit reports true, and otherwise
     * THREAD_SLEEP_TIME.
     */
    @Override
	public int execute() throws P1APIException {
		
		// Wenn Fileserver beschaeftigt, nicht ausfuehren
		if (P1DiskDriver.isFileServerBusy()) {
			fileServerBusyCount ++;
			return 1000;
		}
		else {
			if (fileServerBusyCount > 0) {
				Log.info("NFAuCom", "Did not perform " + fileServerBusyCount + " times because fileserver was busy");
				fileServerBusyCount = 0;
			}
		}

		// Fileserver ist nicht beschaeftigt, Verarbeitung anstossen
		Log.info("NFAuCom", "Performing, fileserver is not busy");
		if (Main.debugOn) System.out.println("NewFileAutoCommit wird durchgefuehrt...");
    	if (p1API.performNewFileAutoCommit())
    		return 500;
		return THREAD_SLEEP_TIME;  
    }
    public void cleanUp(){
    }
}
