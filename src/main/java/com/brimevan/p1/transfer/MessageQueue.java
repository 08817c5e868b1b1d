/*
 * Abstract base for message transports, one subclass per URL scheme, looked up through a static
 * registry and built by getMessageQueue, which then sets the URL and file-server cache. Subclasses
 * supply the handler, message and blob transfer, and position tracking. The base class supplies
 * global ID generation, copying to a file-server cache folder, and default space operations. main
 * is a command-line tool: it sends output to a log, registers four schemes, opens a handler for
 * the given URL, runs one command on it and exits with a status code.
 */
package com.brimevan.p1.transfer;

import com.brimevan.p1.TimestampPrintStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.util.Hashtable;

public abstract class MessageQueue {
	protected String url;
	/**
	 * Shared by all instances through createGlobalID; stays 0 until the first ID is made, then
	 * starts from a random value.
	 */
	protected static int messageCounter = 0;
	/**
	 * int2Dec also uses this table for decimal digits, which only index 0 to 9.
	 */
	protected static char hexChar[] = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
	/**
	 * Maps a URL scheme string to the MessageQueue subclass registered for it; null until register
	 * is first called.
	 */
	private static Hashtable handlerList = null;
	
	/**
	 * Emits the 8 bytes lowest first, each as high nibble then low nibble, so 0x1234 becomes
	 * "3412000000000000"; the result is always 16 characters.
	 */
	protected String long2Hex(long value){
		int l;
		StringBuffer buffer = new StringBuffer(16);
		for(int i = 0; i < 8; i++){
			l = (int)(value & 0xF0);
			buffer.append(hexChar[l >>> 4]);
			l = (int)(value & 0x0F);
			buffer.append(hexChar[l]);
			value = value >>> 8;
		}
		return buffer.toString();
	}
	
	/**
	 * Same byte order as long2Hex over 4 bytes, giving 8 characters; the unsigned shift keeps
	 * negative values in range, so -1 gives "FFFFFFFF".
	 */
	protected String int2Hex(int value){
		int l;
		StringBuffer buffer = new StringBuffer(8);
		for(int i = 0; i < 4; i++){
			l = value & 0xF0;
			buffer.append(hexChar[l >>> 4]);
			l = value & 0x0F;
			buffer.append(hexChar[l]);
			value = value >>> 8;
		}
		return buffer.toString();
	}
	
	/**
	 * Writes exactly 7 decimal digits, least significant first, padded with zeros, so 42 becomes
	 * "2400000"; digits above the seventh are dropped.
	 */
	protected String int2Dec(int value){
		int l;
		StringBuffer buffer = new StringBuffer(16);
		for(int i = 0; i < 7; i++){
			l = value % 10;
			buffer.append(hexChar[l]);
			value = value / 10;
		}
		return buffer.toString();
	}
	
	public void setURL(String s){
		url = s;
	}
	public abstract Handler getHandler(String url, String fileServerCache) throws URISyntaxException;
	/**
	 * Builds a 31-character ID from 16 hex characters of the current time, 7 digits of batch and 8
	 * hex characters of the shared counter. The counter is bumped on every call, so IDs made in
	 * the same millisecond for the same batch still differ.
	 */
	public String createGlobalID(int batch){
		long l = System.currentTimeMillis();
		// A random start keeps counters from separate process runs from producing the same
		// sequence.
		if (messageCounter == 0){
			messageCounter = (int)(Math.random()*(Integer.MAX_VALUE));
		}
		messageCounter ++;
		StringBuffer buffer = new StringBuffer();
		buffer.append(long2Hex(l));
		buffer.append(int2Dec(batch));
		buffer.append(int2Hex(messageCounter));
		return buffer.toString();
	}
	public abstract void addMessage(Handler handler, String globalID, byte header[],
									String fileName, WriterState state, 
									int versionId, int split, int splitCount, int fileSize) throws  P1UnhandledException,
																														   P1SpaceRestoredException,
																					   									   P1ConnectionFailedException,
																					   									   P1MovedException,
																					   									   P1SpaceDisabledException,
																					   									   P1NoSuchFileException;
	/* Copies a blob or message to the P1-Fileserver. */
	private String fileServerCache;
	public void setFileServerCache(String fileServerCache) { this.fileServerCache = fileServerCache; }
	public String getFileServerCache() { return this.fileServerCache; }  
	 
	/**
	 * Writes data to cache + unique path + "\" + globalID. It returns without writing when the
	 * handler has no unique path, or when a file of the same length is already there, so repeated
	 * calls do not rewrite the file. Failures are not thrown; on IOException the target file is
	 * removed.
	 */
	public void copyToFileServer(Handler handler, byte[] data, String globalID) {
		FileOutputStream outStream = null;
		try	{
			if(handler.getUniqueFileServerPath() == null) {
				return;
			}
			String path = handler.getFileServerCache() + handler.getUniqueFileServerPath() + "\\" + globalID;
			File file = new File(path);
			if (file.exists() && file.length() == data.length)
				return;
			outStream = new FileOutputStream(path);
			outStream.write(data);	
			outStream.close();
		} catch (IOException e)	{
			// a partial copy would be read back as a whole one
			try { if (outStream != null) outStream.close(); } catch (IOException e2) {}
			// The path is rebuilt here because the local path variable is scoped to the try block.
			new File(handler.getFileServerCache() + handler.getUniqueFileServerPath() + "\\" + globalID).delete();
		} finally {
			if(outStream != null) { 
				try {
					outStream.close();
				} catch (IOException e) {}
			}
			
		}		
	}
	
	/**
	 * Streams the cache file to the same target path in 20000-byte chunks. A target whose length
	 * equals the source file's length is treated as already copied.
	 */
	public void copyToFileServer(Handler handler, String cachePathAndFileName, String globalID) {
		FileInputStream inStream = null;
		FileOutputStream outStream = null;
		try	{
			if(handler.getUniqueFileServerPath() == null) {
				return;
			}
			String path = handler.getFileServerCache() + handler.getUniqueFileServerPath() + "\\" + globalID;
			File file = new File(path);
			File inputFile = new File(cachePathAndFileName);
			if (file.exists() && file.length() == inputFile.length())
				return;
			inStream = new FileInputStream(cachePathAndFileName);
			outStream = new FileOutputStream(path);
			byte buffer[] = new byte[20000];																				
			int n = 0;																										
			while((n = inStream.read(buffer)) != -1) {																				
				outStream.write(buffer, 0, n);																					
			}
			inStream.close();
			outStream.close();	
		} catch (IOException e)	{
			// a partial copy would be read back as a whole one
			try { if (outStream != null) outStream.close(); } catch (IOException e2) {}
			new File(handler.getFileServerCache() + handler.getUniqueFileServerPath() + "\\" + globalID).delete();
		} finally {
			if(inStream != null) { 
				try {
					inStream.close();
				} catch (IOException e) {}
			}
			if(outStream != null) { 
				try {
					outStream.close();
				} catch (IOException e) {}
			}
			
		}		
	}
	
	
	public abstract void setCurrentPosition(int community, String position);
	public abstract P1Message getMessage(Handler handler) throws P1NoSuchFileException,
																 P1NoDataException,
																 P1UnhandledException,
																 P1SpaceRestoredException,
																 P1ConnectionFailedException,
																 P1MovedException,
																 P1SpaceDisabledException,
																 P1FileExistsException;
	public abstract void getMessageData(Handler handler, String globalID, 
											String cachePathAndFileName, 
											int splitIndex,
											int originalSize,
											long fileOffset) throws P1NoSuchFileException,
																   P1NoDataException,
																   P1UnhandledException,
																   P1SpaceRestoredException,
																   P1ConnectionFailedException,
																   P1MovedException,
																   P1SpaceDisabledException;
	public abstract void deleteBlobData(Handler handler, String globalID, int splitIndex) throws
																   P1NoSuchFileException,
																   P1NoDataException,
																   P1UnhandledException,
																   P1SpaceRestoredException,
																   P1ConnectionFailedException,
																   P1MovedException,
																   P1SpaceDisabledException;
	public abstract boolean isCurrentPositionBefore(String position);
	/**
	 * Reads "history.log" through the handler, passing 0 for both numeric arguments.
	 */
	public StringBuffer readHistoryFile(Handler handler) throws P1NoSuchFileException, 
																P1NoDataException,
																P1UnhandledException,
																P1SpaceRestoredException,
																P1ConnectionFailedException,
																P1MovedException,
																P1SpaceDisabledException { 
		return handler.readFile("history.log", 0, 0);
	}
	public abstract String getCurrentPosition();
	public abstract String getInitialPosition();
	//used by createDepot tool
	public void createDepot(Handler handler) throws P1UnhandledException,
														P1SpaceRestoredException,
														P1ConnectionFailedException,
														P1MovedException,
														P1SpaceDisabledException {
		// Default for transports without depot creation. main maps the resulting
		// P1UnhandledException to exit code 1, because its message does not contain "Moved
		// Temporarily".
		throw new P1UnhandledException(new P1Exception("Not implemented"));
	}
	public void createSpace(Handler handler) throws P1UnhandledException,
														P1SpaceRestoredException,
														P1ConnectionFailedException,
														P1MovedException,
														P1SpaceDisabledException,
														P1SpaceExistsException {
		throw new P1UnhandledException(new P1Exception("Not implemented"));
	}
	public void createRestoredSpace(Handler handler, int v2cfileid) throws P1UnhandledException,
														P1SpaceRestoredException,
														P1ConnectionFailedException,
														P1MovedException,
														P1SpaceDisabledException,
														P1SpaceExistsException {
		throw new P1UnhandledException(new P1Exception("Not implemented"));
	}
	public void deleteSpace (Handler handler) throws P1UnhandledException,
													 P1SpaceRestoredException,
													 P1ConnectionFailedException,
													 P1MovedException,
													 P1SpaceDisabledException,
													 P1NoDataException,
													 P1NoSuchFileException {
		handler.deleteCommunity();
	}
	/**
	 * A later registration for the same protocol replaces the earlier class.
	 */
	public static void register(String protocol, Class handler){
		if (handlerList == null){
			handlerList = new Hashtable();
		}
		handlerList.put(protocol, handler);
	}
	
	public static MessageQueue getMessageQueue(String url, String fileServerCache) throws P1Exception, IllegalAccessException, InstantiationException, URISyntaxException{
		Class messageQueue = null;
		String protocol;
		// protocol extrahieren
		int i = url.indexOf(':');
		if (i > 0) {
			protocol = url.substring(0,i);
		}
		else {
			throw new P1Exception("No schema specified for URI: "+url);
		}
		// registrierte Klasse mit dem Protocol (http, ftp, dav, ...) aufrufen
		if(handlerList == null) {
			messageQueue = null;
		}
		else {
			messageQueue = (Class)handlerList.get(protocol);
		}
		if (messageQueue == null){
			throw new P1Exception("Handler for protocol '"+protocol+"' not found");
		}
		// url and fileServerCache are set only after construction, so a subclass constructor
		// cannot see them.
		MessageQueue m = (MessageQueue)messageQueue.newInstance();
		m.setURL(url);
		m.setFileServerCache(fileServerCache);
		return m;
	}
	/**
	 * A file named "_log_without_timestamps.txt" in the working directory selects a plain stream;
	 * otherwise TimestampPrintStream is used. Both streams autoflush, and System.out is pointed at
	 * the same stream, so all output lands in one file.
	 */
	private static void redirectOutputToFile(String outputFilename) throws Exception {
		if(new File("_log_without_timestamps.txt").exists()) {
			PrintStream ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(outputFilename)), true);
			System.setErr(ps);
		}
		else {
			PrintStream ps = new TimestampPrintStream(new BufferedOutputStream(new FileOutputStream(outputFilename)), true);
			System.setErr(ps);
		}
		System.setOut(System.err);
	}
	/**
	 * args[0] is the command, args[1] the URL, and args[2] the id for create-restored-space. The
	 * printed RESULT codes are: 0 success, 1 other failure, 2 access denied, 3 space exists, 4 no
	 * such file, 5 connection failed, 6 moved temporarily.
	 */
	public static void main(String args[]) {
		String command = args[0];
		String urlS = args[1];
		int result = 0;
		Handler h = null;
		try	{
			redirectOutputToFile("..\\logs\\depotcreation.log");
			System.out.println("command: "+command);					// create-depot, create-space, create-restored-space, delete-space or download-update?
			register("http", P1TransactionLog.class);
			register("ftp", FTPMessageQueue.class);
			register("dav", DavMessageQueue.class);
			register("ftps", FtpsMessageQueue.class);
			
			// Both the queue and its handler use C:\temp\ as the file-server cache.
			MessageQueue mq = getMessageQueue(urlS, "C:\\temp\\");
			h = mq.getHandler(urlS, "C:\\temp\\");
			if(h.getPort() != -1) {
				System.out.println("url: "+h.getProtocol()+"://"+h.getHost()+":"+h.getPort()+h.getPath());
			}
			else {
				System.out.println("url: "+h.getProtocol()+"://"+h.getHost()+h.getPath());
			}
			h.open(null, false);
			// An unknown command, and download-update, run nothing and still end with result 0.
			if(command.equals("create-depot")) {
				mq.createDepot(h);
			}
			else if(command.equals("create-space")) {
				mq.createSpace(h);
			}
			else if(command.equals("create-restored-space")) {
				mq.createRestoredSpace(h, Integer.parseInt(args[2]));
			}
			else if(command.equals("delete-space")) {
				mq.deleteSpace(h);
			}
			else if(command.equals("download-update")) {
			}
			h.close(null, false);
			// Clearing h marks the normal close as done, so the close after the catch blocks runs
			// only when an exception skipped it.
			h = null;
		} 
		catch (P1ConnectionFailedException e) {
			result = 5;
		}
		catch (P1AccessDeniedException e) { 
			result = 2; 
		}
		catch (P1SpaceExistsException e) { 
			result = 3; 
		}
		catch (P1NoSuchFileException e) { 
			result = 4; 
		}
		catch (IllegalAccessException e) { 
			e.printStackTrace(); 
			result = 1; 
		}
		catch (InstantiationException e) { 
			e.printStackTrace(); 
			result = 1; 
		}
		catch (URISyntaxException e) { 
			e.printStackTrace(); 
			result = 1; 
		}
		catch (P1UnhandledException e) {
			// A temporary redirect is recognised only through the message text.
			if (e.getMessage().indexOf("Moved Temporarily") != -1){
				result = 6;
				System.out.println("MessageQueueJava.main() P1Exception caught:");
				e.printStackTrace();
				e.getUnhandledException().printStackTrace();
			}
			else{
				result = 1;
				System.out.println("MessageQueueJava.main() P1Exception caught:");
				e.printStackTrace();
				e.getUnhandledException().printStackTrace();
			}
		}
		catch (P1Exception e) {
			// Reached by P1Exception subclasses not caught above, such as the missing-scheme and
			// unknown-protocol errors from getMessageQueue.
			result = 1;
			System.out.println("MessageQueueJava.main() P1Exception caught:");
			e.printStackTrace();
		}
		catch (Exception e) {
			result = 1;
			e.printStackTrace();
		}
		if (h != null) h.close(null, false);
		System.out.println("RESULT="+result);
		System.exit(result);
	}
}
