package com.brimevan.p1.transfer;

import com.drabedor.smb.server.disk.Log;
import com.drabedor.smb.server.disk.P1DiskDriver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.sql.ResultSet;
import java.sql.SQLException;

public class BackgroundLoader extends CommunityThread {

	/** handler used for the transfers of this community */
	protected Handler handler;
	/** execute every 10 seconds */
	public int loaderRefreshPeriod = 10000;
	/** if we noticed that fileserver was busy we will retry already after 1 second */
	public int busyWaitTime = 1000;
	
	private String lastGlobalId = "";
	private int countdownloadtry = 0;
	
	private int pipeCalls = 0;
	
	private int fileServerBusyCount = 0;
	
	public BackgroundLoader(CommunityData cData) throws URISyntaxException {
		super(cData, "Loader_" + cData.title);
		this.handler = cData.createHandler();
		this.handler.setFileServerCache(cData.fileservercache);
		
		if (this.handler instanceof FTP) {
			FTP ftp = (FTP) this.handler;
			ftp.name = "Writer_" + cData.title;
		}
		
		// create logfile
		openP1API("loader_" + cData.title + ".log");
	}

	/**
	 * Check if a conflicting process is currently active.
	 *
	 * @return boolean
	 */
	private boolean conflictingProcessBusy() {
		return community.readerBusy;
	}
	
	private void appendToFile(String srcPath, String sCompleteFilePath) throws IOException
	{
		/**
		 * Append the content of a src file to a target file using the
		 * java.io class.
		 */
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		
		try {
			bis = new BufferedInputStream(new FileInputStream(srcPath));
			bos = new BufferedOutputStream(new FileOutputStream(sCompleteFilePath, true));
			
			byte[] bcopy = new byte[20000];
			int read = 0;
			
			while ((read = bis.read(bcopy)) != -1) {
				bos.write(bcopy, 0, read);
			}
			
		} catch (IOException e) {
			throw e;
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					// closing writes out what is still buffered: a failed append as well
					throw e;
				}
			}
		}
		
	}
	
	public void pipeProgress(int optype, int versionid) {
		/**
		 * We throttle the calls for pipe messages of type 1 and 3,
		 * only every fifth of them is sent.
		 * 
		 * Status(2) does not need to be throttled
		 * 
		 */
		if (optype == 1 || optype == 3) {
			// Only every fifth progress message of types 1 and 3 gets through; the first four are
			// dropped and the counter is reset after sending.
			pipeCalls++;
			if (pipeCalls < 5) {
				return;
			} else {
				pipeCalls = 0;
			}
		}
		
		boolean close = false;
		// Types 2 and 4 ask the pipe writer to close after this message.
		if (optype == 2 || optype == 4) {
			close = true;
		}
		
		try {
			
			// The message format is "op,versionid,,"; for example, op 2 for version 17 gives
			// "2,17,,".
			byte[] send = new StringBuffer()
	 		.append(optype) // op
	 		.append(",") // sep
	 		.append(versionid)
	 		.append(",,") // sep
	 		.toString().getBytes("US-ASCII");
			
			NamedPipeWriter.write(new String(send), close);
			this.handler.resetState();
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Thread method invoked back to back.
	 * Methods performs all download jobs maximum until all blob versions 
	 * have been downloaded that are referenced in the local database table.
	 * 
	 * @return ms that the thread should wait until invoked again
	 * @throws IOException 
	 * @throws SQLException 
	 */
	private int performTransfer() throws IOException, P1APIException, P1NoSuchFileException, P1NoDataException, P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException, SQLException, P1AccessDeniedException {
		/**
		 * if a conflicting process is running wait twice the busy wait time
		 * before performTransfer is called again.
		 */
		int splitIndex = -1;
		// Both the split index and the offset live outside the loop, so a split version is
		// processed part by part over several passes of the same row.
		int splitSizeLoop = 0;
		long fileOffset = -1;
		
		if (conflictingProcessBusy()) {
			// A busy reader gets twice the normal busy wait, which is 2000 ms by default.
			return busyWaitTime*2;
		}
		
		if (P1DiskDriver.isFileServerBusy()) {
			// These skipped runs are only counted, and they are logged once when the file server
			// is free again.
			fileServerBusyCount++;
			return busyWaitTime;
		} else if (fileServerBusyCount > 0) {
			
			Log.info("BgLoader", "Did not perform " + fileServerBusyCount + " times because fileserver was busy");
			fileServerBusyCount = 0;
			
		}
		
		Log.info("BgLoader", "Performing, fileserver is not busy");
		/**
		 * Retrieve all local versions with p1-blob links for which the local blob yet does not exist.
		 */
		ResultSet blobLinks = this.p1API.getNextVersionsNeedingBLOBs(this.community.id);
		if (blobLinks == null) {
			return this.community.getPauseTime() * 1000;
		}
		
		/** 
		 * init resultset and prepare the handler to open connections
		 */
		try {
			
			// An empty result set returns the community pause before any handler connection is
			// opened.
			if (blobLinks.next() == false) {
				return this.community.getPauseTime() * 1000;
			}
			
			this.handler.open(this, true);
			
			try {
				
				// The loop also ends early when the reader becomes busy or the thread is stopped,
				// and the handler is closed in either case.
				while (conflictingProcessBusy() == false && this.isRunning()) {
					
					/**
					 * Retrieve relevant data for all information queries.
					 */
					fileOffset = -1;
					
					// A NULL in the deleted column counts as not deleted.
					boolean deleted = blobLinks.getBoolean("b_VersionIsMarkedAsDeleted");
					if (blobLinks.wasNull()) {
						deleted = false;
					}
					
					int versionid = blobLinks.getInt("n_LocalVersionId");
					String globalid = blobLinks.getString("sz_GlobalId");
					String sBLOBTempPath = blobLinks.getString("sz_BLOBTempPath");
					
					int imgsize = blobLinks.getInt("n_OriginalImageSize");
			        int blobissplittedstatus = blobLinks.getInt("n_BlobIsSplitted");
			        if (blobLinks.wasNull()) {
			        	// A NULL split count is turned into -1, which every check below treats as
			        	// an unsplit blob.
			        	blobissplittedstatus = -1; // No splits
			        }
			        
					boolean compressimage = blobLinks.getBoolean("b_ImageOnServerIsCompressed");
					
					/**
					 * If this version is served as deleted we don't need to perform a download
					 * we directly mark in local database as deleted on server.
					 */ 
					if (deleted) {
						
						// The try counter starts over whenever a new global id appears; a null
						// global id keeps counting against the previous one.
						if (globalid != null) {
							countdownloadtry = 0;
							lastGlobalId = globalid;
						}
						
						countdownloadtry++;
						// After more than five passes for the same id, the server delete is
						// skipped and the version is simply marked deleted locally.
						if (countdownloadtry > 5)
						{
							// BlobData was deleted from Server
							this.p1API.setVersionOnServerDeleted(versionid, this.community.id);
						}
						else // Normal procedure of deleting the blob data on server
						{
							if (blobissplittedstatus == -1) {
								
								try {
									
									// Normal procedure of deleting not splitted blobs on server
									this.community.server.deleteBlobData(this.handler, globalid, blobissplittedstatus); // no splits
								}
								catch (P1NoSuchFileException ex) {
									
									// If we get P1NoSuchFileException here the version on the server is already deleted
									this.p1API.setVersionOnServerDeleted(versionid, this.community.id);
									
								}
								
							} else {
								
								// Deleting of splitted blobs on server
								for (int avail = blobissplittedstatus; avail>0; avail--) 
								{
									try
									{
										this.community.server.deleteBlobData(handler, globalid, avail);
									}
									catch (P1NoSuchFileException ex)
									{
										// Simply go further, if no Exception was thrown the deletion was successfull.
									}
								}
							}
						}
						
						// Every deleted row ends up marked as deleted on the server, whatever
						// happened above.
						this.p1API.setVersionOnServerDeleted(versionid, this.community.id);
						
						/**
						 * Go into new iteration if possible to find more entries
						 */
						if (blobLinks.next() == false) {
							break;
						}
						continue;
					}
					
					/**
					 * If the cache folder is inaccessible we can not continue the loop
					 * because without the base cache folder no blob can be stored.
					 */
					this.handler.setFileServerCache(this.community.fileservercache);
					// The loop stops for every remaining row, because no blob can be stored
					// without the cache folder.
					if (this.handler.isDirAvaiable() == false) {
						this.p1API.setSpaceStatus(this.community.id, SPACE_STATUS_FOLDER_MISSING);
						break;
					}
					
					R: if (blobissplittedstatus > 0) { // Been splitted
						
						// splitIndex is kept across loop passes; -1 means no split download is in
						// progress and the resume point has to be worked out again from the files
						// on disk.
						if (splitIndex == -1) { // First
							
							splitIndex = 1;
							int maxChunkSize = 1024*1024* 25; // 25 mib
							
							for (int avail = blobissplittedstatus; avail>0; avail--) {
								
								// A part that has been downloaded completely is stored with a
								// ".new" suffix, while the part still in progress is stored
								// without it.
								String sCompleteFilePath = sBLOBTempPath + "." + (avail) + ".new";
								File completeFilePath = new File(sCompleteFilePath);
								
								// init fileoffset variable
								fileOffset = 0;
								
								// Parts are scanned from the highest number down, so the first
								// existing ".new" file marks the furthest finished part;
								// downloading resumes at the part after it.
								if (completeFilePath.exists()) { // Part File is already Existing
									
									splitIndex = avail+1;

									// Resumes past the parts already finished; with 25 MiB parts
									// and avail = 2, the offset starts at 2 * 26214400 = 52428800
									// bytes.
									fileOffset = ((long) maxChunkSize * avail); // Set FileOffset to already splitted size
									
									if (handler instanceof DAV || handler instanceof FTP) {
										
										/**
										 * If the File of this part is already existing we can delete this now
										 */
										String ftpChunk = sBLOBTempPath + "." + splitIndex;
										File chunkpath = new File(ftpChunk);
										
										if (chunkpath.exists()) chunkpath.delete();
										
									} else { 
										
										/**
										 * Check how much this part is already filled
										 * to know where to start in the Range
										 */
										RandomAccessFile blobbedfiletouch = null;
										// Adds the bytes already held in the partial file of the
										// next part, so the requested range continues where that
										// file ends; if the file is missing or unreadable, the
										// offset stays at the finished-parts total.
										File blobbedfile = new File(sBLOBTempPath + "." + splitIndex);
										
										try {
											
											try {
												blobbedfiletouch = new RandomAccessFile(blobbedfile, "r");
												fileOffset += blobbedfiletouch.length();
											} finally {
												if (blobbedfiletouch != null) {
													blobbedfiletouch.close();
												}
											}
											
										} catch (IOException ex) {
											
										}
										
									}
									
									// Leaves the labeled block so that the first-part size check
									// below is skipped once a later part has been chosen.
									break R;
									
								}
								
							}
							
							/** 
							* How much is already transferred of the first splitted part 
							*/
							if (splitIndex == 1) {
								
								String sCompleteFilePath = sBLOBTempPath + "." + (splitIndex);
								File completeFilePath = new File(sCompleteFilePath);
								
								if (completeFilePath.exists()) {
									RandomAccessFile blobbedfiletouch = null;
									
									try {
										try {
											blobbedfiletouch = new RandomAccessFile(completeFilePath, "r");
											fileOffset = blobbedfiletouch.length();
										} finally {
											if (blobbedfiletouch != null) {
												blobbedfiletouch.close();
											}
										}
									} catch (IOException ex) {
										
									}
									
								}
								
							}
							
						}
						
					} else { // not splitted
						RandomAccessFile blobbedfiletouch = null;
						File blobbedfile = new File(sBLOBTempPath);
						
						try {
							
							try {
								blobbedfiletouch = new RandomAccessFile(blobbedfile, "r");
								// An existing partial file is resumed from its current length; if
								// it cannot be opened, the offset stays at -1.
								fileOffset = blobbedfiletouch.length();
							} finally {
								if (blobbedfiletouch != null)
									blobbedfiletouch.close();
							}
							
						} catch (IOException ex) {
							
						}
						
					}
					
					/**
					 * Retrieve the data of the blob link from the server if any is set.
					 * If an unrecoverable error occurs this method will simply finish without
					 * doing anything as exception is thrown whenever unrecoverable error occured.
					 */
					try {
						
						if (splitIndex == -1) {
							// An unsplit blob is written straight to the temp path, while a split
							// one goes to the numbered part file.
							this.community.server.getMessageData(this.handler, globalid, sBLOBTempPath, splitIndex, imgsize, fileOffset);
						} else {
							this.community.server.getMessageData(this.handler, globalid, sBLOBTempPath + "." + splitIndex, splitIndex, imgsize, fileOffset);
						}
						
					} catch (P1NoDataException ex) {
						
						/**
						 * No blob data currently but the context and definition for it exists.
						 * Let's keep the link local and try to redownload the blob data later.
						 */
						throw ex;
						
					} catch (P1NoSuchFileException ex) {
						
						/** 
						 * The cache folder may not be accessible which would cause
						 * a noSuchFileException, here we have to validate this case.
						 */
						if (this.handler.isDirAvaiable() == false) {
							this.p1API.setSpaceStatus(this.community.id, SPACE_STATUS_FOLDER_MISSING);
						}
						
						// The try counter is per global id, so retries on the same missing file
						// add up across passes.
						if (lastGlobalId.equals(globalid) == false) {
							countdownloadtry = 0;
							lastGlobalId = globalid;
						}
						
						countdownloadtry++;
						
						// After more than five failures for the same file, all local part files
						// are removed and the version is marked deleted; the exception is thrown
						// again in any case, which ends this run.
						if (countdownloadtry > 5) {
							
							if (blobissplittedstatus > 0) {
								
								File blobFile = new File(sBLOBTempPath);
								
								if (blobFile.exists())
									blobFile.delete();
								
								for (int avail = blobissplittedstatus; avail>0; avail--) {
									
									String sCompleteFilePathExists = sBLOBTempPath + "." + (avail);
									File completeFilePathExists = new File(sCompleteFilePathExists);
									
									String sCompleteFilePathExists2 = sBLOBTempPath + "." + (avail) + ".new";
									File completeFilePathExists2 = new File(sCompleteFilePathExists2);
									
									// Deleting chunk files after the file was not found on server
									if (completeFilePathExists.exists())
										completeFilePathExists.delete();
									
									if (completeFilePathExists2.exists())
										completeFilePathExists2.delete();
									
								}
								
							} else {
								
								// Delete the local blob file before setting the version on server deleted
								File blobFile = new File(sBLOBTempPath);
								
								if (blobFile.exists())
									blobFile.delete();
								
							}
							
							System.out.println("File/Version on Server deleted (retried download 5 times): " + versionid);
							this.p1API.setVersionOnServerDeleted(versionid, this.community.id);
							this.p1API.displayInfoMessage("Version.OnServerDeleted", this.community, true, versionid);
						}
						throw ex;
						
					}
					
					/**
					 * Mark this version as downloaded.
					 * That means it will be referenced as locally available in the database
					 * and the link local blob path will also be set.
					 */
					if (blobissplittedstatus == -1) // No Splitting
					{
						this.p1API.updateVersionBLOB(versionid, sBLOBTempPath, this.community.id, blobissplittedstatus);
						
						this.pipeProgress(2, versionid); // 2 Status
						
						countdownloadtry = 0;
						
						// This advances the result set only after a successful store.
						if (blobLinks.next() == false) break; // Break if no next version available
					}
					else // Splitting
					{
						boolean lastsplit = false;
						// Only the final part (splitIndex equal to the split count) is reported as
						// the last one to updateSplitBLOB.
						if (blobissplittedstatus == splitIndex) lastsplit = true;
						
						int updateStatus = this.p1API.updateSplitBLOB(this.community.id, sBLOBTempPath + "." + splitIndex, sBLOBTempPath, compressimage, versionid, lastsplit);
						
						// updateSplitBLOB returns 1 when the part was accepted, 0 when only the
						// current part has to be fetched again, and -1 when the whole split
						// download has to start over.
						if (updateStatus == 1)
						{
							// Last chunk: build the complete file from all chunks
							if (blobissplittedstatus == splitIndex)
							{
								
								File blobFile = new File(sBLOBTempPath + ".complete");
								if (blobFile.exists())
									blobFile.delete();
								
								// Parts are appended strictly in order 1..n to one ".complete"
								// file, so any earlier ".complete" file has to be removed first or
								// the new data would be added after the old.
								for (int i = 1; i<=blobissplittedstatus; i++)
								{
									this.appendToFile(sBLOBTempPath + "." + i + ".new", sBLOBTempPath + ".complete");
								}
								
								// Cleaning up old blob if still exists
								File oldBlobFile = new File(sBLOBTempPath);
								if (oldBlobFile.exists())
									oldBlobFile.delete();
								
								// Rename the final file to the original old file name
								File finalFile = new File(sBLOBTempPath + ".complete");
								// The old blob is deleted first because renameTo can fail when the
								// target already exists on some platforms.
								finalFile.renameTo(new File(sBLOBTempPath));
								
								for (int avail = 1; avail<=blobissplittedstatus; avail++) {
									
									String sCompleteFilePathExists = sBLOBTempPath + "." + (avail);
									File completeFilePathExists = new File(sCompleteFilePathExists);
									
									String sCompleteFilePathExists2 = sBLOBTempPath + "." + (avail) + ".new";
									File completeFilePathExists2 = new File(sCompleteFilePathExists2);
									
									// Deleting chunk files
									if (completeFilePathExists.exists())
										completeFilePathExists.delete();

									if (completeFilePathExists2.exists())
										completeFilePathExists2.delete();
									
								}
								
								this.p1API.updateVersionBLOB(versionid, sBLOBTempPath, this.community.id, blobissplittedstatus);
								
								this.pipeProgress(2, versionid); // 2 Status
								
								// Resetting the index lets the next split row work out its own
								// resume point.
								splitIndex = -1;
								
								if (blobLinks.next() == false) {
									break;
								} else {
									continue;
								}
								
							}
							else
							{
								// Once the next part has been accepted, the raw file of the
								// previous part is no longer needed; part 1 has no previous part.
								if (splitIndex - 1 >0)
								{
									String previousChunk = sBLOBTempPath + "." + (splitIndex - 1);
									File previousChunkFile = new File(previousChunk);
									if (previousChunkFile.exists())
										previousChunkFile.delete(); // Deleting last done part
								}
								
								splitIndex++;
								// The same row is processed again for the next part, without
								// advancing the result set.
								continue;
								
							}
							
						}
						else
						{
							if (updateStatus == 0) // the current chunk file needs to be deleted
							{
								String ftpChunk = sBLOBTempPath + "." + splitIndex;
								File chunkpath = new File(ftpChunk);
								if (chunkpath.exists()) chunkpath.delete();
							}
							
							if (updateStatus == -1) // all chunk files need to be deleted
							{
								
								for (int avail = blobissplittedstatus; avail>0; avail--) 
								{
									String sCompleteFilePathExists = sBLOBTempPath + "." + (avail);
									File completeFilePathExists = new File(sCompleteFilePathExists);
									
									if (completeFilePathExists.exists()) completeFilePathExists.delete();
								}
								// Resetting to -1 makes the next pass rescan the disk to choose a
								// starting part.
								splitIndex = -1;
							}
							
							// Failed part updates share the try counter with missing-file
							// failures; the row is retried without calling next().
							countdownloadtry++;
							if (countdownloadtry > 5) {
								
								File blobFile = new File(sBLOBTempPath);
								
								if (blobFile.exists())
									blobFile.delete();
								
								for (int avail = blobissplittedstatus; avail>0; avail--) {
									
									String sCompleteFilePathExists = sBLOBTempPath + "." + (avail);
									File completeFilePathExists = new File(sCompleteFilePathExists);
									
									String sCompleteFilePathExists2 = sBLOBTempPath + "." + (avail) + ".new";
									File completeFilePathExists2 = new File(sCompleteFilePathExists2);
									
									// Deleting chunk files
									if (completeFilePathExists.exists())
										completeFilePathExists.delete();
									
									if (completeFilePathExists2.exists())
										completeFilePathExists2.delete();
									
								}
								
								System.out.println("Error appending splitted blobs (retried 5 times): " + versionid);
								this.p1API.setVersionOnServerDeleted(versionid, this.community.id);
								this.p1API.displayInfoMessage("Version.OnServerDeleted", this.community, true, versionid);
								throw new P1NoDataException("Error appending splitted blobs!");
							}
							// The same row is tried again at once while the counter is at five or
							// below.
							continue;
						}
					}
				}
				
			} finally {
				/**
				 * Return all connection resources.
				 */
				this.handler.close(this, false);
			}
			
		} finally {
			blobLinks.close();
		}
		
		/**
		 * The current sql resultset of download relevant blob version rows 
		 * has been passed through, the thread waits the refresh period until invoked again.
		 */
		return this.loaderRefreshPeriod;
		
	}
	
	/**
	 * Execute one thread run and run-loop.
	 * <br><b>Error handling</b>: 
	 * <p>when a not handled exception occures it is only logged with 
	 * e.printStacktrace(). The thread in the meantime will be set to sleep for the amount
	 * of time returned by the value loaderRefreshPeriod in a successfull run.</p>
	 *    
	 */
	public int execute() throws Exception {
		
		// Any exception that is not given its own wait below leaves the normal refresh period as
		// the sleep time.
		int ms = this.loaderRefreshPeriod;
		
		try {
			
			ms = this.performTransfer();
			
		} catch (P1APIException ex) {
			
			printSpace("Background loader P1APIException caught:");
			ex.printStackTrace();
			
		} catch (P1NoSuchFileException ex) {
			
			printSpace("Background loader P1NoSuchFileException caught:");
			ex.printStackTrace();
			
		} catch (P1NoDataException ex) {
			
			printSpace("Background loader P1NoDataException caught:");
			ex.printStackTrace();
			
		} catch (P1UnhandledException ex) {
			
			Exception reason = ex.getUnhandledException();
			if (reason != null) {
				printSpace("Background loader Unhandled exception (2*):");
				reason.printStackTrace();
			} else {
				printSpace("Background loader Unhandled exception (1*):");
			}
			ex.printStackTrace();
			
		} catch (P1SpaceRestoredException ex) {
			
		} catch (P1ConnectionFailedException ex) {
			
			if (ex.isSocketTimeout() || ex.isFailedIntegrity() || ex.isPoolLockError()) {
				// Timeouts, integrity failures and pool lock errors use the shorter timeout sleep,
				// while other connection failures wait the community pause.
				ms = this.community.timeoutSleep;
			} else {
				ms = this.community.getPauseTime() * 1000;
			}
			if (Main.logConnectionFailed) {
				Exception reason = ex.getReasonException();
				if (reason != null) {
					printSpace("Writer P1ConnectionFailedException (2*):");
					reason.printStackTrace();
				} else {
					printSpace("Writer P1ConnectionFailedException (1*):");
				}
				ex.printStackTrace();
			}
			
		} catch (P1MovedException ex) {
			
			String host = ex.getHost();
			// The next run uses the host given in the moved response.
			this.handler.setHost(host);
			
		} catch (P1SpaceDisabledException ex) {
			
			int status = ex.getP1Status();
			
			this.community.displayErrorMessages(this.p1API, status);
			this.community.setOnline(this.p1API, false);
			
			if (status != 0) {
				// A status whose low 12 bits are all zero gets the longest read pause; any other
				// non-zero status uses the error sleep.
				if ((status & 0xfff) == 0) {
					ms = this.community.MAX_READ_PAUSE * 1000;
				} else {
					ms = this.community.errorSleepTime;
				}
			} else {
				ms = this.community.errorSleepTime;
			}
			
		} catch (P1AccessDeniedException ex) {
			
			int status = ex.getP1Status();
			
			this.community.displayErrorMessages(this.p1API, status);
			this.community.setOnline(this.p1API, false);
			
			if (status != 0) {
				if ((status & 0xfff) == 0) {
					ms = this.community.MAX_READ_PAUSE * 1000;
				} else {
					ms = this.community.errorSleepTime;
				}
			} else {
				ms = this.community.errorSleepTime;
			}
			
		} catch (IOException ex) {
			
			printSpace("Background loader IOException caught:");
			ex.printStackTrace();
			
		} catch (SQLException ex) {
			
			String msg = ex.getMessage();
			// getMessage may return null, and then this line throws a NullPointerException out of
			// the catch block.
			if (msg.indexOf("Invalid session identifier") != -1) {
				/**
				 * The current SQL session is no longer valid,
				 * so the process has to be restarted.
				 */
				return 0; // restart process
			} else {
				printSpace("Background loader SQLException caught:");
				ex.printStackTrace();
			}
			
		} catch (Exception ex) {
			printSpace("Background loader Exception caught:");
			ex.printStackTrace();
		} finally {
			// The handler is closed after every run, even one that ended with an exception;
			// closing twice, after performTransfer's own finally, must be harmless.
			this.handler.close(this, false);
		}
		return ms;
	}
	
	public void cleanUp() {
		// close the connections of the handler
		if (this.handler != null) {
			this.handler.close(this, true);
		}
	}
	
	/**
	 * Interrupt the connections of the handler when stopping the thread.
	 * 
	 * @see com.brimevan.p1.transfer.CommunityThread#stop()
	 */
	public void stop() {
		super.stop();
		// Interrupting the handler wakes any transfer that is blocked so the thread can end.
		this.handler.interrupt();
	}
	
}
