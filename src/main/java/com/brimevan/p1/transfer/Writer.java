package com.brimevan.p1.transfer;

import com.drabedor.smb.server.disk.Log;
import com.drabedor.smb.server.disk.P1DiskDriver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;

/**
 * Background thread that moves queued messages from the P1 API to the remote server through a
 * Handler, one batch per execute() call, and returns how long to pause before the next call.
 */
public class Writer extends CommunityThread
{
	private final static String LOG_SOURCE = "Writer";

	private Handler handler;
	private WriterState	writerState;
	private int runNumber;

	private boolean handlerOpen = false;

	/**
	 * Counts the times nothing was performed because the fileserver was busy
	 */
	private int fileServerBusyCount = 0;

	/**
	 * Opens the handler once and then stays a no-op until closeHandler() runs, so performTransfer
	 * can call it on every loop pass without reopening.
	 */
	public void openHandler() throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException, P1AccessDeniedException
	{
		if (!handlerOpen)
		{
			handler.open(this, false);
			handlerOpen = true;
		}
	}

	public void closeHandler()
	{
		// The flag is cleared before the null check, so the next openHandler() reopens even if
		// closing fails.
		handlerOpen = false;

		if (handler != null)
			handler.close(this, true);
	}

	public Writer(CommunityData communityData) throws URISyntaxException
	{
		super(communityData, "Writer_"+communityData.title);

		handler = communityData.createHandler();
		handler.setFileServerCache(communityData.fileservercache);
		if (handler instanceof FTP)
			((FTP)handler).name = "Writer_"+communityData.title;

		openP1API("Writer "+communityData.title+".log");

		// Random run number passed to createGlobalID when fetching normal messages.
		runNumber = (int)(Math.random() * 10000000.0);

		File f = new File("temp");
		// The state file lives under "temp", so the folder must exist before WriterState tries to
		// load or save there.
		f.mkdir();

		writerState = new WriterState(
			"temp"+File.separator+"writer_"+communityData.id+".state"
		);
	}

	/**
	 * Appends source to target rather than overwriting it. Callers must delete a stale target
	 * first. An IO error is thrown on, so a partial copy is never taken for a whole one.
	 */
	private void copyFile(String source, String target) throws P1UnhandledException
	{
		BufferedInputStream input = null;
		BufferedOutputStream output = null;
		byte buffer[] = new byte[20000];

		try
		{
			FileInputStream fileInput = new FileInputStream(source);
			input = new BufferedInputStream(fileInput);
			FileOutputStream fileOutput = new FileOutputStream(target, true);
			output = new BufferedOutputStream(fileOutput);

			int read;
			while((read = input.read(buffer)) != -1)
			{
				output.write(buffer, 0, read);
			}
		}
		catch(IOException e)
		{
			throw new P1UnhandledException(e);
		}
		finally
		{
			if(input != null)
			{
				try
				{
					input.close();
				}
				catch(IOException closeException)
				{
					closeException.printStackTrace();
				}
			}

			if(output != null)
			{
				try
				{
					output.close();
				}
				catch(IOException closeException)
				{
					// closing writes out what is still buffered: a failed copy as well
					throw new P1UnhandledException(closeException);
				}
			}
		}
	}

	/**
	 * Drains messages until the API has none left, the thread stops, or the fileserver is busy.
	 * Returns the pause in milliseconds: 1000 when busy, otherwise the community refresh period.
	 */
	private int performTransfer(boolean restoreMode) throws P1APIException, P1APINullException, P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException, P1NoSuchFileException, P1AccessDeniedException
	{
		int pauseTime = community.refreshPeriod;

		//Test if File Server is busy
		while(true)
		{
			// A busy fileserver ends the whole call. The counter records the skipped runs so they
			// are logged once, on the next run that proceeds.
			if(P1DiskDriver.isFileServerBusy())
			{
				//Perform nothing if the fileserver is busy
				pauseTime = 1000;
				fileServerBusyCount++;
				return pauseTime;
			}
			else
				if(fileServerBusyCount > 0)
				{
					Log.info(LOG_SOURCE, "Did not perform "+fileServerBusyCount+" times because fileserver was busy");
					fileServerBusyCount = 0;
				}

			Log.info(LOG_SOURCE, "Performing, fileserver is not busy");

			Thread.yield();

			P1API.Message message;

			try
			{
				if(restoreMode)
					message = p1API.getNextRestoreMessage(community.id);
				else
					message = p1API.getNextMessage(community.id,community.server.createGlobalID(runNumber));
			}
			catch(P1APINullException e)
			{
				// A null-message exception means the queue is empty, which is the normal way out
				// of the loop.
				break;
			}

			//Check if File was already compressed, crypted or splitted and do it if neccessary
			if((message.dataBlobPath != null) && (message.dbBlobPath != null))
			{
				String dbBlobPath = message.dbBlobPath;
				String dataBlobPath = message.dataBlobPath;
				// The prepared blob is built only when it does not exist yet. Work goes into a
				// ".tmp" file that is renamed at the end, so a half-built file never appears under
				// the final name.
				if(!new File(dataBlobPath).exists())
				{
					File testTmpFile = new File(dataBlobPath+".tmp");
					// Deleted first because copyFile appends, and leftovers from an interrupted
					// run would corrupt the blob.
					if(testTmpFile.exists())
						testTmpFile.delete();
					copyFile(dbBlobPath,dataBlobPath+".tmp");

					// A splitCount of -1 marks an unsplit message, which is compressed and
					// encrypted in place here. Split messages are prepared per part by
					// getNextBlobSplit.
					if(message.splitCount == -1)
						p1API.CompressAndCrypt(community.id,dataBlobPath+".tmp",message.shouldCompress);

					testTmpFile = new File(dataBlobPath+".tmp");
					testTmpFile.renameTo(new File(dataBlobPath));
				}
			}

			if(isRunning())
			{
				openHandler();
				// The cache is reassigned on every pass because community.fileservercache may have
				// changed since construction.
				handler.setFileServerCache(community.fileservercache);

				if(handler.isDirAvaiable())
				{

					if(message.splitCount == -1)
					{
						community.server.addMessage(
								handler,
								message.globalId,
								message.headerBlob,
								message.dataBlobPath,
								writerState,
								message.localversionId,
								message.splitCount,
								message.splitCount,
								message.fileSize
						);

						// Progress state 4 reports completion and flushes the pipe. Clearing the
						// file and saving deletes the state file.
						writerState.pipeProgress(4,message.localversionId);
						writerState.setFile(null, null);
						writerState.save();
					}
					else
					{
						int startSplit = 1;

						//if actual UploadSplitCount is already started, restart upload with this splitcount which was already started
						//if writerState.p1versionid is != add.messageID it is an update and upload should be restarted

						int actualUploadSplitCount = writerState.getCurrentSplit();
						// An upload resumes at its saved split only when the saved version ID
						// matches this message. A different version counts as an update and
						// restarts at split 1.
						if (actualUploadSplitCount>0 && writerState.getLocalVersionID() == message.localversionId)
							startSplit = actualUploadSplitCount;

						boolean noMoreFilesLeft = false;
						if(startSplit<1)
							startSplit = 1;
						int splitCounter;
						for(splitCounter = startSplit; splitCounter <= message.splitCount; splitCounter++)
						{
							String currentSplitFileName;
							try
							{
								currentSplitFileName = p1API.getNextBlobSplit(community.id,message.dataBlobPath,splitCounter,message.shouldCompress);
							}
							catch(P1APINullException p1ape)
							{
								noMoreFilesLeft = true;
								break;
							}

							//Test if File Server is busy
							if(P1DiskDriver.isFileServerBusy())
							{
								//Perform nothing if the fileserver is busy
								pauseTime = 1000;
								fileServerBusyCount++;
								noMoreFilesLeft = true;
								break;
							}
							else
								if(fileServerBusyCount>0)
								{
									Log.info(LOG_SOURCE, "Did not perform "+fileServerBusyCount+" times because fileserver was busy");
									fileServerBusyCount = 0;
								}

							Log.info(LOG_SOURCE, "Performing, fileserver is not busy");

							// A stop request between splits leaves the message unsent so it can
							// resume later.
							if(!isRunning())
							{
								noMoreFilesLeft = true;
								break;
							}

							community.server.addMessage(
									handler,
									message.globalId,
									message.headerBlob,
									currentSplitFileName,
									writerState,
									message.localversionId,
									splitCounter,
									message.splitCount,
									message.fileSize
							);
						}

						if(noMoreFilesLeft)
							return pauseTime;

						// The loop exits with splitCounter one past splitCount once every split is sent.
						if(splitCounter > message.splitCount)
						{
							writerState.pipeProgress(4,message.localversionId);
							writerState.setFile(null, null);
							writerState.save();
						}
					}

					//update storage info for storage center accounts
					if(this.handler instanceof DAV &&
						(   this.community.uri.toLowerCase().indexOf("storage.freenet.de") != -1 ||
							this.community.uri.toLowerCase().indexOf("mediacenter.gmx.net") != -1
						)
					  )
					{
						community.setServerStorageInfo(p1API,
								((DAV)handler).getVolumeMax(),
								((DAV)handler).getVolumeUsed(),
								((DAV)handler).getTransferMax(),
								((DAV)handler).getTransferUsed());
					}
	
					// Reached only when no split pass was cut short, so interrupted messages stay
					// queued.
					p1API.markAsSent(message);
				}
				else //if dir not available
				{
					// A missing remote folder sets the space status and stops this run without
					// marking the message sent.
					p1API.setSpaceStatus(community.id, SPACE_STATUS_FOLDER_MISSING);
					return pauseTime;
				}
			}
			else //if (isRunning())
			{
				break;
			}

		}//while(true)

		return pauseTime;
	}

	/**
	 * Runs one cycle: pending community deletion, then transfer in the mode the API reports (1
	 * none, 2 restore, otherwise normal). Maps each failure type to a pause time. The handler is
	 * always closed in finally.
	 */
	public int execute()
	{
		int pauseTime = community.refreshPeriod;

		try
		{

			if(Main.profile)
				p1API.startProfiling();

			if((community.deleteOnServer == 4) || (community.deleteOnServer == 2))
			{
				openHandler();
				community.deleteCommunity(handler, p1API);
			}

			switch(community.getMode(p1API))
			{
				case CommunityData.RECOVERY_MODE:
					break;
				case CommunityData.RESTORE_MODE:
					pauseTime = performTransfer(true);
					break;
				default:
					pauseTime = performTransfer(false);
					break;
			}

			if(Main.profile)
				p1API.stopProfiling("profile_Writer_"+community.id);

		}
		catch(P1APIException p1ape)
		{
			printSpace("Writer P1APIException caught:");
			p1ape.printStackTrace();
		}
		
		catch(P1UnhandledException p1ue)
		{
			// try to set space status when remote folder is missing
			if( ! handler.isDirAvaiable() )
			{
				try
				{
					p1API.setSpaceStatus(community.id, SPACE_STATUS_FOLDER_MISSING);
				}
				catch(Exception ex) {}
			}

			Exception unhandledException = p1ue.getUnhandledException();
			if(unhandledException != null)
			{
				printSpace("Writer P1UnhandledException (2*):");
				unhandledException.printStackTrace();
			}
			else
				printSpace("Writer P1UnhandledException (1*):");

			p1ue.printStackTrace();
		}
		
		catch(P1SpaceRestoredException p1sre)
		{
			printSpace("Writer P1SpaceRestoredException caught:");
			p1sre.printStackTrace();
		}
		
		catch(P1ConnectionFailedException p1e)
		{
			/* Socket timeouts, failed integrity and pool lock errors
			 wait the timeout sleep, other failures the community pause time */
			if(p1e.isSocketTimeout() || p1e.isFailedIntegrity() || p1e.isPoolLockError())
				pauseTime = community.timeoutSleep;
			else
				pauseTime = community.getPauseTime() * 1000;
			
			if(Main.logConnectionFailed)
			{
				Exception ex = p1e.getReasonException();
				if(ex != null)
				{
					printSpace("Writer P1ConnectionFailedException (2*):");
					ex.printStackTrace();
				}
				else
					printSpace("Writer P1ConnectionFailedException (1*):");
				
				p1e.printStackTrace();
			}
		}
		
		catch(P1MovedException p1me)
		{
			String host = p1me.getHost();
			try
			{
				// On a moved response the host is redirected and the default pause is kept, so the
				// next cycle uses the new host.
				handler.setHost(host);
			}
			catch(URISyntaxException e)
			{
				printSpace("Writer URISyntaxException caught:");
				e.printStackTrace();
			}
		}
		
		catch(P1SpaceDisabledException p1e)
		{
			int status = p1e.getP1Status();
			community.displayErrorMessages(p1API,status);

			// wait the maximum read pause if none of the lower 12 status bits is set
			if (status != 0 && (status & 0xfff) == 0)
				pauseTime = community.MAX_READ_PAUSE * 1000;
			else
				pauseTime = community.errorSleepTime;

			// Status bit 4 marks pending deletion. Deletion finishes here only when deleteOnServer
			// is 2 or 4. Otherwise the community is taken offline.
			if ((status & 4) != 0)
			{
				if (community.deleteOnServer == 4 || community.deleteOnServer == 2)
				{
					// community was set to pending delete and it's deletion should
					// be finished immediately
					try
					{
						community.completeDeleteCommunity(p1API);
					}
					catch(Exception e)
					{
						printSpace("Writer Exception caught 1:");
						e.printStackTrace();
					}
				}
				else
				{
					// community was set to pending delete but it's deletion
					// must be finished manually. Disable the community
					community.setOnline(p1API, false);
				}
			}
			else
			{
				community.setOnline(p1API, false);
			}
		}
		
		catch(P1AccessDeniedException p1e)
		{
			int status = p1e.getP1Status();
			community.displayErrorMessages(p1API,status);
			community.setOnline(p1API, false);
			
			// wait the maximum read pause if none of the lower 12 status bits is set
			if (status != 0 && (status & 0xfff) == 0)
			{
				pauseTime = community.MAX_READ_PAUSE * 1000;
			}
			else
			{
				pauseTime = community.errorSleepTime;
			}
			
		}
		catch(Exception e)
		{
			printSpace("Writer Exception caught 2:");
			e.printStackTrace();
		}
		finally
		{
			closeHandler();
		}

		return pauseTime;
	}

	public void cleanUp()
	{
		closeHandler();
	}

	@Override
	public void stop()
	{
		super.stop();

		// Interrupts the handler so that a blocking transfer returns promptly after stop.
		handler.interrupt();
	}

} // class
