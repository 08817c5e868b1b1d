/*
 * Implements a transfer Handler over FTP using the Apache Commons Net FTPClient. openHandler takes
 * the message queue lock, connects, logs in, switches to binary mode and records the login
 * directory as root, and closeHandler logs out and releases the lock. Names are resolved by
 * getFullFileName against getPath() and sent as paths under root, while setCWD caches the last
 * directory entered in cwd. Failed replies go through handleFailure or handleReadFailure, which
 * map reply codes to P1 exceptions. Writes retry once after makePath creates missing directories,
 * and PartOfStream trims reads to an offset and length.
 */
package com.brimevan.p1.transfer;

import com.brimevan.p1.P1Util;
import com.brimevan.p1.RewindableInputStream;
import com.drabedor.smb.server.disk.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamException;

public class FTP extends Handler {
	/**
	 * When true, read offsets are sent to the server as a restart offset instead of being skipped
	 * locally.
	 */
	public boolean useRestart = false;
	private FTPClient ftp;
	private FTPMessageQueue messageQueue;
	public String name;
	public boolean haveLock = false;
	/**
	 * Cleared when the server greeting mentions Microsoft.
	 */
	private boolean unixServer = true;
	private boolean usePassiveMode = true;
	/**
	 * Login directory with a trailing slash; every working-directory change is made as root plus a
	 * relative name.
	 */
	private String root = "/";
	/**
	 * Directory last entered, relative to root; the empty string means root itself, so setCWD("")
	 * is skipped while already there.
	 */
	private String cwd = "";

	/**
	 * Formatter and Date are reused for each communication log line instead of being allocated per
	 * call.
	 */
	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	Date date = new Date();

	public FTP(FTPMessageQueue messageQueue, boolean useRestart) {
		this.messageQueue = messageQueue;
		this.useRestart = useRestart;
	}

	public boolean isUnixServer() {
		return unixServer;
	}

	/**
	 * Always throws: network-level failures become P1ConnectionFailedException, P1 exceptions are
	 * rethrown unchanged, and anything else becomes P1UnhandledException.
	 */
	public void handleException(Exception e, boolean noSpaceDisable)
		throws P1UnhandledException, P1ConnectionFailedException, P1SpaceDisabledException
	{
		if (e instanceof FTPConnectionClosedException) {
			throw new P1ConnectionFailedException(e);
		} else if (e instanceof ConnectException) {
			throw new P1ConnectionFailedException(e);
		} else if (e instanceof SocketException) {
			throw new P1ConnectionFailedException(e);
		} else if (e instanceof UnknownHostException) {
			throw new P1ConnectionFailedException(e);
		} else if (e instanceof P1ConnectionFailedException) {
			throw (P1ConnectionFailedException)e;
		} else if (e instanceof P1UnhandledException) {
			throw (P1UnhandledException)e;
		} else if (e instanceof CopyStreamException) {
			IOException ie = ((CopyStreamException)e).getIOException();
			String message = e.getMessage() +
				" (Bytes transfered: " + ((CopyStreamException)e).getTotalBytesTransferred() + ")";
			// Writes pass noSpaceDisable as false, so a broken copy during a store or append
			// disables the space instead of reporting an unhandled error.
			if (!noSpaceDisable) {
				throw new P1SpaceDisabledException(ie.getMessage(), 8);
			}
			throw new P1UnhandledException(ie, message);
		} else {
			throw new P1UnhandledException(e);
		}
	}

	/**
	 * One instance lives for one operation's retry loop, so the passive-mode recovery in
	 * handleFailure happens at most once per operation.
	 */
	class Failure {
		boolean errorOccurred = false;
	}

	/**
	 * Returns without throwing only when passive mode was off, the server rejected a PORT command
	 * and this Failure has not yet been used; it then turns passive mode on so the caller's loop
	 * retries. With a null failure it always throws.
	 */
	public void handleFailure(Failure failure) 
		throws P1UnhandledException, P1ConnectionFailedException
	{
		int replyCode = ftp.getReplyCode();
		String replyMessage = ftp.getReplyString();
		if (replyCode == 423) {
			throw new P1ConnectionFailedException(new IOException(replyMessage));
		}
		if (failure != null && !failure.errorOccurred) {
			if (!usePassiveMode && P1Util.contains(replyMessage, "Invalid PORT Command")) {
				usePassiveMode = true;
				failure.errorOccurred = true;
				return;
			}
		}
		// Probing the root directory records whether the space is reachable before the error is
		// raised; this probe moves the server's working directory and updates cwd.
		try {
			if (!directoryExists("")) {
				setDirAvaiable(false);
			} else {
				setDirAvaiable(true);
			}
		} catch (Exception ignored) {}
		throw new P1UnhandledException(new IOException(replyMessage));
	}

	/**
	 * A 530 not-logged-in reply means bad credentials and is reported as access denied; every
	 * other reply goes through handleFailure, which throws.
	 */
	public void handleOpenFailure()
		throws P1UnhandledException, P1ConnectionFailedException, P1AccessDeniedException
	{
		int replyCode = ftp.getReplyCode();
		if (replyCode == FTPReply.NOT_LOGGED_IN) {
			throw new P1AccessDeniedException(ftp.getReplyString());
		}
		handleFailure(null);
	}
	
	public void handleReadFailure(Failure failure)
		throws P1NoSuchFileException, P1UnhandledException, P1ConnectionFailedException
	{
		int replyCode = ftp.getReplyCode();
		switch (replyCode) {
			// Replies 501, 550 and 553 mean the requested file cannot be read, so they become
			// P1NoSuchFileException rather than a general failure.
			case FTPReply.SYNTAX_ERROR_IN_ARGUMENTS:
			case FTPReply.FILE_UNAVAILABLE:
			case FTPReply.FILE_NAME_NOT_ALLOWED:
				String replyMessage = ftp.getReplyString();
				try {
					if (!directoryExists("")) {
						setDirAvaiable(false);
					} else {
						setDirAvaiable(true);
					}
				} catch (Exception ignored) {}
				throw new P1NoSuchFileException(replyMessage);
			default:
				handleFailure(failure);
		}
	}

	/**
	 * Logout and disconnect errors are ignored so closing always proceeds; ftp is only cleared
	 * when it was still connected.
	 */
	private void disconnect() {
		if (ftp != null && ftp.isConnected()) {
			try {
				ftp.logout();
			} catch(IOException e) {
			}
			try {
				ftp.disconnect();
			} catch(IOException e) {
			}
			ftp = null;
		}
	}

	private void lock() {
		messageQueue.lock();
		haveLock = true;
	}

	private void unlock() {
		// haveLock keeps a second unlock, from closeHandler after a failed open, from releasing
		// the queue lock twice.
		if (haveLock) {
			messageQueue.unlock();
		}
		haveLock = false;
	}

	public void openHandler(boolean forReading)
		throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException,
		P1MovedException, P1SpaceDisabledException, P1AccessDeniedException
	{
		try {
			// The queue lock is held from here until closeHandler, or released at once if opening
			// fails.
			lock();
			ftp = new FTPClient();
			if (usePassiveMode) {
				ftp.enterLocalPassiveMode();
			}
			ftp.connect(getHost());
			if (Log.logCommunicationEnabled) {
				date.setTime(System.currentTimeMillis());
				System.out.println("ftp," + getHost() + "," + "put"+",login,"+df.format(date));
			}
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
				handleOpenFailure();
			}
			// The reply string here is still the connection greeting, before login replaces it.
			if (P1Util.contains(ftp.getReplyString(), "Microsoft")) {
				unixServer = false;
			}
			if (!ftp.login(getUser(), getPassword())) {
				handleOpenFailure();
			}
			if (!ftp.setFileType(FTPClient.BINARY_FILE_TYPE)) {
				handleOpenFailure();
			}
			// For example a login directory of "/home/u" gives root "/home/u/".
			root = addTrailingSlash(ftp.printWorkingDirectory());
			// A new connection starts in the login directory, whatever the last one had moved to.
			cwd = "";
		} catch (P1AccessDeniedException ade) {
			disconnect();
			unlock();
			throw ade;
		} catch (Exception e) {
			// handleException always throws, so a failed open leaves no connection and no lock
			// behind.
			disconnect();
			unlock();
			handleException(e, true);
		}
	}

	public void closeHandler(boolean keepSession) {
		disconnect();
		unlock();
	}

	protected String getFullFileName(String name) {
		if (name.startsWith("../*")) {
			name = P1Util.right(name, "../*");
		} else if (!name.startsWith("/")) {
			name = "/"+name;
		}
		String newName = removeTrailingSlash(getPath());
		return removePreceedingSlash(newName+name);
	}

	public int getReadLimit() {
		return 0;
	}

	public InputStream getStream(String name, long offset, int limit, SizeValue size) 
		throws P1NoSuchFileException, P1NoDataException, P1UnhandledException,
		P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException
	{
		InputStream fileStream = null;
		// With restart the server skips the offset bytes, so PartOfStream must not skip them
		// again.
		if (useRestart) {
			ftp.setRestartOffset(offset);
			offset = 0;
		}
		setCWD("", true);
		ftp.enterLocalPassiveMode();
		try {
			Failure failure = new Failure();
			// The loop only repeats when handleReadFailure switched to passive mode; every other
			// failed reply throws out of it.
			while ((fileStream = ftp.retrieveFileStream(getFullFileName(name))) == null) {
				handleReadFailure(failure);
			}
		} catch (IOException e) {
			handleException(e, true);
		}
		// complete is true because a retrieval leaves a pending command that must be finished when
		// the stream is closed.
		return new PartOfStream(this, fileStream, offset, limit, true);
	}
	
	/**
	 * Reply 521 from a make-directory command is treated as the directory already existing.
	 */
	private boolean fileExists(int f) {
		if (f == 521) {
			return true;
		}
		return false;
	}
	
	/**
	 * Replies 550 and 553 are treated as a missing file or missing parent directory.
	 */
	private boolean fileNotFound(int f) {
		if (f == FTPReply.FILE_UNAVAILABLE ||
			f == FTPReply.FILE_NAME_NOT_ALLOWED) 
		{
			return true;
		}
		return false;
	}
	
	public void appendToFile(String name, String content) 
		throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException,
		P1MovedException, P1SpaceDisabledException
	{
		boolean madeDir = false;
		if (useRestart) {
			ftp.setRestartOffset(0);
		}
		setCWD("", true);
		ftp.enterLocalPassiveMode();		
		try {
			Failure failure = new Failure();
			// The content is encoded with the platform default charset. A first 550 or 553 reply
			// creates the parent directories and retries; later failures go to handleFailure.
			while (!ftp.appendFile(getFullFileName(name), new ByteArrayInputStream(content.getBytes()))) {
				int f = ftp.getReplyCode();
				if (madeDir == false && fileNotFound(f)) {
					makePath(getFullFileName(name));
					madeDir = true;
				} else {
					handleFailure(failure);
				}
			}
		} catch (IOException e) {
			handleException(e, false);
		}
	}

	private void makeDir(String name)
		throws P1UnhandledException, P1ConnectionFailedException, P1SpaceDisabledException
	{
		try {
			// root plus the relative name, as in setCWD, so the current directory does not matter
			if (!ftp.makeDirectory(root+removeTrailingSlash(name))) {
				int f = ftp.getReplyCode();
				// 521, 550 and 553 replies are ignored, so an already existing directory is not an
				// error.
				if (!fileExists(f) && !fileNotFound(f)) {
					handleFailure(null);
				}
			}
		} catch (IOException e) {
			handleException(e, false);
		}
	}

	/**
	 * A name without a trailing slash is a file, so its parent is used. The queue's directory
	 * cache stops the recursion early and records each directory once made, so later calls skip
	 * the server.
	 */
	private void makePath(String name)
		throws P1UnhandledException, P1ConnectionFailedException, P1SpaceDisabledException
	{
		if (name.equals("") || name.equals("/")) {
			return;
		}
		if (!name.endsWith("/")) {
			name = parentOf(name);
		}
		if (messageQueue.doesDirectoryExists(name)) {
			return;
		}
		// Missing parents are made first, from the top down.
		makePath(parentOf(name));
		makeDir(name);
		messageQueue.directoryFound(name);
	}

	private void setCWD(String name, boolean create)
		throws P1UnhandledException, P1ConnectionFailedException, P1SpaceDisabledException
	{
		boolean madeDir = false;
		// Skipping a change to the cached directory saves a round trip; cwd must match the
		// server's real directory for this to hold.
		if (name.equals(cwd)) {
			return;
		}
		try {
			while (!ftp.changeWorkingDirectory(root+name)) {
				int f = ftp.getReplyCode();
				// Only the first 550 or 553 reply with create set builds the path and retries; any
				// other failure throws through handleFailure(null).
				if (madeDir == false && fileNotFound(f) && create) {
					makePath(name);
					madeDir = true;
				} else {
					handleFailure(null);
				}
			}
			cwd = name;
		} catch (IOException e) {
			handleException(e, true);
		}
	}

	/**
	 * Changes the server's working directory as a side effect and records it in cwd when the
	 * change succeeds.
	 */
	public boolean directoryExists(String name) 
		throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException,
		P1MovedException, P1SpaceDisabledException
	{
		try {
			String dir = getFullFileName(name);
			if (!ftp.changeWorkingDirectory(root+dir)) {
				return false;
			}
			cwd = dir;
		} catch (IOException e) {
			handleException(e, true);
		}
		return true;
	}

	public void createDirectory(String name)
		throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException,
		P1MovedException, P1SpaceDisabledException
	{
		name = getFullFileName(name);
		// The trailing slash makes makePath create the named directory itself rather than only its
		// parent.
		name = addTrailingSlash(name);
		makePath(name);
	}

	public void deleteFile(String name)
		throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException,
		P1MovedException, P1SpaceDisabledException, P1NoSuchFileException
	{
		name = getFullFileName(name);
		String path = parentOf(name);
		String filename = lastComponent(name);
		
		// The file is then deleted by its bare name inside its own directory, and any refusal is
		// reported as a missing file.
		setCWD(path, true);
		ftp.enterLocalPassiveMode();
		try {
			if (!ftp.deleteFile(filename)) {
				throw new P1NoSuchFileException(ftp.getReplyString());
			}
		} catch (IOException e) {
			handleException(e, false);
		}
	}

	public void putFile(RewindableInputStream stream, int size, String name, WriterState state,
		int version, int split, int filesize)
		throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException,
		P1MovedException, P1SpaceDisabledException
	{
		boolean madeDir = false;
		if (useRestart) {
			ftp.setRestartOffset(0);
		}
		String fullName = getFullFileName(name);
		String path = parentOf(fullName);
		String filename = lastComponent(fullName);
		
		setCWD(path, true);
		ftp.enterLocalPassiveMode();

		if (state != null) {
			// split below 1 means an unsplit file and clears all split state. Split 1 starts
			// a new split sequence at offset zero. Higher splits resume from the last saved split
			// offset.
			if (split < 2) {
				state.setOffset(0);
				state.setSplitOffset(0);
				state.setLastSplitOffset(0);
				if (split < 1) {
					// This is not a split file, so reset the split state
					state.setFileSize(0);
					state.setLocalVersionID(0);
					state.setCurrentSplit(-1);
					state.setFile(null, null);
				} else {
					state.setFile(filename, null);
				}
				state.save();
			} else {
				state.setOffset(state.getLastSplitOffset());
				state.setFileSize(filesize);
				state.setLocalVersionID(version);
				state.setCurrentSplit(split);
				state.setFile(filename, stream);
				state.save();
			}
		}

		try {
			Failure failure = new Failure(); 
			do {
				// Each attempt rewinds the source so a retry after creating directories resends
				// the data from its start.
				stream.rewind();
				// complete is false because storeFile finishes its own transfer; size caps the
				// bytes sent from the stream.
				if (ftp.storeFile(filename, new PartOfStream(this, (InputStream) stream, 0, size, false))) {
					if (state != null) {
						if (split > 0) {
							state.setFileSize(filesize);
							state.setLocalVersionID(version);
							state.setCurrentSplit(split+1);
							state.setFile(filename, null);
							// For example split 2 with size 1000 and a last split offset of 1000
							// saves offset 2000 and current split 3.
							state.setLastSplitOffset(state.getLastSplitOffset()+size);
							state.save();
						}
					}
					return;
				}
				int f = ftp.getReplyCode();
				if (madeDir == false && fileNotFound(f)) {
					makePath(getFullFileName(name));
					madeDir = true;
				} else {
					handleFailure(failure);
				}
			} while (true);
		} catch (IOException e) {
			handleException(e, false);
		}
	}

	public void renameFile(String oldName, String newName)
		throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException,
		P1MovedException, P1SpaceDisabledException, P1NoSuchFileException
	{
		boolean madeDir = false;
		setCWD("", true);
		try {
			// Both names are resolved in full, so the rename does not depend on the working
			// directory.
			while (!ftp.rename(getFullFileName(oldName), getFullFileName(newName))) {
				int f = ftp.getReplyCode();
				if (madeDir == false && fileNotFound(f)) {
					makePath(getFullFileName(newName));
					madeDir = true;
				} else if (fileNotFound(f)) {	
				// The target directory exists, so the source file does not
					throw new P1NoSuchFileException(ftp.getReplyString());
				} else {
					handleFailure(null);
				}
			}
		} catch (IOException e) {
			handleException(e, true);
		}
	}

	public boolean fileExists(String name) 
		throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException,
		P1MovedException, P1SpaceDisabledException
	{
		name = getFullFileName(name);
		String path = parentOf(name);
		String filename = lastComponent(name);

		// With create false a missing directory makes setCWD throw P1UnhandledException, which
		// here simply means the file is absent.
		try {
			setCWD(path, false);
		} catch (P1UnhandledException e) {
			return false;
		}
		try {
			// Reply 213 to SIZE confirms the file; 550 or 553 denies it; any other reply falls
			// through to the rename check.
			int result = ftp.sendCommand("SIZE", filename);
			if (result == FTPReply.FILE_STATUS) {
				return true; 
			}
			if (fileNotFound(result)) {
				throw new P1NoSuchFileException(ftp.getReplyString());
			}
		} catch (IOException e) {
			handleException(e, true);
		} catch (P1NoSuchFileException ignored) {
			return false;
		}
		// SIZE was not conclusive: renaming the file to itself checks that it exists
		try {
			if (!ftp.rename(filename, filename)) {
				int result = ftp.getReplyCode();
				if (fileNotFound(result)) {
					throw new P1NoSuchFileException(ftp.getReplyString());
				}
				handleFailure(null);
			}
		} catch (IOException e) {
			handleException(e, true);
		} catch (P1NoSuchFileException ignored) {
			return false;
		}
		return true; 
	}

	/**
	 * Exposes part of a stream: bytes before startOffset are discarded and, when limit is
	 * positive, at most limit bytes follow. Only single-byte read is overridden, so the inherited
	 * bulk reads call it byte by byte.
	 */
	static class PartOfStream extends InputStream {
		InputStream f;
		long startOffset;
		long currentOffset;
		int limit;
		boolean complete;
		private final FTP owner;

		public PartOfStream(FTP owner, InputStream f, long startOffset, int limit, boolean complete) {
			this.owner = owner;
			this.f = f;
			currentOffset = 0;
			this.startOffset = startOffset;
			this.limit = limit;
			this.complete = complete;
		}

		/**
		 * For example with startOffset 3 and limit 2 the first call reads bytes 0 to 3 and returns
		 * byte 3, the next returns byte 4, and the third consumes byte 5 but returns -1.
		 */
		public int read() throws IOException {
			int b = f.read();
			while (b != -1 && currentOffset < startOffset) {
				currentOffset++;
				b = f.read();
			}
			if (limit > 0) {
				if (currentOffset < startOffset+limit) {
					currentOffset++;
				} else {
					b = -1;
				}
			} else {
				currentOffset++;
			}
			return b;
		}

		public void close() throws IOException {
			if (f != null) {
				f.close();
			}
			// Finishing the pending command reads the server's final transfer reply; a negative
			// reply becomes an IOException.
			if (complete && !owner.ftp.completePendingCommand()) {
				String reply = owner.ftp.getReplyString();
				throw new IOException(reply);
			}
		}
	}
}
