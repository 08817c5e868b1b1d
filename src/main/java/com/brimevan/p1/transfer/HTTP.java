/*
 * Implements a file transfer handler over HTTP. It opens a session, picking one of two HttpSession
 * implementations from the settings, and logs in. It then reads, appends, uploads, renames and
 * deletes remote files by path, turning HTTP and I/O failures into the P1 exception types. The
 * session is created lazily by openHandler and kept in a shared field; most file operations lock
 * on it, so openHandler must succeed before they are called. Uploads are sent in blocks whose size
 * is either randomized or adaptively grown and shrunk, and progress is saved to a WriterState so a
 * whole or split upload can resume at the saved offset.
 */
package com.brimevan.p1.transfer;

import com.brimevan.p1.RewindableFileInputStream;
import com.brimevan.p1.RewindableInputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpURL;

public class HTTP extends Handler {
	/**
	 * Holds the whole source stream in memory as a queue of pages of up to 4 bytes, filled in the
	 * constructor, then serves it byte by byte.
	 */
	class BufferedStream extends InputStream {
		/**
		 * Pages in read order; read() removes the head each time it moves to a new page, so the
		 * queue empties as the stream is consumed.
		 */
		Vector pageQueue;
		byte[] page;
		int pos;
		/**
		 * Stream position of the first byte of the current page; pos minus pagePos indexes into
		 * page.
		 */
		int pagePos;
		/**
		 * Number of bytes actually read. A page holds only the bytes of its read, so this, not the
		 * page count times 4, marks the end.
		 */
		int total;
		int maxBytesPerPage;
		/**
		 * Failure caught in the constructor, rethrown by read() in place of end of stream.
		 */
		IOException e;

		public BufferedStream(InputStream mirrorStream) {
			maxBytesPerPage = 4;
			pageQueue = new Vector();
			page = null;
			pagePos = 0;
			total = 0;
			pos = 0;
			e = null;
			// A null source gives an empty stream whose first read returns -1.
			if (mirrorStream == null)
				return;
			try {
				byte[] bpage = new byte[maxBytesPerPage];
				int n;
				while ((n = mirrorStream.read(bpage)) > 0) {
					// A short read fills only part of the page, so only its n bytes are queued.
					pageQueue.add(n < maxBytesPerPage ? Arrays.copyOf(bpage, n) : bpage);
					// A fresh array is needed for each page because full pages are queued by
					// reference, not copied.
					bpage = new byte[maxBytesPerPage];
					total += n;
				}
				mirrorStream.close();
			} catch (IOException e) {
				this.e = e;
				// Bytes already queued are ignored, so the first read throws the stored exception.
				total = 0;
				pos = 0;
				try {
					mirrorStream.close();
				} catch (IOException ce) {
				}
			}
		}

		public int read() throws IOException {
			if (pos >= total) {
				page = null;
				if (e != null)
					throw e;
				return -1;
			}
			// Example: with pages of 4 and 2 bytes (total 6), positions 0 to 3 come from the first
			// page; at pos 4, pos minus pagePos equals 4, so the second page is taken and pagePos
			// becomes 4.
			if (page == null || (pos - pagePos) == page.length) {
				page = (byte[]) pageQueue.remove(0);
				pagePos = pos;
			}
			// Masking keeps the result in 0 to 255, so a 0xFF byte is not mistaken for -1.
			int b = page[pos - pagePos] & 0xff;
			pos++;
			return b;
		}
	}

	/**
	 * Returns every byte of the source, closes it at its end, then returns appendData. pos is -1
	 * while the source is being read and afterwards indexes appendData.
	 */
	class AppendStream extends InputStream {
		InputStream mirrorStream;
		byte[] appendData;
		int pos;

		public AppendStream(InputStream mirrorStream, byte[] appendData) {
			this.mirrorStream = mirrorStream;
			this.appendData = appendData;
			// A null source skips straight to the appended data.
			pos = mirrorStream == null ? 0 : -1;
		}

		public int read() throws IOException {
			int c = -1;

			if (pos == -1 && (c = mirrorStream.read()) != -1)
				return c;
			else if (pos == -1) {
				pos = 0;
				// pos is set before closing and never returns to -1, so the source is closed only
				// once.
				mirrorStream.close();
			}

			if (pos < 0)
				return c;
			else if (pos >= appendData.length)
				return -1;
			else {
				c = appendData[pos] & 0xff;
				pos++;
			}
			return c;
		}
	}

	/**
	 * Shared by all operations: null until openHandler opens it, and null again after closeHandler
	 * drops it. It is guarded by the lock on this and, in the file operations, by the lock on the
	 * session object itself.
	 */
	protected HttpSession session = null;
	private boolean interrupt = false;
	/**
	 * Set by open() to the configured path plus "/user/"; makeAbsolute prefixes it to relative
	 * names.
	 */
	private String defaultPath;
	private Random cookieRandom;

	public HTTP() {
	}

	public void interrupt() {
		// Holding the lock on this keeps the session from being replaced or dropped while its
		// transfer is interrupted.
		synchronized (this) {
			interrupt = true;
			if (session != null)
				session.interruptTransfer();
		}
	}

	public boolean isDirAvaiable() {
		return true;
	}

	protected void handleException(Exception e) throws P1UnhandledException,
			P1SpaceRestoredException, P1ConnectionFailedException,
			P1MovedException, P1SpaceDisabledException {
		// Checks go from most to least specific: a P1 error code of -1 first, then a 301 or 302
		// that carries a new location, then a nonzero space state, and only then the plain status
		// code.
		if (e instanceof IOException) {
			if (e instanceof HttpException) {
				int code = ((HttpException) e).getReasonCode();

				if (e instanceof P1HttpException) {
					int p1ErrorCode = ((P1HttpException) e).getP1ErrorCode();
					int spaceState = ((P1HttpException) e).getP1Status();

					switch (p1ErrorCode) {
					case -1:
						throw new P1SpaceRestoredException(e.getMessage());
					}

					switch (code) {
					case 301:
					case 302:
						String newLoc = ((P1HttpException) e).getNewLocation();

						if (newLoc != null)
							throw new P1MovedException(e.getMessage(), newLoc);
						break;
					}
					if (spaceState != 0)
						throw new P1SpaceDisabledException(e.getMessage(),
								spaceState);
				}

				// Statuses in this list become connection failures; any other HTTP status,
				// including a 301 without a location, becomes unhandled.
				switch (code) {
				case 403:
				case 407:
				case 408:
				case 417:
				case 500:
				case 501:
				case 502:
				case 503:
				case 504:
				case 505:
					throw new P1ConnectionFailedException(e);
				default:
					throw new P1UnhandledException(e);
				}
			}
			// An I/O error that carries no HTTP status is reported as a connection failure.
			throw new P1ConnectionFailedException(e);
		} else
			super.handleException(e);
	}

	protected HttpSession open() throws IOException, URISyntaxException {
		HttpURL url;
		if (getPort() != -1) {
			url = new HttpURL(
					new StringBuffer().append("http://").append(getHost())
							.append(":").append(getPort()).append(getPath())
							.append("/").toString());
		} else {
			url = new HttpURL(new StringBuffer().append("http://").append(
					getHost()).append(getPath()).append("/").toString());
		}

		if (getUser() != null) {
			url.setUserinfo(getUser(), getPassword());
		}
		defaultPath = new StringBuffer().append(getPath()).append("/").append(
				getUser()).append("/").toString();

		HttpSession session = null;
		if (settings.useWinInet) {
			session = new InetHttpSession();
		} else {
			session = new ApacheHttpSession();
		}

		session.open(url, settings);
		// Seeded here, so randomCookie can only run after open.
		cookieRandom = new Random(System.currentTimeMillis());
		return session;
	}

	public void openHandler(boolean forReading)
			throws P1UnhandledException, P1SpaceRestoredException,
			P1ConnectionFailedException, P1MovedException,
			P1SpaceDisabledException {
		// Clears any earlier interrupt() before the handler is used again.
		this.interrupt = false;
		try {
			synchronized (this) {
				// An existing session is reused; only when none exists is one opened and logged
				// in, both while holding the lock.
				if (session == null) {
					session = open();
					session.login();
				}
			}
		} catch (Exception e) {
			// The half-opened session is released before the failure is translated and rethrown.
			closeHandler(false);
			handleException(e);
		}
	}

	public void closeHandler(boolean keepSession) {
		synchronized (this) {
			if (session != null) {
				// The session reports whether it really closed. Only then is the field cleared, so
				// the next openHandler opens a new session.
				if (session.close(keepSession))
					session = null;
			}
		}
	}

	private String makeAbsolute(String path) {
		// Names not starting with '/' are relative: with defaultPath /p/u/, notes.txt becomes
		// /p/u/notes.txt. An empty name throws StringIndexOutOfBoundsException.
		if (path.charAt(0) != '/') {
			path = new StringBuffer().append(defaultPath).append(path)
					.toString();
		}
		return path;
	}

	private String randomCookie() {
		long ms = System.currentTimeMillis();
		int r = cookieRandom.nextInt();
		if (r < 0) {
			r = r * -1;
		}

		// Combines the current milliseconds with the random number after the fixed prefix. get
		// appends the result as a query string, so request URLs differ over time.
		return new StringBuffer().append("pb-id=tt").append(ms).append(r)
				.toString();
	}

	private InputStream get(HttpSession session, String path, int offset,
			int range, SizeValue fileSize, LengthValue returnLength)
			throws P1NoSuchFileException, P1NoDataException,
			P1UnhandledException, P1SpaceRestoredException,
			P1ConnectionFailedException, P1MovedException,
			P1SpaceDisabledException {
		InputStream is = null;
		try {
			is = session.get(new StringBuffer().append(path).append("?")
					.append(randomCookie()).toString(), offset, range,
					fileSize, returnLength);
		} catch (Exception e) {
			if (e instanceof HttpException) {
				int status = ((HttpException) e).getReasonCode();

				// 416 and 314 mean no data in the requested range, and 404 becomes a missing-file
				// error naming the path. Anything else goes through handleException.
				if (status == 416 || status == 314)
					throw new P1NoDataException("Condition not satisfied");
				else if (status == 404) {
					path = new StringBuffer().append("File not found: ")
							.append(path).toString();
					throw new P1NoSuchFileException(path);
				}
			}
			handleException(e);
		}
		return is;
	}

	private int get(String path, File to, long offset, int range,
			SizeValue fileSize, LengthValue returnLength)
			throws P1NoSuchFileException, P1NoDataException,
			P1UnhandledException, P1SpaceRestoredException,
			P1ConnectionFailedException, P1MovedException,
			P1SpaceDisabledException {
		// The offset is narrowed to int for the ranged request; a nonzero offset makes the copy
		// append to the local file instead of overwriting it.
		int length = copyInputStreamToFile(get(session, makeAbsolute(path),
				(int) offset, range, fileSize, returnLength), to, offset > 0,
				returnLength);

		// Zero bytes at offset 0 means the remote file has no data; zero bytes at a later offset
		// is simply returned.
		if (length == 0 && offset == 0)
			throw new P1NoDataException("Condition not satisfied");
		return length;
	}

	public boolean readFile(String remoteFile, long offset, boolean append,
			File to, SizeValue fileSize, LengthValue returnLength, int downloadCount,
			long downloadProgress) throws P1NoSuchFileException,
			P1NoDataException, P1UnhandledException,
			P1SpaceRestoredException, P1ConnectionFailedException,
			P1MovedException, P1SpaceDisabledException {
		// A negative offset means resuming after the bytes the local file already holds.
		if (offset < 0)
			offset = to.length();
		int n = get(remoteFile, to, offset, settings.readLimit, fileSize,
				returnLength);
		pipeProgress(remoteFile, to, fileSize, n, downloadCount, downloadProgress);
		// Returns true when the copied count differs from the length reported into returnLength,
		// or when the copy filled a whole readLimit.
		if (n != returnLength.value)
			return true;
		else
			return (n == settings.readLimit);
	}

	public StringBuffer readFile(String file, int offset, int range)
			throws P1NoSuchFileException, P1NoDataException,
			P1UnhandledException, P1SpaceRestoredException,
			P1ConnectionFailedException, P1MovedException,
			P1SpaceDisabledException {
		InputStream is;
		// Locking the session object requires an open session; with none, this throws
		// NullPointerException.
		synchronized (this.session) {
			is = get(session, makeAbsolute(file), offset, range, null, null);
			StringBuffer sb = new StringBuffer();

			if (copyInputStreamToString(is, sb) == 0)
				throw new P1NoDataException("");
			return sb;
		}
	}

	public void appendToFile(String remoteFile, String content)
			throws P1UnhandledException, P1SpaceRestoredException,
			P1ConnectionFailedException, P1MovedException,
			P1SpaceDisabledException {
		try {
			synchronized (this.session) {
				session.put(makeAbsolute(remoteFile), content, HttpSession.SEEK_EOF);
			}
		} catch (Exception e) {
			handleException(e);
		}
	}

	private int roundAmount(int v) {
		// Clears the low 16 bits, rounding down to a multiple of 65536: 200000 becomes 196608, and
		// anything under 65536 becomes 0.
		return v & 0xffff0000;
	}

	private int adjustAmountUp(int prev) {
		// Growth step by current size: 100000 grows by 65536, 3000000 by 524288, and 8388608 or
		// more by 2097152.
		if (prev < 262144)
			return 65536;
		else if (prev < 2097152)
			return 262144;
		else if (prev < 4194304)
			return 524288;
		else if (prev < 8388608)
			return 1048576;
		else
			return 2097152;
	}

	private int adjustAmountDown(int roundedAmount) {
		return (roundedAmount / 2);
	}

	public void putFile(RewindableInputStream from, int fileSize,
			String remoteFileName, WriterState state, int serverVersionID,
			int currentSplit, int splitSize) throws P1UnhandledException,
			P1SpaceRestoredException, P1ConnectionFailedException,
			P1MovedException, P1SpaceDisabledException {
		// The fixed seed makes every call draw the same sequence of random block sizes.
		Random rand = new Random(7);
		int origFileSize = fileSize;

		try {
			try {
				synchronized (this.session) {
					boolean limit = true;
					int min = 0;
					int offset = 0;
					// A positive write limit sends the file in blocks and saves progress;
					// otherwise the else branch sends it in one put.
					if (settings.writeLimit > 0) {
						min = settings.writeLimit;
						if (min >= settings.MINIMUM_WRITE_LIMIT)
							min = settings.MINIMUM_WRITE_LIMIT;
						// Files no larger than min go as a single block, with no progress saved.
						if (fileSize <= min)
							limit = false;
						// the default write limit selects randomized block sizes
						if (settings.writeLimit == Settings.DEFAULT_WRITE_LIMIT)
							min = 20 * 1024;
						if (limit == true) {
							if (settings.writeLimit != Settings.DEFAULT_WRITE_LIMIT) {
								if (state.currentBlockSize > 0) {
									// The block grows only if its timing started no more than
									// INC_WAIT_TIME ago. The timer then restarts, and the size is
									// capped at writeLimit.
									if (state.timeOfBlockTransfer != 0
											&& state.timeOfBlockTransfer
													+ settings.INC_WAIT_TIME >= System
														.currentTimeMillis()) {
										state.timeOfBlockTransfer = System
												.currentTimeMillis();
										state.currentBlockSize = state.currentBlockSize
												+ adjustAmountUp(state.currentBlockSize);
										if (state.currentBlockSize > settings.writeLimit)
											state.currentBlockSize = settings.writeLimit;
									}
								} else {
									// With no block size yet, start at the write limit and clear
									// the timer.
									state.timeOfBlockTransfer = 0;
									state.currentBlockSize = settings.writeLimit;
								}
							}

							// Same file as the saved state: resume at the saved offset, which for
							// a split is the offset within that split, and send only the rest.
							if (remoteFileName.equals(state.getFile())) {
								offset = (currentSplit == -1 ? state.getOffset()
										: state.getSplitOffset());
								fileSize -= offset;
							} else {
								// A new file resets progress; a split after the first starts its
								// overall offset where the previous splits ended.
								if (currentSplit == -1) {
									state.setOffset(0);
									state.setFileSize(origFileSize);
								} else {
									state.setSplitOffset(0);
									state.setCurrentSplit(currentSplit);
									state.setFileSize(splitSize);

									if (currentSplit == 1) {
										state.setOffset(0);
										state.setLastSplitOffset(0);
									} else
										state.setOffset(state.getLastSplitOffset());
								}

								state.setLocalVersionID(serverVersionID);
								state.setFile(remoteFileName, from);
								state.save();
							}
						}
						int n;
						// Computed once and sent only with the last block.
						String md5 = state.getMD5(remoteFileName, from);

						while (fileSize > 0) {
							n = fileSize;
							if (limit == true) {
								if (settings.writeLimit == Settings.DEFAULT_WRITE_LIMIT)
									state.currentBlockSize = (20 + rand.nextInt(7)) * 1024;

								if (n > state.currentBlockSize)
									n = state.currentBlockSize;
							}
							// Repositions the rewindable source at offset so the put reads this
							// block.
							from.setStart(offset);
							// Decremented before the put, so a fileSize of 0 marks the last block,
							// which carries the MD5.
							fileSize -= n;
							try {
								if (fileSize == 0)
									session.put(makeAbsolute(remoteFileName), from,
											offset, n, false, md5);
								else
									session.put(makeAbsolute(remoteFileName), from,
											offset, n, false, null);
							} catch (Exception e) {
								if (e instanceof P1HttpException) {
									// A 417 clears the resume state: a whole-file upload restarts
									// from nothing, and a split restarts at its own beginning.
									if (((HttpException) e).getReasonCode() == 417) {
										if (currentSplit == -1) {
											state.setOffset(0);
											state.setSplitOffset(0);
											state.setFileSize(0);
											state.setLocalVersionID(0);
											state.setLastSplitOffset(0);
											state.setFile(null, null);
										} else {
											state.setOffset(state.getLastSplitOffset());
											state.setSplitOffset(0);
											state.setFileSize(splitSize);
											state.setFile(remoteFileName, null);
										}
										state.save();
									}
								} else
									session.setInvalid();

								if (limit == true && settings.writeLimit != Settings.DEFAULT_WRITE_LIMIT) {
									state.timeOfBlockTransfer = 0;
									// Adaptive mode shrinks the block after a failure. Example: n
									// of 300000 rounds to 262144, minus half gives 131072, which
									// is then raised to min if it falls below.
									state.currentBlockSize = roundAmount(n);
									state.currentBlockSize = state.currentBlockSize
											- adjustAmountDown(state.currentBlockSize);
									if (state.currentBlockSize < min)
										state.currentBlockSize = min;
								}
								// Rethrown so the finally closes the source and the outer catch
								// translates the failure.
								throw e;
							}
							offset += n;
							if (limit == true) {
								// Timing starts after a full-size block once the timer is clear;
								// the next call's growth check measures from this point.
								if (settings.writeLimit != Settings.DEFAULT_WRITE_LIMIT
										&& (state.timeOfBlockTransfer == 0)
										&& (n == state.currentBlockSize))
									state.timeOfBlockTransfer = System
											.currentTimeMillis();
								// Progress is saved after every block. For a split, the overall
								// offset is the previous splits' total plus the offset within this
								// split.
								if (currentSplit == -1) {
									state.setOffset(offset);
									state.setFileSize(origFileSize);
								} else {
									state.setSplitOffset(offset);
									state.setOffset(state.getLastSplitOffset() + offset);
									state.setCurrentSplit(currentSplit);
									state.setFileSize(splitSize);
								}
								state.setLocalVersionID(serverVersionID);
								state.save();
							}
						}
						// A finished split adds its size to the running total and moves state to
						// the next split at offset 0. Example: a lastSplitOffset of 1000 and a
						// split of 500 give 1500.
						if (currentSplit > -1 && fileSize == 0) {
							offset = state.getLastSplitOffset() + origFileSize;
							state.setLastSplitOffset(offset);
							state.setOffset(offset);
							state.setCurrentSplit(currentSplit + 1);
							state.setSplitOffset(0);
							state.save();
						}
					} else {
						// With no write limit, one put sends the whole file from its start,
						// together with the MD5.
						String md5 = state.getMD5(remoteFileName, from);
						from.setStart(0);
						session.put(makeAbsolute(remoteFileName), from, 0,
								fileSize, false, md5);
					}
				}
			} finally {
				// The source is closed whether or not the upload succeeded.
				if (from != null) {
					from.close();
				}
			}
		} catch (Exception e) {
			handleException(e);
		}
	}

	public void putFile(File from, String remoteFileName, WriterState state,
			int serverVersionID, int currentSplit, int splitSize)
			throws P1UnhandledException, P1SpaceRestoredException,
			P1ConnectionFailedException, P1MovedException,
			P1SpaceDisabledException {
		RewindableFileInputStream ris = null;
		try {
			// A missing local file becomes an unhandled error; otherwise the stream is closed by
			// the other putFile.
			ris = new RewindableFileInputStream(from);
		} catch (FileNotFoundException e) {
			throw new P1UnhandledException(e);
		}
		// The local file length is narrowed to int.
		putFile(ris, (int) from.length(), remoteFileName, state,
				serverVersionID, currentSplit, splitSize);
	}

	public void renameFile(String remoteFileName, String newName)
			throws P1UnhandledException, P1SpaceRestoredException,
			P1ConnectionFailedException, P1MovedException,
			P1SpaceDisabledException, P1NoSuchFileException {
		try {
			synchronized (this.session) {
				// Logs in again before each rename; only IOException is translated here.
				session.login();
				session.rename(makeAbsolute(remoteFileName), newName);
			}
		} catch (IOException e) {
			handleException(e);
		}
	}

	public void deleteFile(String remoteFileName) throws P1UnhandledException,
			P1SpaceRestoredException, P1ConnectionFailedException,
			P1MovedException, P1SpaceDisabledException, P1NoSuchFileException {
		try {
			synchronized (this.session) {
				session.login();
				session.remove(makeAbsolute(remoteFileName));
			}
		} catch (IOException e) {
			// A 404 becomes a missing-file error naming the name as given, not its absolute form.
			if (e instanceof HttpException && ((HttpException) e).getReasonCode() == 404)
				throw new P1NoSuchFileException(remoteFileName);
			handleException(e);
		}
	}

	public void deleteCommunity() throws P1NoSuchFileException,
			P1NoDataException, P1UnhandledException,
			P1SpaceRestoredException, P1ConnectionFailedException,
			P1MovedException, P1SpaceDisabledException {
		try {
			synchronized (this.session) {
				// Logs in again before the delete; any IOException goes through handleException.
				session.login();
				session.delete();
			}
		} catch (IOException e) {
			handleException(e);
		}
	}
}
