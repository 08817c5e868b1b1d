package com.drabedor.smb.server.disk;

import com.drabedor.server.SrvSession;
import com.drabedor.server.core.DeviceContext;
import com.drabedor.server.core.DeviceContextException;
import com.drabedor.server.filesys.DiskInterface;
import com.drabedor.server.filesys.FileOpenParams;
import com.drabedor.server.filesys.NetworkFile;
import com.drabedor.server.filesys.SearchContext;
import com.drabedor.server.filesys.TreeConnection;
import com.drabedor.util.NameValueList;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * This class acts as a wrapper for a P1-Disk-Driver and outputs tracing
 * information.
 * 
 * It looks for the file PrimeSharing.exe, and if present uses a
 * P1DiskDriver. Otherwise it uses a JavaFileDiskDriver.
 */
public class P1LoggingDiskDriver implements DiskInterface {
	
	/**
	 * Constructor traces go under source; per-call entry, result and failure traces go under
	 * sourceEntry.
	 */
	private String source = "Disk";
	private String sourceEntry = "+Disk";
	
	// Logged driver
	
	private DiskInterface driver;

	/**
	 * Class constructor.
	 */
	public P1LoggingDiskDriver() {
		// Check if we have the PrimeSharing.exe executable.
		// If yes, use a P1DiskDriver.
		// Otherwise, use a JavaFileDiskDriver.
		
		if(new File("PrimeSharing.exe").exists()) {
			// Only NoClassDefFoundError is caught here. On that error the trace is printed and
			// driver stays null.
			try {
				driver = new P1DiskDriver();
				Log.trace(source, "Using P1DiskDriver");
			} catch (java.lang.NoClassDefFoundError e) {
				e.printStackTrace();
			}
		} else {
			try {
				driver = new JavaFileDiskDriver();
				Log.trace(source, "Using JavaFileDiskDriver");
			} catch (java.lang.NoClassDefFoundError e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Close a file on the file system.
	 * 
	 * @param sess   Session details
	 * @param tree   Tree connection details
	 * @param file   Network file context to close
	 */
	public void closeFile(SrvSession sess, TreeConnection tree, NetworkFile file)
		throws java.io.IOException {

		// DEBUG
		Log.trace(sourceEntry, Log.filename(file.getName()));
		Log.trace(sourceEntry, file);
		
		// Call logged driver method
		try {
			// Every delegating method follows this pattern. It traces the failure and rethrows the
			// same exception, so callers see exactly what the wrapped driver threw.
			driver.closeFile(sess, tree, file);
		} catch(java.io.IOException e) {
			Log.trace(sourceEntry, e);
			throw e;
		}
	}

	/**
	 * Create a new directory on the file system
	 * 
	 * @param sess   Session details
	 * @param tree   Tree connection details
	 * @param params Folder parameters
	 */
	public void createDirectory(SrvSession sess, TreeConnection tree, FileOpenParams params)
		throws java.io.IOException {

		// DEBUG
		Log.trace(
			sourceEntry,
			Log.filename(params.getPath())
			+ ", params.getAttributes(): " + params.getAttributes());
			
		// Call logged driver method
		try {
			driver.createDirectory(sess, tree, params);
		} catch(java.io.IOException e) {
			Log.trace(sourceEntry, e);
			throw e;
		}
	}

  /**
   * Create a new file on the file system.
   * 
   * @param sess      Session details
   * @param tree      Tree connection details
   * @param params    File/directory parameters
   */
  public NetworkFile createFile( SrvSession sess, TreeConnection tree, FileOpenParams params)
  	throws java.io.IOException {
  	
		// DEBUG
		Log.trace(
			sourceEntry,
			Log.filename(params.getPath())
			+ ", params.getAttributes(): " + params.getAttributes());

		// Call logged driver method
		NetworkFile result;
		try {
			result = driver.createFile(sess, tree, params);
		} catch(java.io.IOException e) {
			Log.trace(sourceEntry, e);
			throw e;
		}

		// DEBUG
		Log.trace(sourceEntry, "returning (see following lines):");
		// The result is traced only after a successful call. A failure leaves through the catch
		// above without reaching this trace.
		Log.trace(sourceEntry, result);

		return result;
  }

	/**
	 * Delete a directory on the file system.
	 * 
	 * @param sess Session details
	 * @param tree Tree connection details
	 * @param dir  Directory path
	 */
	public void deleteDirectory(SrvSession sess, TreeConnection tree, String dir)
		throws java.io.IOException {

		// DEBUG
		Log.trace(sourceEntry, Log.filename(dir));

		// Call logged driver method
		try {
			driver.deleteDirectory(sess, tree, dir);
		} catch(java.io.IOException e) {
			Log.trace(sourceEntry, e);
			throw e;
		}
	}

	/**
	 * Delete a file on the file system.
	 * 
	 * @param sess Session details
	 * @param tree Tree connection details
	 * @param name Name of file to delete
	 */
	public void deleteFile(SrvSession sess, TreeConnection tree, String name)
		throws java.io.IOException {
		
		// DEBUG
		Log.trace(sourceEntry, Log.filename(name));

		// Call logged driver method
		try {
			driver.deleteFile(sess, tree, name);
		} catch(java.io.IOException e) {
			Log.trace(sourceEntry, e);
			throw e;
		}
	}

	/**
	 * Check if the specified file exists, and whether it is a file or directory.
	 * 
	 * @param sess Session details
	 * @param tree Tree connection
	 * @param name Path to check
	 * @return int 1=file exists, 2=directory exists, -1 if the driver failed
	 */
	public int fileExists(SrvSession sess, TreeConnection tree, String name) {
		
		// DEBUG
		if(!name.equals("") && !name.equals("\\")) {
			// Empty and root paths are traced neither before nor after the call. The driver is
			// still called for them.
			Log.trace(sourceEntry, Log.filename(name));
		}

		// Call logged driver method
		int fileExists = -1;
		// Any exception from the driver is traced and swallowed, and the initial -1 is returned
		// instead.
		try {
			fileExists = driver.fileExists(sess, tree, name);
		} catch(Exception e) {
			Log.trace(sourceEntry, e);
		}
		
		// DEBUG
		// Don't print for "" or "\\".
		if(!name.equals("") && !name.equals("\\")) {
			// 2 is traced as a directory and 1 as a file. Every other value, including the -1
			// failure value, is traced as "no".
			if(fileExists == 2) {
				Log.trace(sourceEntry, Log.filename(name) + " - yes, directory");
			} else if(fileExists == 1) {
				Log.trace(sourceEntry, Log.filename(name) + " - yes, file");
			} else {
				Log.trace(sourceEntry, Log.filename(name) + " - no");
			}
		}
		
		return fileExists;
	}

	/**
	 * Flush buffers for the file and sync to disk.
	 * 
	 * @param sess Session details
	 * @param tree Tree connection details
	 * @param file Network file context
	 */
	public void flushFile(SrvSession sess, TreeConnection tree, NetworkFile file)
		throws java.io.IOException {
		
		// DEBUG
		Log.trace(sourceEntry, Log.filename(file.getName()));
		Log.trace(sourceEntry, file);

		// Call logged driver method
		try {
			driver.flushFile(sess, tree, file);
		} catch(java.io.IOException e) {
			Log.trace(sourceEntry, e);
			throw e;
		}
	}

	/**
	 * Get file information about a file or folder.
	 * 
	 * @param sess Session details
	 * @param tree Tree connection details
	 * @param name File path.
	 * @return File information for the specified file.
	 */
	public com.drabedor.server.filesys.FileInfo getFileInformation(SrvSession sess, TreeConnection tree, String name)
		throws java.io.IOException {
		
		// DEBUG
		Log.trace(sourceEntry, Log.filename(name));
		
		// Call logged driver method
		com.drabedor.server.filesys.FileInfo result;
		try {
			result = driver.getFileInformation(sess, tree, name);
		} catch(java.io.IOException e) {
			Log.trace(sourceEntry, e);
			throw e;
		}

		// DEBUG
		Log.trace(sourceEntry, "returning (see following lines):");
		Log.trace(sourceEntry, result);

		return result;
	}

	/**
	 * Check if the device is read-only.
	 * 
	 * @param sess Session details
	 * @param ctx DeviceContext
	 * @return boolean
	 * @exception java.io.IOException
	 */
	public boolean isReadOnly(SrvSession sess, DeviceContext ctx) throws java.io.IOException {
		
		// DEBUG
		Log.trace(sourceEntry, ctx.getDeviceName());

		// Call logged driver method
		boolean isReadOnly = false;
		try {
			isReadOnly = driver.isReadOnly(sess, ctx);
		} catch(java.io.IOException e) {
			Log.trace(sourceEntry, e);
			throw e;
		}

		// DEBUG
		Log.trace(sourceEntry, "returning: " + isReadOnly);

		return isReadOnly;
	}

	/**
	 * Open a file on the file system.
	 * 
	 * @param sess   Session details
	 * @param tree   Tree connection details
	 * @param params File open parameters
	 */
	public NetworkFile openFile(SrvSession sess, TreeConnection tree, FileOpenParams params)
		throws java.io.IOException {

		// DEBUG
		Log.trace(sourceEntry, Log.filename(params.getPath()));

		// Call logged driver and log result
		NetworkFile networkFile = driver.openFile(sess, tree, params);
		// This method has no catch, so an exception from driver.openFile passes through without a
		// trace here.
		Log.trace(sourceEntry, "returning (see following lines):");
		Log.trace(sourceEntry, networkFile);

		return networkFile;
	}

	/**
	 * Read a block of data from a file.
	 * 
	 * @param sess Session details
	 * @param tree Tree connection
	 * @param file Network file context
	 * @param buf  Buffer to return data to
	 * @param bufPos Starting position in the return buffer
	 * @param siz  Maximum size of data to return
	 * @param filePos Starting file position
	 * @return Number of bytes read
	 */
	public int readFile(
		SrvSession sess,
		TreeConnection tree,
		NetworkFile file,
		byte[] buf,
		int bufPos,
		int siz, long filePos)
		throws java.io.IOException {

		// DEBUG
		Log.trace(
			sourceEntry,
			Log.filename(file.getName())
			+ ", siz: " + siz
			+ ", filePos: " + filePos);
		Log.trace(sourceEntry, "file (method parameter; see following lines):");
		Log.trace(sourceEntry, file);
		
		// Call logged driver method
		int size = -1;
		try {
			size = driver.readFile(sess, tree, file, buf, bufPos, siz, filePos);
		} catch(java.io.IOException e) {
			Log.trace(sourceEntry, e);
			throw e;
		}

		// DEBUG
		Log.trace(sourceEntry, "returning: " + size);

		return size;
	}

	/**
	 * Rename a file.
	 * 
	 * @param sess Session details
	 * @param tree Tree connection details
	 * @param name Existing file name
	 * @param newName New file name
	 */
	public void renameFile(SrvSession sess, TreeConnection tree, String name, String newName)
		throws java.io.IOException {
		
		// DEBUG
		Log.trace(sourceEntry, Log.filename(name) + " -> " + Log.filename(newName));

		// Call logged driver method
		try {
			driver.renameFile(sess, tree, name, newName);
		} catch(java.io.IOException e) {
			Log.trace(sourceEntry, e);
			throw e;
		}
	}

	/**
	 * Seek to a new position in a file.
	 * 
	 * @param sess Session details
	 * @param tree Tree connection details
	 * @param file Network file context of file to seek
	 * @param pos  File position
	 * @param typ  Seek type
	 * @return New file position
	 */
	public long seekFile(SrvSession sess, TreeConnection tree, NetworkFile file, long pos, int typ)
		throws java.io.IOException {

		// DEBUG
		Log.trace(
			sourceEntry,
			Log.filename(file.getName())
			+ ", pos: " + pos
			+ ", typ: " + typ);
		Log.trace(sourceEntry, "file (method parameter; see following lines):");
		Log.trace(sourceEntry, file);
		
		// Call logged driver method
		long newPos = -1;
		try {
			newPos = driver.seekFile(sess, tree, file, pos, typ);
		} catch(java.io.IOException e) {
			Log.trace(sourceEntry, e);
			throw e;
		}

		// DEBUG
		Log.trace(sourceEntry, "returning: " + newPos);

		return newPos;
	}

	/**
	 * Set file information about a file or folder.
   *
   * @param sess      Session details
   * @param tree      Tree connection details
   * @param name      File or directory name
   * @param setToFile File information
	 */
	public void setFileInformation(SrvSession sess, TreeConnection tree, String name, com.drabedor.server.filesys.FileInfo setToFile)
		throws java.io.IOException {
		
		// DEBUG
		Log.trace(
			sourceEntry,
			Log.filename(name)
			+ ", setToFile.getFileAttributes(): " + setToFile.getFileAttributes()
		);
		Log.trace(sourceEntry, setToFile);

		// Call logged driver method
		try {
			driver.setFileInformation(sess, tree, name, setToFile);
		} catch(java.io.IOException e) {
			Log.trace(sourceEntry, e);
			throw e;
		}
	}

	/**
	 * Start a new search on the filesystem.
	 * 
	 * @param sess Session details
	 * @param tree Tree connection details
	 * @param searchPath File(s) to search for, can include wildcards
	 * @param attrib Attributes of the files/directories to search for
	 * @return SearchContext for the new search
	 */
	public com.drabedor.server.filesys.SearchContext startSearch(SrvSession sess, TreeConnection tree, String searchPath, int attrib)
		throws FileNotFoundException {
		
		// DEBUG
		if(!searchPath.equals("\\*")) {
			// The full "\\*" listing is not traced on entry, but it is still passed to the driver.
			Log.trace(sourceEntry, Log.filename(searchPath) + ", attrib: " + attrib);
		}

		// Call logged driver method
		SearchContext result = null;
		// A non-null search context is wrapped so that every later search step is traced. A null
		// result is returned unwrapped.
		try {
			result = driver.startSearch(sess, tree, searchPath, attrib);
			if(result != null) {
				result = new P1LoggingSearchContext(result);
			}
		} catch(FileNotFoundException e) {
			// FileNotFoundException is the only declared exception, so it is rethrown. Any other
			// exception is traced and leaves result null.
			Log.trace(sourceEntry, e);
			throw e;
		} catch(Exception e) {
			Log.trace(sourceEntry, e);
		}

		return result;
	}

	/**
	 * Truncate a file to the specified size.
	 * 
	 * @param sess Session details
	 * @param tree Tree connection details
	 * @param file Network file context
	 * @param siz  New file length
	 */
	public void truncateFile(SrvSession sess, TreeConnection tree, NetworkFile file, long siz)
		throws java.io.IOException {

		// DEBUG
		Log.trace(
			sourceEntry,
			Log.filename(file.getName()) + ", size: " + siz);
		Log.trace(sourceEntry, "file (method parameter; see following lines):");
		Log.trace(sourceEntry, file);
		
		// Call logged driver method
		try {
			driver.truncateFile(sess, tree, file, siz);
		} catch(java.io.IOException e) {
			Log.trace(sourceEntry, e);
			throw e;
		}
	}

	/**
	 * Write a block of data to a file.
	 * 
	 * @param sess Session details
	 * @param tree Tree connection details
	 * @param file Network file context
	 * @param buf  Data to write
	 * @param bufoff Offset within the buffer to start writing from
	 * @param siz  Data length
	 * @param fileoff File offset to write the data
	 * @return Actual number of bytes written
	 */
	public int writeFile(
		SrvSession sess,
		TreeConnection tree,
		NetworkFile file,
		byte[] buf,
		int bufoff,
		int siz, long fileoff)
		throws java.io.IOException {
	
		// DEBUG
		Log.trace(
			sourceEntry,
			Log.filename(file.getName())
			+ ", size: " + siz
			+ ", fileoff: " + fileoff);
		Log.trace(sourceEntry, "file (method parameter; see following lines):");
		Log.trace(sourceEntry, file);
		
		// Call logged driver method
		int bytesWritten = -1;
		try {
			bytesWritten = driver.writeFile(sess, tree, file, buf, bufoff, siz, fileoff);
		} catch(java.io.IOException e) {
			Log.trace(sourceEntry, e);
			throw e;
		}

		// DEBUG
		Log.trace(sourceEntry, "returning: " + bytesWritten);

		return bytesWritten;
	}

	/**
	 * Create an initial device context when the driver is created.
	 * 
	 * @param args NameValueList list of arguments.
	 * @return DeviceContext for the created filesystem.
	 */
	public DeviceContext createContext(NameValueList args)
		throws DeviceContextException {

		// DEBUG
		Log.trace(sourceEntry, "");
		
		// Call logged driver method
		try {
			// DeviceContextException propagates. Any other exception is traced and turns into a
			// null context.
			return driver.createContext(args);
		} catch(DeviceContextException e) {
			Log.trace(sourceEntry, e);
			throw e;
		} catch(Exception e) {
			Log.trace(sourceEntry, e);
			return null;
		}
	}

	/**
	 * Tree connection has been opened to this interface
	 * 
	 * @param sess   Server session
	 * @param tree   Tree connection.
	 */
	public void treeOpened(SrvSession sess, TreeConnection tree) {
		
		// DEBUG
		Log.trace(sourceEntry, "");
		
		// Call logged driver method
		try {
			// Tree open and close notifications never propagate driver exceptions; they are only
			// traced.
			driver.treeOpened(sess, tree);
		} catch(Exception e) {
			Log.trace(sourceEntry, e);
		}
	}

	/**
	 * Tree connection has been closed to this interface
	 * 
	 * @param sess   Server session
	 * @param tree   Tree connection.
	 */
	public void treeClosed(SrvSession sess, TreeConnection tree) {
		
		// DEBUG
		Log.trace(sourceEntry, "");

		// Call logged driver method
		try {
			driver.treeClosed(sess, tree);
		} catch(Exception e) {
			Log.trace(sourceEntry, e);
		}
	}
	
} // end of class P1LoggingDiskDriver
