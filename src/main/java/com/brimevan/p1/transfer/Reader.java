package com.brimevan.p1.transfer;

import com.drabedor.smb.server.disk.Log;
import com.drabedor.smb.server.disk.P1DiskDriver;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URISyntaxException;

/**
 * This class performs the operation of reading a remote server to obtain new messages from one journal.
 */
public class Reader extends CommunityThread
{
	/**
	 * The Handler for this reader
	 */
	protected Handler handler = null;
	
	/**
	 * Time to wait if the file server is busy.
	 * By default, we wait 1 second.
	 */
	public int busySleepTime = 1000;
	
	/**
	 * If we want to perform a recovery, this is true.
	 */
	private boolean startRecovery = false;
	
	/**
	 * The constructor.
	 * 
	 * @param community		the communitycontext object
	 */
	public Reader(CommunityData community) throws URISyntaxException
	{
		// Both the thread name and the handler name take the community title, so log lines from
		// one community can be matched across the two.
		super(community, "Reader_" + community.title);
		handler = community.createHandler();
		handler.setFileServerCache(community.fileservercache);
		
		if (handler instanceof FTP) {
			((FTP)handler).name = "Reader_" + community.title;
		}
		// Temporary header files from createTempFile go into this relative directory. The result
		// of mkdir is ignored, so an existing directory is fine.
		new File("transtmp").mkdir();
		openP1API("Reader " + community.title + ".log");
	}
	
	private int fileServerBusyCount = 0;
	
	/**
	 * Marks the messages up to the recovery position as recovered.
	 * 
	 * @return		the time to wait before calling this method again.
	 */
	private int performRecovery()
		throws
			P1APIException,
			P1NoSuchFileException,
			P1NoDataException,
			P1UnhandledException,
			P1SpaceRestoredException,
			P1ConnectionFailedException,
			P1MovedException,
			P1SpaceDisabledException,
			P1FileExistsException
	{
		// If the loop ends because the data runs out or the thread stops, the caller waits the
		// normal refresh period. Only a busy file server shortens the wait to busySleepTime.
		int sleepTime = community.refreshPeriod;
		
		// The recovery position is fetched again on every pass. The loop ends once the server
		// position reaches it, or on a stop request, a busy file server or a null message.
		while (community.server.isCurrentPositionBefore(community.getRecoveryPosition()))
		{
			Thread.yield();
			if (!isRunning())
				break;

			/* Do not perform if the fileserver for this data is busy */
			if (P1DiskDriver.isFileServerBusy())
			{
				fileServerBusyCount++;
				sleepTime = busySleepTime;
				break;
			}
			else if (fileServerBusyCount > 0)
			{
				Log.info("Reader", "Did not perform " + fileServerBusyCount + " times because fileserver was busy");
				fileServerBusyCount = 0;
			}
			Log.info("Reader", "Performing, fileserver is not busy");
			
			handler.setFileServerCache(community.fileservercache);
			P1Message message = community.server.getMessage(handler);
			community.setOnline(p1API, true);
			
			if (message == null)
				break; // no more data
			
			// A message that asks for missing messages to be repeated is skipped here without
			// being marked as recovered.
			if (message.shouldRepeatMissingMessages())
			{
				continue;
			}
			p1API.markAsRecovered(community.id, message.getGlobalID(), message.getNextPosition());
		}
		
		
		return sleepTime;
	}
	
	/**
	 * Reads the history file from the server and finds the last recovery position.
	 */
	private void readHistoryFile()
		throws
			P1APIException,
			P1NoSuchFileException,
			P1NoDataException,
			P1UnhandledException,
			P1SpaceRestoredException,
			P1ConnectionFailedException,
			P1MovedException,
			P1SpaceDisabledException
	{
		int maxRestoreGND = 0;
		int maxRestoreGPO = 0;
		int maxRestoreID = 0;
		
		/* read the history file */
		try
		{
			StringBuffer historyData = community.server.readHistoryFile(handler);
			if (historyData == null)
				throw new P1NoDataException("History file contains no data??!");
			
			BufferedReader reader = new BufferedReader(new StringReader(historyData.toString()));
			String line = reader.readLine();
			while (line != null)
			{
				/* search for a restore entry in the history file */
				String[] fields = line.split("\\s", 6);
				// Only lines with a "RESTORE" keyword in the second field and the three numbers
				// are looked at; an empty line or one with fewer fields is skipped.
				if (fields.length > 3 && fields[1].equals("RESTORE"))
				{
					try
					{
						// All three numbers are parsed before any is stored. A bad number
						// therefore leaves the previous restore entry whole rather than half
						// updated.
						int newID = Integer.parseInt(fields[0]);
						int newGND = Integer.parseInt(fields[2]);
						int newGPO = Integer.parseInt(fields[3]);
						
						/* if there was a previous restore, take this number instead */
						maxRestoreID = newID;
						// Entries are read in file order, so the last valid RESTORE line wins, not
						// the one with the largest numbers.
						maxRestoreGND = newGND;
						maxRestoreGPO = newGPO;
					}
					catch (java.lang.NumberFormatException nfe)
					{
						/* Ignore parsing errors but take the best available result */
					}
				}
				
				line = reader.readLine();
			}
		}
		catch (IOException e)
		{
			throw new P1UnhandledException(e);
		}

		/*
		 * Inform the Journal Server that a recovery shall be performed and give new position of server.
		 */
		String lastPos = P1TransactionLog.getPosition(maxRestoreGND, maxRestoreGPO);
		// The restore position is never moved past the server's current position: the earlier of
		// the two is reported, so messages not read yet are read as new ones, not marked recovered.
		if (community.server.isCurrentPositionBefore(lastPos))
			lastPos = community.server.getCurrentPosition();
		String initPos = community.server.getInitialPosition();
		community.setRestoreRequired(p1API, community.id, maxRestoreID, lastPos, initPos);
		
	}
	
	/**
	 * If data is available, this method is called to perform the P1 API methods on new messages.
	 * 
	 * @return		the time to wait before calling this method again.
	 */
	private int performTransfer()
		throws
			IOException,
			P1APIException,
			P1NoSuchFileException,
			P1NoDataException,
			P1UnhandledException,
			P1SpaceRestoredException,
			P1ConnectionFailedException,
			P1MovedException,
			P1SpaceDisabledException,
			P1FileExistsException
	{
		// getPauseTime is in seconds, so a pause of 5 gives 5000 ms.
		int sleepTime = community.getPauseTime() * 1000;

		File tempFile = null;
		
		try {
			while (true) {
				// When NewSpaceSync is set, the busy check is skipped, so a new space syncs even
				// while the file server is busy.
				if (!community.NewSpaceSync) {
					/* Do not perform if the fileserver for this data is busy */
					if (P1DiskDriver.isFileServerBusy()) {
						sleepTime = busySleepTime;
						fileServerBusyCount++;
						break;
					} else if (fileServerBusyCount > 0) {
						Log.info("Reader", "Did not perform " + fileServerBusyCount
							+ " times because fileserver was busy");
						fileServerBusyCount = 0;
					}
					Log.info("Reader", "Performing, fileserver is not busy");
				}
				
				Thread.yield();
				
				if (!isRunning())
					break;
				
				handler.setFileServerCache(community.fileservercache);
				
				/*
				 * check if the journal is still available
				 */
				if (!handler.isDirAvaiable()) {
					/*
					 * Notify the journal space that the server folder is missing
					 */
					p1API.setSpaceStatus(community.id, SPACE_STATUS_FOLDER_MISSING);
					break;
				}

				P1Message message = community.server.getMessage(handler);
				community.setOnline(p1API, true);
				
				if (handler instanceof DAV) {	
				    /*
				     * Workaround for GMX and freenet:
				     * update storage info
					*/
					if (community.uri.toLowerCase().indexOf("storage.freenet.de") != -1 || community.uri.toLowerCase().indexOf("mediacenter.gmx.net") != -1) {
						community.setServerStorageInfo(p1API, ((DAV)handler).getVolumeMax(), ((DAV)handler).getVolumeUsed(), ((DAV)handler).getTransferMax(), ((DAV)handler).getTransferUsed());
					}
				}
				if (message == null)
				{
					community.noDataAvailable(p1API);
					break; // no more data
				}
				community.dataNowAvailable(p1API);
				// readerBusy stays true until the finally block clears it, on every exit path
				// including exceptions.
				community.readerBusy = true;
				if (community.NewSpaceSync) {
					// When NewSpaceSync is set and a message was received, the method asks to be
					// called again at once.
					sleepTime = 0;
				}
				if (message.shouldRepeatMissingMessages()) {
					p1API.setStatusOfMessageToNew(community.id);
				} else {
					// A null header ends the loop without processing or advancing. The same
					// message will be fetched again on the next call.
					tempFile = createTempFile(message.getHeader());
					if (tempFile == null) {
						break; /* nothing has happened */
					}
					p1API.processServerMessage(community.id, tempFile.getAbsolutePath(), message.getGlobalID(), message.getNextPosition(), message.hasData());
					/*
					 * Always remove the temporary file once it has been processed.
					 */
					FileDeleter.scheduleFileForDeletion(tempFile);
					tempFile = null;
				}
			}
		} finally {
			// This covers a temp file left over when processServerMessage throws. After a normal
			// pass tempFile is already null here.
			FileDeleter.scheduleFileForDeletion(tempFile);
			tempFile = null;
			community.readerBusy = false;
		}
		
		return sleepTime;
	}
	
	private File createTempFile(byte[] source)
		throws
			IOException, P1UnhandledException
	{
		if (source == null)
			return null;

		File tempFile = File.createTempFile("hdr", null, new File("transtmp"));
		handler.copyInputStreamToFile(new ByteArrayInputStream(source), tempFile, false, null);
		return tempFile;
	}
	
	/**
	 * This method is called by the thread to make it run.
	 * @return 		sleep time
	 */
	public int execute() {
		int sleepTime = community.refreshPeriod;

		try {
			if (Main.profile)
				p1API.startProfiling();
			handler.open(this, true);
			// The position is reset from the API's last global position on every call, so state
			// held in the server object does not carry over between runs.
			community.server.setCurrentPosition(community.getRecoveryNumber(), p1API
				.getLastGlobalPosition(community.id));
			/* perform a recovery if necessary */
			if (startRecovery) {
				readHistoryFile();
				startRecovery = false;
				// A read interval of 0 after a restore request makes the next read happen without
				// the usual wait.
				community.setReadInterval(p1API, 0);
			}
			/* start the performance; mode 1 is recovery */
			if (community.getMode(p1API) == CommunityData.RECOVERY_MODE) {
				sleepTime = performRecovery();
			} else {
				sleepTime = performTransfer();
			}
			if (Main.profile)
				p1API.stopProfiling(
					"profile_Reader_"
						+ community.id
				);
		} catch (P1APIException e) {
			printSpace("Reader P1APIException caught:");
			e.printStackTrace();
		} catch (P1NoSuchFileException e) {
			if (!handler.isDirAvaiable()) {
				try {
					p1API.setSpaceStatus(community.id, SPACE_STATUS_FOLDER_MISSING);
				} catch (Exception e2) {
					/* ignore errors here */
				}
			}
			printSpace("Reader P1APIException caught:");
			e.printStackTrace();
		} catch (P1NoDataException e) {
			printSpace("Reader P1APIException caught:");
			e.printStackTrace();
		} catch (P1UnhandledException e) {
			Exception e2 = e.getUnhandledException();
			if (e2 != null)
			{
				printSpace("Reader Unhandled exception (2*):");
				e2.printStackTrace();
			}
			else
			{
				printSpace("Reader Unhandled exception (1*):");
			}
			e.printStackTrace();
		} catch (P1SpaceRestoredException rse) {
			// The history file is read on the next execute call, not now. The sleep time stays at
			// refreshPeriod.
			startRecovery = true;
		} catch (P1ConnectionFailedException cfe) {
			// Timeouts, integrity failures and pool lock errors keep the online state and use
			// timeoutSleep. Any other failure marks the community offline.
			if (cfe.isSocketTimeout() || cfe.isFailedIntegrity() || cfe.isPoolLockError()) {
				sleepTime = community.timeoutSleep;
			} else {
				/*
				 * If network is down (set online in community), use interval
				 * time instead of adaptive time wait from the time before.
				 */
				community.setOnline(p1API, false);
				community.noDataAvailable(p1API);
				sleepTime = community.getPauseTime() * 1000;
			}
			if (Main.logConnectionFailed) {
				Exception e2 = cfe.getReasonException();
				if (e2 != null)
				{
					printSpace("Writer P1ConnectionFailedException (2*):");
					e2.printStackTrace();
				}
				else
				{
					printSpace("Writer P1ConnectionFailedException (1*):");
				}
				cfe.printStackTrace();
			}
		} catch (P1MovedException pme) {
			String movedTo = pme.getHost();
			try {
				handler.setHost(movedTo);
			} catch (URISyntaxException ue) {
				printSpace("Reader URISyntaxException caught:");
				ue.printStackTrace();
			}
		} catch (P1SpaceDisabledException spe) {
			int status = spe.getP1Status();
			community.displayErrorMessages(p1API, status);
			community.setOnline(p1API, false);
			// A nonzero status with its low 12 bits clear waits the maximum read pause in seconds
			// times 1000. Every other status waits errorSleepTime.
			if(status != 0 && (status & 0xfff) == 0)
			    sleepTime = community.MAX_READ_PAUSE * 1000;
			else
			    sleepTime = community.errorSleepTime;
		} catch (P1AccessDeniedException spe) {
			int status = spe.getP1Status();
			community.displayErrorMessages(p1API, status);
			community.setOnline(p1API, false);
			if(status != 0 && (status & 0xfff) == 0)
			    sleepTime = community.MAX_READ_PAUSE * 1000;
			else
			    sleepTime = community.errorSleepTime;
		} catch (IOException e) {
			printSpace("Reader IOException caught:");
			e.printStackTrace();
		} catch (Exception e) {
			printSpace("Reader Exception caught:");
			e.printStackTrace();
		} finally {
			// The handler is closed after every run, whatever the outcome. The next execute call
			// opens it again.
			handler.close(this, true);
		}
		// This runs only when no Error escaped the try block, since all exceptions are caught
		// above.
		if (community.readMessagesNow)
			community.readMessagesNowComplete(p1API);

		return sleepTime;
	}

	/** {@inheritDoc} */
	public void cleanUp() {
		if (community != null && p1API != null)
			community.readMessagesNowComplete(p1API);	
		
		/* try to close the handler again (although we probably succeeded) */
		if (handler != null) {
			handler.close(this, false);
		}
	}
	/**
	 * Sends a stop request to the thread.
	 *
	 */
	public void stop() {
		super.stop();
			
		// The handler is interrupted after the thread is flagged to stop, so a blocking transfer
		// wakes up and the loop sees isRunning false.
		handler.interrupt();
	}
}
