package com.drabedor.smb.server.disk;

import com.drabedor.server.filesys.FileInfo;
import com.drabedor.server.filesys.SearchContext;

// DEBUG
/**
 * A class that encapsulates the search details during a file search and
 * outputs traces.
 */
public class P1LoggingSearchContext extends SearchContext {

	/**
	 * This wrapper traces under the same "+Disk" tag as the driver's entry traces, so both show up
	 * together.
	 */
	private String source = "+Disk";

	// Logged search context
	SearchContext search;

	/**
	 * Class constructor.
	 *
   * @param search Search context to log
	 */
	protected P1LoggingSearchContext(SearchContext search) {
		// This wrapper holds no search state of its own; every query is passed to the wrapped
		// context.
		this.search = search;
	}

	/**
	 * Return the resume id for the last file returned from the search.
	 * 
	 * @return int
	 */
	public int getResumeId() {

		// DEBUG
		Log.trace(source, "");

		// Exceptions from the wrapped search never reach the caller. They are traced and mapped to
		// a fallback: -1 here, false for the boolean queries and null for nextFileName.
		try {
			int ris = search.getResumeId();
			
			// DEBUG
			Log.trace(source, "returning: " + ris);

			return ris;
		} catch(Exception e) {
			// DEBUG
			Log.trace(source, e);
			return -1;
		}
	}

	/**
	 * Check if there are more files to return from this search.
	 * 
	 * @return boolean
	 */
	public boolean hasMoreFiles() {

		// DEBUG
		Log.trace(source, "");

		try {
			boolean mf = search.hasMoreFiles();

			// DEBUG
			Log.trace(source, "returning: " + mf);
			
			return mf;
		} catch(Exception e) {
			// DEBUG
			Log.trace(source, e);
			return false;
		}
	}

	/**
	 * Return a file information structure for a new file. The 'nextFileInfo()' method is called to
	 * get the information for the file.
	 * 
	 * @return FileInfo
	 */
	public FileInfo getEmptyFileInfo() {

		// DEBUG
		Log.trace(source, "");

		// This returns a fresh FileInfo without consulting the wrapped context.
		return new FileInfo();
	}

	/**
	 * Return the information for the next matching file in the search.
	 * 
	 * @param info FileInfo to place the file information into.
	 * @return boolean true if the file information is valid, else false
	 */
	public boolean nextFileInfo(FileInfo info) {
		
		// DEBUG
		Log.trace(source, "info.getFileName(): " + Log.filename(info.getFileName()));

		try {
			// The wrapped search fills the caller's info in place. The entry trace above shows its
			// name before the fill.
			boolean mfi = search.nextFileInfo(info);
			
			// DEBUG
			Log.trace(source, "returning: " + mfi);
			
			return mfi;
		} catch(Exception e) {
			// DEBUG
			Log.trace(source, e);
			return false;
		}
	}
	
	// Copies the FileInfo data from source into target (currently unused)
	private void copyFileInfo(FileInfo source, FileInfo target) {
		// The target is reset first, so fields not copied below do not carry over from an earlier
		// use of the same target.
		target.resetInfo();
		target.setAccessDateTime(source.getAccessDateTime());
		target.setAllocationSize(source.getAllocationSize());
		target.setCreationDateTime(source.getCreationDateTime());
		target.setFileAttributes(source.getFileAttributes());
		target.setFileId(source.getFileId());
		target.setFileName(source.getFileName());
		target.setFileSize(source.getSize());
		target.setModifyDateTime(source.getModifyDateTime());
		target.setPath(source.getPath());
		target.setShortName(source.getShortName());
	}

	/**
	 * Return the next file name.
	 * 
	 * @return String that contains the next file name, or null if there are no more files
	 */
	public String nextFileName() {

		// DEBUG
		Log.trace(source, "");

		try {
			String nfn = search.nextFileName();

			// DEBUG
			Log.trace(source, "returning: " + nfn);
			
			return nfn;
		} catch(Exception e) {
			// DEBUG
			Log.trace(source, e);
			return null;
		}
	}

	/**
	 * Restart a search at the specified resume point
	 * 
	 * @param resumeId int
	 * @return boolean true if the search was restarted successfully, else false
	 */
	public boolean restartAt(int resumeId) {

		// DEBUG
		Log.trace(source, Integer.toString(resumeId));

		try {
			boolean ra = search.restartAt(resumeId);
			
			// DEBUG
			Log.trace(source, "returning: " + ra);
			
			return ra;
		} catch(Exception e) {
			// DEBUG
			Log.trace(source, e);
			return false;
		}
	}

	/**
	 * Restart a search at the specified file
	 * 
	 * @param info FileInfo
	 * @return boolean true if the search was restarted successfully, else false
	 */
	public boolean restartAt(FileInfo info) {
		
		// DEBUG
		Log.trace(source, "info.getFileName(): " + Log.filename(info.getFileName()));
		
		try {
			boolean ra = search.restartAt(info);

			// DEBUG
			Log.trace(source, "returning: " + ra);

			return ra;
		} catch(Exception e) {
			// DEBUG
			Log.trace(source, e);
			return false;
		}
	}
} // end of class P1LoggingSearchContext
