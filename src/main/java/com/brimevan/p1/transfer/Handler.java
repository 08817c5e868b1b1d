/*
 * Abstract base for remote file transfer handlers: it parses a URL into its parts, copies remote
 * streams into local files or strings, reports folder download progress to a named pipe and reads
 * copies from a local file server cache. Subclasses supply openHandler, closeHandler,
 * appendToFile, renameFile, deleteFile and, when overridden, getStream and the stream putFile.
 * Callers bracket work with open and close, which share one static pool across all instances. A
 * download goes readFile, getFile, getStream, copyInputStreamToFile, then pipeProgress. Byte
 * streams become strings by mapping each byte to the char of the same value, 0 to 255.
 */
package com.brimevan.p1.transfer;

import com.brimevan.p1.P1Util;
import com.brimevan.p1.RewindableFileInputStream;
import com.brimevan.p1.RewindableInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.security.MessageDigest;

public abstract class Handler {
	
	static private final int BUFFER_SIZE = 4096;

	/**
	 * Raw URL exactly as passed to setURL; getUniqueFileServerPath hashes this text, not the
	 * parsed parts.
	 */
	private String CompleteURL;
	private String protocol;
	private String user = null;
	private String password = null;
	private String host = null;
	private String path;
	/**
	 * -1 when setURL found no port text; getURL then leaves the port out.
	 */
	private int port;
	private String fileservercache = null;
	private String uniquefileserverpath = null;
	private boolean dirAvaiable = true;

	/**
	 * Progress state for pipeProgress, kept across calls and partly cleared by resetState.
	 */
	private String lastFileInPipe = null;
	private long downloadProgress = 0;
	private boolean downloadProgressOK = false;
	private long lastAdjustedDownload = 0;
	private int pipeCalls = 0;
	
	protected Settings settings = Settings.getInstance();
	private int errorCode = 0;

	private boolean interrupt = false;
	// Guards the flag alone: getFile holds the instance lock while it copies, and interrupt()
	// must not wait for that copy to end.
	private Object interruptLock = new Object();

	
	
	/**
	 * Sets a one-shot flag that copyInputStreamToFile checks after each read. A flag set while no
	 * copy runs aborts the next copy on its first read.
	 */
	public void interrupt() {
		synchronized (interruptLock) {
			this.interrupt = true;
		}
	}

	
	
	
	/**
	 * Reads and clears the flag in one locked step, so one interrupt() aborts at most one
	 * transfer.
	 */
	protected boolean interrupted() {
		synchronized (interruptLock) {
			boolean ret = interrupt;
			interrupt = false;
			return ret;
		}
	}

	public boolean connectionErrorOccured = false;

	
	
	
	public boolean isDirAvaiable() {
		return dirAvaiable;
	}
	
	
	
	
	public void setDirAvaiable(boolean _dirAvaiable) {
		dirAvaiable = _dirAvaiable;
	}
	
	
	
	
	/**
	 * Removes only one slash: "a//" becomes "a/".
	 */
	public String removeTrailingSlash(String dir) {
		if (dir.endsWith("/"))
	  		dir = dir.substring(0, dir.length()-1);
		return dir;
	}
	
	
	
	
	public String addTrailingSlash(String dir) {
		if (!dir.endsWith("/"))
			return dir +"/";
		return dir;
	}
	
	
	
	
	public String removePreceedingSlash(String dir) {
		if (dir.startsWith("/"))
	  		dir = dir.substring(1);
		return dir;
	}
	
	
	
	
	/**
	 * Example: "a/b/c/" is trimmed to "a/b/c", the last '/' is at index 3, and "a/b/" is returned;
	 * a path with no '/' gives "".
	 */
	public String parentOf(String path) {
	    String dir = removeTrailingSlash(path);
	    int i = dir.lastIndexOf('/');

	    if (i != -1) {
	    	dir = dir.substring(0, i);
	    	return dir + "/";
	    }
	    else {
	    	return "";
	    }
	}
	
	
	
	
	/**
	 * Example: "a/b/c/" gives "c"; "file" comes back unchanged.
	 */
	public String lastComponent(String path) {
	    String dir = removeTrailingSlash(path);
	    int i = dir.lastIndexOf('/');

	    if (i != -1) {
	    	return dir.substring(i + 1);
	    }
	    else {
	    	return dir;
	    }
	}

	
	
	
	/**
	 * Path always starts with "/" and has any trailing slash removed. An empty port text gives -1;
	 * any other port text goes to Integer.parseInt, which throws NumberFormatException if it is
	 * not a number. The password is split off the user part only after the host has been separated
	 * from it.
	 */
	public void setURL(String url) throws URISyntaxException {
		this.CompleteURL = url;
	    protocol = P1Util.left(url, "://");
	    this.host = P1Util.right(url, "://");
	    this.host = P1Util.left(host, "/");
	    this.path = P1Util.right(url, "://");
	    this.path = P1Util.right(this.path, "/");
		this.path = "/" + removeTrailingSlash(this.path);
		this.user = P1Util.left(this.host, "@", -1);
		this.host = P1Util.right(this.host, "@", -1);
		String p = P1Util.right(this.host, ":");
		this.host = P1Util.left(this.host, ":");				
		if (p.length() == 0) {
			this.port = -1;
		}
		else {
			this.port = Integer.parseInt(p);
		}
		this.password = P1Util.right(this.user, ":");
		this.user = P1Util.left(this.user, ":");				
	}
	
	
	
	
	public void setFileServerCache(String cache){
		this.fileservercache = cache;
	}
	
	
	
	
	public String getFileServerCache(){
		return this.fileservercache;
	}
	
	
	
	
	/**
	 * MD5 of the raw URL's bytes in the platform default charset, hex-encoded by
	 * HttpSession.bin2Hex. The value is cached after the first success. Any failure, including a
	 * NullPointerException when setURL was never called, is caught and null is returned, so the
	 * next call tries again.
	 */
	public String getUniqueFileServerPath(){
		if (this.uniquefileserverpath == null) {
			try{
				byte[] buffer = this.CompleteURL.getBytes();
				
				MessageDigest messageDigest = MessageDigest.getInstance("MD5");
				messageDigest.reset();
				messageDigest.update(buffer);
				byte[] digest = messageDigest.digest();
				
				this.uniquefileserverpath = HttpSession.bin2Hex(digest);
			}catch(Exception e){
				this.uniquefileserverpath = null;
				e.printStackTrace();
			}
		}
		return this.uniquefileserverpath;
	}
	
	
	
	
	/**
	 * Rebuilt from the parsed parts, so user and password never appear in the result.
	 */
	public String getURL() {
		if (port == -1)
			return protocol + "://" + host + path;
		else
			return protocol + "://" + host + ":" + port + path;
	}

	
	
	
	public void setHost(String host) throws URISyntaxException {
		this.host = host;
	}

	
	
	
	public String getUser() {
		return this.user;
	}
	
	
	
	
	public String getPassword() {
		return this.password;
	}
	
	
	
	
	public String getHost() {
		return this.host;
	}
	
	
	
	
	public String getPath() {
		return this.path;
	}
	
	
	
	
	public int getPort() {
		return this.port;
	}
	
	
	
	
	public String getProtocol() {
		return this.protocol;
	}
	
	
	
	
	/**
	 * The target is created and opened only when the first read returns bytes, so an empty stream
	 * leaves localFile untouched and 0 is returned. An interrupt throws after a read and before
	 * that chunk is written, and the file keeps what was already written. Example: append with an
	 * existing 100-byte file, dataLength 50 and 30 bytes received: the file is cut back to 100
	 * bytes and 30 is still returned.
	 */
	public int copyInputStreamToFile(InputStream is, File localFile, boolean append, LengthValue dataLength)
	throws P1UnhandledException {
		byte[] buffer = new byte[20000];
		int numRead = 0;
		int numTotal = 0;

		long initialSize = 0;
		RandomAccessFile targetFile = null;
		try {
						
			if (is == null) return 0;
	        	
			try {
				// A read of 0 also ends the loop, the same as -1.
				while((numRead = is.read(buffer)) > 0) {
					if (interrupted()) {
						throw new IOException("Transfer interrupted");
					}
					numTotal += numRead;
					if (targetFile == null) {
						localFile.createNewFile();
						// Open storage file for writing
						targetFile = new RandomAccessFile(localFile, "rw");
						// Appending writes at the current end of the file; otherwise the old
						// content is cut off. initialSize is the rollback point if the length
						// check fails.
						initialSize = append ? targetFile.length() : 0;
						// setLength before seek: without append, any old content longer than the
						// new data would otherwise remain at the end.
						targetFile.setLength(initialSize);
						targetFile.seek(initialSize);
					}
					targetFile.write(buffer, 0, numRead);			
	        				
				}
				// -1: the expected count is not known (nothing set it)
				if (dataLength != null && dataLength.value != -1) {
					// Incomplete data: cut the file back to its previous size
					if (targetFile != null && dataLength.value != numTotal) {
						targetFile.seek(initialSize);	        					
						targetFile.setLength(initialSize);	        					
					}	        				
				}
			}
			finally {
				is.close();
				if (targetFile != null) targetFile.close();
			}
			
		}
		catch (IOException ioe) {
	    	// Interrupts and read or write errors all arrive here as IOException and are rethrown
	    	// with the local file name.
	    	throw new P1UnhandledException(ioe, "Filename: " + localFile.getPath());
		}		
		return numTotal;
	}
	
	
	
	
	/**
	 * Counts bytes, not characters; each byte is appended as a char 0-255. The stream is closed
	 * even on error, and a null stream returns 0 without touching sb.
	 */
	public int copyInputStreamToString(InputStream is, StringBuffer sb)
	throws P1UnhandledException {

		int numTotal = 0;

		try {
			if (is == null) return 0;
		
			int ch;
			try {
				while((ch = is.read()) != -1) {
					numTotal++;
					sb.append( (char)ch );
				}
			}

			finally {
				is.close();
			}
		}
		catch (IOException ioe) {
			throw new P1UnhandledException(ioe);
		}
		return numTotal;
	}
	
	
	
	
	/**
	 * Same byte-to-char mapping as copyInputStreamToString; a null stream yields "".
	 */
	public String streamToString(InputStream is) throws IOException {
		StringBuffer sb = new StringBuffer("");

		if (is != null) {
			try {
				int ch;
				while ((ch = is.read()) >= 0)
					sb.append((char) ch);
			}
	
			finally {
				is.close();
			}
		}
		return sb.toString();
	}
	
	
	
	
	/**
	 * Never returns normally: IOException becomes P1ConnectionFailedException and everything else
	 * becomes P1UnhandledException.
	 */
	protected void handleException(Exception e) throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException {
		if (e instanceof IOException)
			throw (new P1ConnectionFailedException(e));
		else {
			throw (new P1UnhandledException(e));
		}
	}

	
	
	
	public abstract void openHandler(boolean forReading) throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException, P1AccessDeniedException;
	

	// Synchronized open/close of the handlers!
	static private Object poolLock = new Object();
	/**
	 * Shared by every Handler instance; at most MAXIMUM_ACTIVE_HANDLERS handlers may be open at
	 * once.
	 */
	static private int poolActiveCount = 0;
	final static private int MAXIMUM_ACTIVE_HANDLERS = 2;
	
	/**
	 * Waits in 500 ms slices instead of indefinitely so that a thread which stops running is
	 * noticed while it waits. An InterruptedException from wait is turned into a connection
	 * failure.
	 */
	private static void incActiveCount(CommunityThread thread) throws P1ConnectionFailedException {
		synchronized (poolLock) {
			while (true) {
				if (thread != null && ! thread.isRunning()) {
					throw new P1ConnectionFailedException(new Exception("Quit while waiting for handler"));
				}
				if (poolActiveCount < MAXIMUM_ACTIVE_HANDLERS) {
					poolActiveCount++;
					return;
				}
				else {	
					try {	
						poolLock.wait(500);
					}	
					catch (Exception e) {
						throw new P1ConnectionFailedException(new Exception("Quit while waiting for poolLock"));
					}
				}
			}
		}	
	}	
	
	
	
	
	
	/**
	 * Never goes below zero; notify wakes one waiter, which then rechecks the count itself.
	 */
	private static void decActiveCount(CommunityThread thread) {
		synchronized (poolLock) {
			if (poolActiveCount > 0)
				poolActiveCount--;
			poolLock.notify();
		}	
	}
	
	
		
	
	/**
	 * True while this instance holds a pool slot, so close releases a slot only once even if it is
	 * called twice.
	 */
	private boolean isActive = false;
	
	public abstract void closeHandler(boolean keepSession);

	/**
	 * The slot is taken before openHandler runs; if openHandler throws, the finally block gives
	 * the slot back so a failed open does not use up the pool.
	 */
	public void open(CommunityThread thread, boolean forReading) throws RuntimeException, P1UnhandledException, P1SpaceRestoredException,
			P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException, P1AccessDeniedException {
		boolean mustCleanup = true;
		incActiveCount(thread);
		isActive = true;
		try {
			openHandler(forReading);
			mustCleanup = false;
		}
		finally {
			if (mustCleanup) {
				decActiveCount(thread);
				isActive = false;
			}
		}	
		
	}	
	
	
	
	/**
	 * closeHandler runs even when no slot was held, for example after a failed open.
	 */
	public void close(CommunityThread thread, boolean keepSession) {
		if (isActive) {
			decActiveCount(thread);
			isActive = false;
		}
		closeHandler(keepSession);	
	}	
	
	
	
	
	public int getReadLimit() {
		return settings.readLimit;
	}

	
	
	
	/**
	 * Base version always throws; without an override every download fails with P1NoDataException.
	 */
	protected InputStream getStream(String file, long start, int length, SizeValue dataSize) throws P1NoSuchFileException, P1NoDataException, P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException {
		throw new P1NoDataException("No Implemented");
	}

	
	
	
	/**
	 * Locks on this so downloads on one handler run one at a time; interrupt() uses its own lock
	 * so it can still be called meanwhile. Zero bytes at offset 0 is an error, but zero bytes at a
	 * later offset just returns 0.
	 */
	private int getFile(String file, File localFile, long start, int length, boolean append, SizeValue dataSize, LengthValue dataLength)
	throws P1NoSuchFileException, P1NoDataException, P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException {
		synchronized (this) {
			InputStream stream = getStream(file, start, length, dataSize);
			int numTotal = copyInputStreamToFile(stream, localFile, append, dataLength);
			if (numTotal == 0 && start == 0) {
				throw new P1NoDataException("Condition not satisfied");
			}
			return numTotal;
		}
	}

	
	
	
	/**
	 * pipeCalls and downloadProgressOK are not cleared here.
	 */
	public void resetState() {
		downloadProgress = 0;
		lastAdjustedDownload = 0;
		lastFileInPipe = null;
	}

	
	
	
	//----------------------------------------------------------------------------------------------------
	// This method writes the state of current download to the pipe
	//----------------------------------------------------------------------------------------------------
	public void pipeProgress(String clientFile, File localFile, SizeValue dataSize, int bytesRead, int downloadCount, long _downloadProgress){
		long maxFileSize=0;
		if(dataSize!=null) maxFileSize=dataSize.value;
				
		// si es una carpeta y no se conoce el tamano entonces se actualiza progreso con el contador de archivos
		// TODO: debe existir un mejor sistema para el maxFileSize de v carpeta
		if (clientFile.indexOf("D") != -1){
			String pipeFilename;
			if(clientFile.indexOf("_")!=-1){
				if(localFile.getPath().indexOf(".")!=-1){
					pipeFilename = P1Util.right(localFile.getPath(), ".", 2);
					if(pipeFilename.indexOf(".") !=-1){
						pipeFilename = P1Util.left(pipeFilename, ".");
						maxFileSize=downloadCount;
					}
				}
				else{
					// lastIndexOf gives -1 when there is no '.', so +1 makes this the whole path.
					pipeFilename = localFile.getPath().substring(localFile.getPath().lastIndexOf(".") + 1,localFile.getPath().length());
				}
			}
			else{
				pipeFilename = localFile.getPath().substring(localFile.getPath().lastIndexOf(".") + 1,localFile.getPath().length());
			}
			
			// A changed reported progress has to be taken over again
			if (lastAdjustedDownload != _downloadProgress) {
				downloadProgressOK = false;
			}

			if (_downloadProgress != -1 && !downloadProgressOK){
				downloadProgress = _downloadProgress;
				lastAdjustedDownload = _downloadProgress;
				downloadProgressOK = true;
			}
			
			// When no external progress was given, a new file name restarts the count at 0 before
			// this call's bytes are added.
			if (lastFileInPipe == null || !pipeFilename.equals(lastFileInPipe)){
				lastFileInPipe = pipeFilename;
				if (_downloadProgress == -1){
				    downloadProgress = 0;
				}
			}
			
			downloadProgress += bytesRead;

			// extension
			int pos = pipeFilename.lastIndexOf(".");
			if (pos != -1){
				pipeFilename = pipeFilename.substring(pos + 1, pipeFilename.length());
			}
			
			pipeCalls++;
			// Example: calls one to five only count, the sixth writes and resets to 0, so bytes
			// read between writes show up only in the next line.
			if (pipeCalls > 5) {
				try {
					// Four comma-separated fields: a literal "1", the extension, maxFileSize and
					// downloadProgress. The US-ASCII encoding turns any non-ASCII character into
					// '?'.
					NamedPipeWriter.write(new String(("1"+","+pipeFilename+","+maxFileSize+","+downloadProgress).getBytes("US-ASCII")), false);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				pipeCalls = 0;
			}
			lastFileInPipe = pipeFilename;
			
		}		
	}

	
	
	
	/**
	 * An offset of -1 resumes after the existing local bytes and appends only if the file is
	 * non-empty. Returns true when the chunk filled the read limit, meaning more may remain.
	 * Example: limit 4096 with 4096 bytes read gives true; with 1000 bytes it gives false. A limit
	 * of 0 always gives false.
	 */
	public boolean readFile(String clientFile, long offset, boolean append, File localFile, SizeValue dataSize, LengthValue dataLength, int downloadCount, long _downloadProgress)
	throws P1NoSuchFileException, P1NoDataException, P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException {
		int bytesRead;
		int readlimit = getReadLimit();

		if (offset == -1) {
			offset = localFile.length();
			append = (offset > 0);
		}

		bytesRead = getFile(clientFile, localFile, offset, readlimit, append, dataSize, dataLength);
		pipeProgress(clientFile, localFile, dataSize, bytesRead,  downloadCount, _downloadProgress);
		
		if (readlimit == 0) return false;
		return (bytesRead == settings.readLimit);
	}
	

	
	
	/**
	 * Unlike getFile, an empty result throws at any start offset.
	 */
	public StringBuffer readFile(String file, int start, int length)
	throws P1NoSuchFileException, P1NoDataException, P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException {
		synchronized (this) {
			InputStream stream = getStream(file, start, length, null);
			StringBuffer sb = new StringBuffer();
			int numTotal = copyInputStreamToString(stream, sb);
			if (numTotal == 0) {
				throw new P1NoDataException("");
			}
			return sb;
		}
	}

	
	
	
	/**
	 * The cache path is cache root + URL hash + backslash + sourcefile. Returns null when there is
	 * no hash, the file is missing or empty, or an IOException occurs. P1NoDataException is thrown
	 * only if a non-empty file reads as zero bytes.
	 */
	public StringBuffer copyFromFileServer(String sourcefile) 
	throws P1NoSuchFileException, P1NoDataException, P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException {
		FileInputStream filein = null;
		
		try{
			if( this.getUniqueFileServerPath() == null){
				return null;
			}
			
			String file = this.getFileServerCache() + this.getUniqueFileServerPath() + "\\" + sourcefile;
			File f = new File(file);
			
			// fileserver no dispone del archivo solicitado
			if (!f.exists()) {
				return null;
			}
			
			// fileserver contiene archivo vacio
			if (f.length() == 0) {
				return null;
			}
			
			filein = new FileInputStream(file);
			StringBuffer sb = new StringBuffer();
			int numTotal = copyInputStreamToString(filein, sb);
			if (numTotal == 0) {
				throw new P1NoDataException("");
			}			
			filein.close();
			return sb;
		} catch (IOException e) {
			if (filein != null) {
				try {
					filein.close();
				} catch (IOException e2) {
				}
			}
		}
		finally {
			if (filein != null) {
				try {
					filein.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}

	
	
	
	/**
	 * Errors are swallowed, so a failed copy can leave destfile partly written with no signal to
	 * the caller.
	 */
	public void copyFromFileServer(String sourcefile, String destfile) {
		FileInputStream filein = null;
		FileOutputStream fileout = null;
		byte[] buffer;
		int bytesRead = - 1;
		
		try{
			if( this.getUniqueFileServerPath() == null){
				return;
			}
			
			String file = this.getFileServerCache() + this.getUniqueFileServerPath() + "\\" + sourcefile;
			
			File f = new File(destfile);
			File f_fileserver = new File(file);
			// Only the lengths are compared, so a destination of equal size but different content
			// is kept as it is.
			if (f.exists() && f.length() == f_fileserver.length())
				// destination already has the same size: skip the copy
				return;
			else{
				filein = new FileInputStream(file);
				fileout = new FileOutputStream(destfile);
				buffer = new byte[20000];
				
				while( true ) {
					bytesRead = filein.read(buffer);
					if( bytesRead == -1 ) break;				
					fileout.write(buffer, 0, bytesRead);
				}
			}
			filein.close();
			fileout.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		finally {
			if (filein != null) {
				try {
					filein.close();
				} catch (IOException e) {
				}
			}
			if (fileout != null) {
				try {
					fileout.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	
	
	
	public abstract void appendToFile(String sUrl, String sFileContents)
	throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException;

	
	
	
	public void putFile(RewindableInputStream inStream,  int bytesTotal, String _remoteFile, WriterState _ws, int versionId, int split, int fileSize)
	throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException {
		throw(new P1ConnectionFailedException(new IOException("No Implemented")));
	}
	
	
	
	
	/**
	 * The length is cast to int, so files longer than Integer.MAX_VALUE bytes pass a wrong
	 * bytesTotal. Unless the stream overload is overridden, this ends in
	 * P1ConnectionFailedException.
	 */
	public void putFile(File localFile, String remoteFile, WriterState ws, int versionId, int split, int fileSize)
	throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException {
		RewindableFileInputStream irfis = null;
		try {
			irfis = new RewindableFileInputStream(localFile);
		}
	  	catch(FileNotFoundException e) {
			throw new P1UnhandledException(e);
	  	}
		putFile(irfis, (int) localFile.length(), remoteFile, ws, versionId, split, fileSize);
	}

	
	
	
	public abstract void renameFile(String from, String to)
	throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException, P1NoSuchFileException;
	
	
	
	
	public abstract void deleteFile(String remoteFile)
	throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException, P1NoSuchFileException;
	
	
	
	
	public void deleteCommunity()
	throws P1NoSuchFileException, P1NoDataException, P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException {
		throw new P1UnhandledException(new P1Exception("Not implemented"));
	}

	
	
	
	public boolean fileExists(String remoteFile)
	throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException {
		throw new P1UnhandledException(new P1Exception("Not implemented"));
	}
	
	
	
	
	public boolean directoryExists(String remoteFile)
	throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException {
		throw new P1UnhandledException(new P1Exception("Not implemented"));
	}
	
	
	
	
	public void createDirectory(String remoteFile)
	throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException {
		throw new P1UnhandledException(new P1Exception("Not implemented"));
	}

	/**
	 * Mutable holder passed to getStream; pipeProgress reads its value as the size it reports.
	 * Being an inner class, it needs a Handler instance to create.
	 */
	public class SizeValue {
		public long value;
		public SizeValue(long value) {
			this.value = value;
		}
	}
	
	
	/**
	 * Expected byte count for copyInputStreamToFile: -1 or a null holder skips the length check.
	 */
	public class LengthValue {
		public long value;
		public LengthValue(long value) {
			this.value = value;
		}
	}
	
}
