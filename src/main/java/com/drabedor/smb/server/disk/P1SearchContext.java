package com.drabedor.smb.server.disk;

import com.drabedor.server.filesys.FileInfo;
import com.drabedor.server.filesys.SearchContext;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public class P1SearchContext extends SearchContext{

	/**
	 * Class constructor.
	 */
	protected P1SearchContext()
	{
		super();
	}
	
	//	Source
	private String source = "P1 Search";
		
    //  Search path/details
    private int searchAttributes;

	//	File list
	private ArrayList fileList = new ArrayList();
	private int fileListIndex;
	private String searchPath;
	
	public int getResumeId(){
		//The file list index serves as the resume id,
		//so it can be passed back to restartAt(int)
        Log.trace(source, "");
        return fileListIndex;
	}
	public boolean hasMoreFiles(){
		//returns whether or not the current index is before
		//the last entry of the file list
		if (fileListIndex < (fileList.size()-1))
		{
            Log.trace(source, "returning: true");
			return true;
		}
        Log.trace(source, "returning: false");
        
		return false;	
	}
	private void clearFileList(){
		//just to make sure the data gets cleaned out
		//each time we perform a new search
		fileList.clear();
	}
	
	//Performs a search and fills the file list with the results
	public final void initSearch(String path, int attr) throws FileNotFoundException
	{
	    Log.trace(source, path);
		//	Save the search path
	    searchPath = path;
	    
	    //	Save the search attributes
	    searchAttributes = attr;
	    //clear out the file list
	    clearFileList();
	    fileListIndex = -1;
	    P1DBAccess.getInstance().performSearch(path, searchAttributes, fileList);
	    //performSearch throws when the search fails, so reaching here makes it valid
	    searchIsValid = true;
	} 
	
	public FileInfo getEmptyFileInfo(){
		return new FileInfo();
	}

    //Whether the search is valid; set once initSearch has performed the search
    private boolean	searchIsValid;

	
	/**
	 * Determine if the search is valid
	 * 
	 * @return boolean true if the search is valid, else false
	 */
	public final boolean isValidSearch()
	{
	    Log.trace(source, "");
		return searchIsValid;
	}

	
	
	//Returns information on the next file in the search as a FileInfo
	public boolean nextFileInfo(FileInfo finfo){
		Log.trace(source, finfo.getFileName());
		Log.trace(source, "info.getFileName(): " + finfo.getFileName());
		if (fileListIndex < (fileList.size()-1))
		{
		    fileListIndex++;
		    
		    //copy all the data from the list entry into the caller's FileInfo
		    copyFileInfo((FileInfo) (fileList.get(fileListIndex)), finfo);
		    
            Log.trace(source, "returning: true");
			return true;
		}
        Log.trace(source, "returning: false");
		return false;
	}
	
	//Copies the file details from one FileInfo to another
	private void copyFileInfo(FileInfo from, FileInfo to){
		to.resetInfo();
		
		to.setAccessDateTime(from.getAccessDateTime());
		to.setAllocationSize(from.getAllocationSize());
		to.setCreationDateTime(from.getCreationDateTime());
		to.setFileAttributes(from.getFileAttributes());
		to.setFileId(from.getFileId());
		to.setFileName(from.getFileName());
		to.setFileSize(from.getSize());
		to.setModifyDateTime(from.getModifyDateTime());
		to.setPath(from.getPath());
		to.setShortName(from.getShortName());
	}
	
	
	//Return the name of the next file in the search, or null
	public String nextFileName(){
        Log.trace(source, "");
		if (fileListIndex < (fileList.size()-1))
		{
		    fileListIndex++;
            Log.trace(source, "returning: " + ((FileInfo) fileList.get(fileListIndex)).getFileName());
			return ((FileInfo) fileList.get(fileListIndex)).getFileName();
		}
        Log.trace(source, "returning: null");
		return null;
	}
	
	//true if was able to reset the filelistindex
    public boolean	restartAt( int resumeId)
	{
        Log.trace(source, Integer.toString(resumeId));
		if(resumeId > fileList.size()-1){
			return false;
		}
		fileListIndex = resumeId;
		return true;
	}
	public boolean restartAt(FileInfo restartpoint){
		while(fileListIndex > -1){
			String currentName = ((FileInfo)(fileList.get(fileListIndex))).getFileName();
			String resetName = restartpoint.getFileName();
			if(currentName.compareTo(resetName) == 0){
				fileListIndex--;
				return true;
			}else{
				fileListIndex--;
			}
		}		
		return false;
	}
	
	

}
