package com.drabedor.smb.server.disk;

import com.drabedor.server.filesys.NetworkFile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

/**
 * Class to create a network file by opening it through the P1Api
 */
public class P1NetworkFile extends NetworkFile {

	//	Logging subsystem source name
	private String source = "P1 File";
	private String sourceEntry = "+P1 File";

	// Flags and state
	
	protected String m_WorkingCopyImagePath;
	private boolean m_HasBeenWrittenInto = false;
	// Shows whether the image we are writing into is the working copy.
	// Together with m_HasParentVersion and m_HadWorkingCopyUponOpen
	// determines whether we delete a useless working copy upon close.
	private boolean m_isWorkingCopyImage;
	// Shows whether the opened version had a parent version.
	// Together with m_isWorkingCopyImage and m_HadWorkingCopyUponOpen
	// determines whether we delete a useless working copy upon close.
	private boolean m_HasParentVersion;
	// Shows whether the file was already a working copy upon open.
	// Together with m_HasParentVersion and m_isWorkingCopyImage
	// determines whether we delete a useless working copy upon close.
	private boolean m_HadWorkingCopyUponOpen;

	// P1 file informations
	
	protected File m_file;
	protected String m_path;
	protected RandomAccessFile m_io;
	protected boolean m_eof;
	
	boolean m_closed = true;
	// This flag shows whether this or a derived image is opened for Read-Write
	// or Read-Only access.
	boolean isReadOnly = true;
	// Modification time of the version upon open, compared upon close
	private long m_VersionInitialModificationTime = -1;
	private int m_OpenedVersionId = -1;
	boolean calledTruncateFile = false;

	/**
	 * Class constructor.
	 * 
	 * @param fileName String
	 * @param p1File java.io.File
	 * @param isWorkingCopy boolean
	 * @param fileAttributes int
	 * @param readOnly boolean
	 */
	public P1NetworkFile(String fileName, File p1File, boolean isWorkingCopy, int fileAttributes, boolean readOnly) {
		super(fileName);
		m_path = fileName;
		m_isWorkingCopyImage = isWorkingCopy;
		
		// Store needed informations from DBAccess
		P1DBAccess p1DBAccess = P1DBAccess.getInstance();
		// -1 means no current version was found. In that case the file is treated as having no
		// parent version.
		m_OpenedVersionId = p1DBAccess.getCurrentVersionLocalId(m_path);
		if(m_OpenedVersionId != -1) {
			m_HasParentVersion = p1DBAccess.getParentVersionLocalId(m_OpenedVersionId) != -1;
		} else {
			m_HasParentVersion = false;
		}
		// A null time leaves the initial value at -1. closeFile compares against this value to
		// decide whether to write back the modification time.
		Date initModificationTime = p1DBAccess.getModifiedTime(m_path);
		if(initModificationTime != null) {
			m_VersionInitialModificationTime = initModificationTime.getTime();
		}
		m_HadWorkingCopyUponOpen = false;
		
		// Initialize other state and time information
		m_WorkingCopyImagePath = p1File.getAbsolutePath();
		// This replaces the false set above; whether the opened image was already a working copy
		// decides cleanup at close.
		m_HadWorkingCopyUponOpen = isWorkingCopy;
		m_file = p1File;
		setFileSize(m_file.length());
		m_eof = false;
		setModifyDate(m_file.lastModified());
		isReadOnly = readOnly;
		setAttributes(fileAttributes);
	}

	/**
	 * Return the file name.
	 * 
	 * @return String
	 */
	public String getName() {
		// This is the part after the last backslash. For example, "\\dir\\a.txt" gives "a.txt".
		// With no backslash, lastIndexOf returns -1 and the whole path is returned.
		return m_path.substring(
			m_path.lastIndexOf('\\')
			+ 1,
			m_path.length()
		);
	}

	/**
	 * Close the file.
	 * 
	 * @exception java.io.IOException
	 */
	public final void closeFile() throws java.io.IOException {

		// DEBUG
		Log.trace(sourceEntry, "file: " + m_path);
		// If the file was never opened, closing does nothing.
		if ( m_io == null)
			return;

		P1DBAccess p1DBAccess = P1DBAccess.getInstance();
		
		// Files that were never written into are just closed
		
		if(!m_HasBeenWrittenInto) {
			m_io.close();
			m_io = null;
			setClosed(true);
			return;
		}

		// Delete useless changes (recreated old state)

		if( 	!calledTruncateFile
					&&
					// The file is currently our working copy...
					(
						// ... and we actually created an image from the current version
					 	(
							m_isWorkingCopyImage
							&& !m_HadWorkingCopyUponOpen
					 	)
						// ... or we created a new working copy from a shared file that was before..
					 	||
					(
							m_isWorkingCopyImage
							&&	!m_HadWorkingCopyUponOpen
							// ... and had a parent version
							&& m_HasParentVersion
					)
				)
			// ... but only has useless changes
			&&
			(
					p1DBAccess.isFileWithUselessChangesType2(m_path)
			)
		)
		{
			// The uncommitted version is removed from the database first. The stream is closed
			// before the image file is deleted.
			p1DBAccess.deleteUncommittedVersion(getFileId());
			m_io.close();
			m_io = null;
			new java.io.File(m_WorkingCopyImagePath).delete();
			setClosed(true);
			return;
		}
		
		// if we get here, the working copy contains the changed/correct version
		
		m_io.close();
		m_io = null;
		setClosed(true);
		
		// Update the modification time if it was not altered since opening
		
		long currentModTime = -1;
		Date modifiedTime = p1DBAccess.getModifiedTime(m_path);
		if(modifiedTime != null) currentModTime = modifiedTime.getTime();
			
		// The stored time is updated only when no truncate happened and the database time is
		// unchanged since open.
		if(	!calledTruncateFile
					&& currentModTime == m_VersionInitialModificationTime) 
			{
				// Adjust modification time of file
				long fileModTime = 0;
				try {
					fileModTime = new File(m_path).lastModified();
				} catch(Exception e) {
					e.printStackTrace();
				}
				// lastModified gives 0 for a missing file, so the current time is used instead.
				if(fileModTime == 0) {
					fileModTime = System.currentTimeMillis();
				}
				p1DBAccess.setModifiedTime(m_path, fileModTime);
				// keep the image's modification time in sync
				try {
					new File(m_WorkingCopyImagePath).setLastModified(
							fileModTime);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
	}

	/**
	 * Return the file current position within the file.
	 * 
	 * @return long
	 */
	public final long currentPosition() {
		// If the file is not open or the pointer cannot be read, the position is reported as 0.
		try {
			if ( m_io != null) {
			  Log.trace(source, m_io.getFilePointer() + "");
				return m_io.getFilePointer();
			}
		} catch ( Exception ex) {}
		
		Log.trace(source, "0");

		return 0L;
	}

	/**
	 * Flush the file to disk.
	 * 
	 * @exception java.io.IOException
	 */
	public final void flushFile() throws java.io.IOException {

		// DEBUG
		Log.trace(sourceEntry, "file: " + m_path);
		
		// Sync pushes the data to the storage device. Nothing happens when the file is not open.
		if ( m_io != null)
			m_io.getFD().sync();
	}

	/**
	 * Check if the end of file has been reached.
	 * 
	 * @return boolean
	 * @exception java.io.IOException
	 */
	public final boolean isEndOfFile() throws java.io.IOException {
		
		// DEBUG
		Log.trace(sourceEntry, "file: " + m_path);

				// If the file is not open, this always reports false.
				if ( m_io != null)
				if ( m_io.getFilePointer() == m_io.length())
				{
					Log.trace(source ,  "true");
					return true;
				}
				
			Log.trace(source, "false");
			
		return false;
	}

	/**
	 * Open the file.
	 * 
	 * @param createFlag boolean
	 * @exception java.io.IOException
	 */
	public final void openFile(boolean createFlag) throws java.io.IOException {

		// DEBUG
		Log.trace(sourceEntry, "file: " + m_path + " createFlag: " + createFlag);
		
		int retries = 0;
		
		// Retry a few times, waiting a second between attempts
		while(true) {
			try {
				
				// DEBUG
				Log.trace(source, "Creating RandomAccessFile on '" + m_file + "'");

				// Only a working copy image is opened read-write; any other image is opened
				// read-only.
				if(m_isWorkingCopyImage) { 
					m_io = new RandomAccessFile(m_file, "rw");
				} else {
					m_io = new RandomAccessFile(m_file, "r");
				}

			} catch (IOException e) {
				// The first attempt plus six retries gives at most seven attempts and six
				// one-second waits before the last IOException is rethrown.
				if(retries > 5) {
					e.printStackTrace();
					throw e;
				} else {
					retries ++;
					Log.trace(source, "Error creating RandomAccessFile on '" + m_file + "', retrying...");
					// An interrupt during the wait is ignored, and the retry loop continues.
					try { Thread.sleep(1000); } catch (InterruptedException ie) {}
				}
				continue;
			}
			break;
		}
		setClosed(false);
	}

	/**
	 * Read from the file.
	 * 
	 * @param buf byte[]
	 * @param size int
	 * @param pos int
	 * @param fileOff long
	 * @return int
	 * @exception java.io.IOException
	 */
	public final int readFile(byte[] buf, int size, int pos, long fileOff)
		throws java.io.IOException {

		// DEBUG
		Log.trace(sourceEntry,
			"file: " + m_path + " position: " + pos + " len: " + size + " fileOff: " + fileOff);

		if ( m_io == null)
			openFile(false);

		// The read starts at the current file pointer. fileOff appears only in the trace.
		int len = m_io.read(buf, pos, size);

		// DEBUG
		Log.trace(source, "number of bytes read: " + len);

		return len;
	}

	/**
	 * Seek to a specific point in the file
	 * 
	 * @param pos long
	 * @param typ int (0 = from start, 1 = from current position, 2 = from end of file)
	 * @return long
	 * @exception java.io.IOException
	 */
	public final long seekFile(long pos, int typ) throws java.io.IOException {
		
		// DEBUG
		Log.trace(sourceEntry, "file: " + m_path + " position: " + pos + " type: " + typ);

		if ( m_io == null)
			openFile(false);

		// A typ outside 0 to 2 leaves the pointer where it is.
		switch(typ) {
			case 0 :
				if( currentPosition() != pos )
					m_io.seek(pos);
				break;
			case 1 :
			{
				// For example, pointer 100 and pos -20 move the pointer to 80.
				long newpos = currentPosition() + pos;
				m_io.seek( newpos);
				break;
			}
			case 2:
			{
				// For example, length 500 and pos -10 move the pointer to 490.
				long newpos = m_io.length() + pos;
				m_io.seek( newpos);
				break;
			}
		}
		
		// DEBUG
		Log.trace(source, "currentPosition: " + currentPosition());

		return currentPosition();
	}

	/**
	 * Truncate the file to the specified size.
	 * 
	 * @param size long
	 * @exception java.io.IOException
	 */
	public final void truncateFile(long size) throws java.io.IOException {
		
		// DEBUG
		Log.trace(sourceEntry, "file: " + m_path + " to size: " + size);

		// From now on we are changing the image
		if(!m_isWorkingCopyImage)
			switchToWorkingCopyImage();
		
		// Open the file if not done already
		if ( m_io == null)
			openFile( true);

		m_io.setLength(size);
		// This flag makes closeFile keep the working copy and skip the modification-time update.
		calledTruncateFile = true;
	}

	/**
	 * Write a block of data to the file.
	 * 
	 * @param buf byte[]
	 * @param len int
	 * @param pos int
	 * @exception java.io.IOException
	 */
	public final void writeFile(byte[] buf, int len, int pos) throws java.io.IOException {
		
		// DEBUG
		Log.trace(sourceEntry, "file: " + m_path + " position: " + pos + " len: " + len);

		// The flag is set before the switch, so closeFile takes the versioning path even if the
		// switch then throws.
		m_HasBeenWrittenInto = true;

		// From now on we are changing the image
		if(!m_isWorkingCopyImage)
			switchToWorkingCopyImage();
		
		// Open the file if not done already
		if ( m_io == null)
			openFile( true);
		
		m_io.write( buf, pos, len);
	}

	/*
	 * Switches the file's m_io over to its working copy
	 * image. Writes (and thus default reads) happen in the
	 * image then.
	 */
	
	private void switchToWorkingCopyImage() throws java.io.IOException {

		// DEBUG
		Log.trace(sourceEntry, "file: " + m_path);

		// Writing to a read only file not allowed
		if(isReadOnly)
			throw new java.io.IOException("File is read only");

		// The old value of io is closed and replaced
		long currentPosition = 0;
		// The current position is carried over so that the new image continues at the same offset.
		if ( m_io != null) {
		
		// Get current position in file
		currentPosition = currentPosition();
		// Close file stream
		m_io.close();
		}
		// Create the mapped working copy
		P1DBAccess.getInstance().createNextVersion(m_path);
		// Change our path to go to the working copy path
		m_WorkingCopyImagePath = P1DBAccess.getInstance().getWorkingCopyImagePath(m_path);

		// DEBUG
		Log.trace(source, "Switching '" + m_path + "' to '" + m_WorkingCopyImagePath + "'");

		// isReadOnly has already been checked, so opening the image for writing is allowed here.
		m_io = new RandomAccessFile(m_WorkingCopyImagePath, "rw");
		m_io.seek(currentPosition);
		setClosed(false);
		m_isWorkingCopyImage = true;
	}

	/**
	 * Write a block of data to the file.
	 * 
	 * @param buf byte[]
	 * @param len int
	 * @param pos int
	 * @param fileOff long
	 * @exception java.io.IOException
	 */
	public final void writeFile(byte[] buf, int len, int pos, long fileOff) throws java.io.IOException {
		
		// DEBUG
		Log.trace(
			sourceEntry,
			"file: " + m_path
			+ " position: " + pos
			+ " len: " + len
			+ " fileOff: " + fileOff);

		m_HasBeenWrittenInto = true;

		// From now on we are changing the image
		if(!m_isWorkingCopyImage)
			switchToWorkingCopyImage();
		
		// Open the file if not done already
		if ( m_io == null)
			openFile( true);
		
		// Check if the file needs to be extended
		long flen = m_io.length();
		// For example, fileOff 1000, len 200 and length 800 extend the file to 1200. With len 0,
		// the file is still extended to fileOff.
		long endPos = fileOff + len;
		
		if ( endPos > flen )
			m_io.setLength( endPos);
	
		// If the length is zero then do nothing
		if ( len == 0)
			return;
		
		// An explicit seek is done because writes arrive at arbitrary offsets, not only
		// sequentially.
		m_io.seek( fileOff);
		m_io.write( buf, pos, len);
	}
} // end of class P1NetworkFile
