package com.drabedor.smb.server.disk;

import com.brimevan.p1.transfer.Handler;
import com.brimevan.p1.transfer.MessageQueue;
import com.drabedor.server.SrvSession;
import com.drabedor.server.core.DeviceContext;
import com.drabedor.server.core.DeviceContextException;
import com.drabedor.server.filesys.AccessDeniedException;
import com.drabedor.server.filesys.DiskDeviceContext;
import com.drabedor.server.filesys.DiskInterface;
import com.drabedor.server.filesys.DiskSizeInterface;
import com.drabedor.server.filesys.DiskVolumeInterface;
import com.drabedor.server.filesys.FileExistsException;
import com.drabedor.server.filesys.FileInfo;
import com.drabedor.server.filesys.FileName;
import com.drabedor.server.filesys.FileOpenParams;
import com.drabedor.server.filesys.NetworkFile;
import com.drabedor.server.filesys.SearchContext;
import com.drabedor.server.filesys.SrvDiskInfo;
import com.drabedor.server.filesys.TreeConnection;
import com.drabedor.server.filesys.VolumeInfo;
import com.drabedor.util.NameValue;
import com.drabedor.util.NameValueList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * This class implements a Brimevan P1 disk interface, virtual disk file system driver for 
 * access to Brimevan P1 versioned and BLOB file systems.
 *
 */
public class P1DiskDriver
	implements DiskInterface, DiskVolumeInterface, DiskSizeInterface { 
    private static String blobPath = "..\\database\\databases\\p1\\SysBlobs";
   

    private volatile long blobPathSize = -1L;
    private volatile long blobPathSizeRetrieveTime = -1L;
    
    private String source = "P1 Disk";
    
    private volatile Thread blobPathSizeGetThread = null;
    
	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	Date date = new Date();
	
	private String sourceEntry = "+" + source;

    private static final String DOS_SEPERATOR = "\\";

    private boolean minTrace = false;

    /**
     * Disk device context class for disk devices.
     */
    private DiskDeviceContext m_DiskDeviceContext;

    /**
     * Class constructor.
     */
    public P1DiskDriver() {
        
        File f = new File("_fileserver_min_trace.txt");
        // Minimal console tracing is switched on only by this file existing in the working
        // directory when the driver is built.
        if ( f.exists() ) minTrace = true;
    }

    /**
     * Called during server shutdown, shutdown P1 Database Access so
     * the database shuts itself down properly.
     */
    protected void finalize() throws Throwable {
        
        try {
           // The database access is shut down when this driver is finalized, and the superclass
           // finalizer still runs even if the shutdown throws.
           P1DBAccess.getInstance().shutdown();
        }
        finally {
           super.finalize();
        }
    }
    
	/**
	 * Return volume information details for this virtual filesystem
	 *
	 * @param ctx Device context.
	 * @return Volume information.
	 */
	public VolumeInfo getVolumeInformation(DiskDeviceContext ctx) {
        // Return a fixed volume label
		return new VolumeInfo( "TeamDrive" );
	}

    /**
     * Calls the c program GetFreeCurrentDiskSpace.exe to get the free disk space.
     * 
     * @return the free disk space
     */
    long getFreeCurrentDiskSpace() {
    	
        long freeSpace = 0;

        try {            
            Process process = Runtime.getRuntime().exec( "GetFreeCurrentDiskSpace.exe" );
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();            
            // The program has printed its answer: its streams are closed and the process ended.
            reader.close();
            process.destroy();
            
            // If the program prints nothing or something that is not a number, or cannot be
            // started, the exception is logged and 0 free space is returned.
            freeSpace = Long.parseLong(line);
           
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        return freeSpace;        
    }    
    
    /**
     * Get the current BLOB path size.  The size is computed asynchronously in the background and the
     * result is cached for a while.
     * 
     * @return the BLOB path size
     */
    synchronized long getBLOBPathSize() {

        // generate BLOB path size update thread 
        if (blobPathSizeGetThread == null && blobPathSizeRetrieveTime < System.currentTimeMillis() - 1000 * 60 * 30) {	        
            blobPathSizeGetThread = new Thread(new Runnable() {		
                public void run() {		    	    
                    // This runs on the background thread. The result can be -1 when the path is
                    // missing or -2 when the scan fails, and either value is cached for the next
                    // 30 minutes.
                    blobPathSize = getSizeOfPath(blobPath, 200);
    
                    blobPathSizeRetrieveTime = System.currentTimeMillis();
                    blobPathSizeGetThread = null;
                }
            }
            );
            blobPathSizeGetThread.start();		      
    
        }
        
        return blobPathSize;	 
        
    }
   
    /**
     * Returns the size of the given path
     * 
     * @param      path    the path to get the size of.
     * @param      sleep   the time to sleep before going to a new file
     * @return     the size of the given path, -1 if the path does not exist
     */
    static long getSizeOfPath(String path, int sleep) {
         File file = new File(path);
         if (!file.exists())
             return -1;
         return getSizeOfPath(file, sleep);
    }

    /**
     * Returns the size of the given file or directory.  The given file can be either a normal file
     * or a directory.
     * 
     * @param file the path to get the size of.
     * @param         sleep     the time to sleep before going to a new file
     * @return the size of the given file or directory
     */
    static long getSizeOfPath(File file, int sleep) {

		try {
			if (file.isFile())
				return file.length();
		
			// Each directory pauses for the given time before its children are listed, which
			// throttles the scan so it does not load the disk. With 200 ms, a tree of 50
			// directories takes at least 10 seconds.
			try { Thread.sleep(sleep); } catch (Exception e) { e.printStackTrace(); }
		
			// For a directory that cannot be read the array here can be null. The loop then
			// throws, and the catch below turns that into -2.
			File[] children = file.listFiles();
			long size = 0;
			
			for (int i = 0; i < children.length; i++) {
				 
			   if (children[i].isFile()) {
				   size += children[i].length();
			   }
			   else {				   
				   size += getSizeOfPath(children[i], sleep);
			   }
			}
		
			return size;		
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		
		// -2 is kept apart from -1 (the path does not exist). A failure in a subdirectory is added
		// as -2 into its parent's total, so the sum is off by 2 rather than flagged.
		return -2;		
    }
	

    /**
     * Return disk size and free space details.
     *
     * @param dctx DiskDeviceContext
     * @param diskDat SrvDiskInfo
     */
	public void getDiskInformation( DiskDeviceContext dctx, SrvDiskInfo diskDat) {
		
	    long blkSize = 2048;
		
	    diskDat.setBlockSize(blkSize);					
	    diskDat.setBlocksPerAllocationUnit(1);
	    	    
	    long blobSize = getBLOBPathSize();
	    long free = getFreeCurrentDiskSpace();
	    
	    // A BLOB size of -1 means the BLOB directory does not exist, and until the first
	    // background scan finishes the cached value is also -1. In that case a fixed 524288 units
	    // of 2048 bytes is reported as both free and total.
	    if (blobSize == -1)
	    {
		    diskDat.setFreeUnits(524288);
		    diskDat.setTotalUnits(524288);
	    }
	    else
	    {
		    diskDat.setFreeUnits(free / blkSize);
		    // Total space is reported as the BLOB store size plus the free space, both in 2048
		    // byte blocks. With 4096000 used and 2048000 free that is 3000 total units and 1000
		    // free units.
		    diskDat.setTotalUnits((blobSize + free) / blkSize);
	    }
	}

    private static int busyCount = 0;
    private static long lastActive = 0;
    private static Object busyLock = new Object();

    /**
     * Called at the start of a file server operation
     */
    public static void fileServerBusy() {

        synchronized (busyLock) {
            lastActive = System.currentTimeMillis();
            busyCount++;
        }
    }

    /**
     * Called at the end of a file server operation
     */
    public static void fileServerDone() {

        synchronized (busyLock) {
            // The count never drops below zero, even if a done call has no matching busy call.
            if (busyCount > 0) busyCount--;
        }
    }

    final private static String C_IGNORE_FILE_SERVER_BUSY_FILE = "_ignore_fileserver_busy.txt";
    private static File ignoreFileServerBusyFile = new File(C_IGNORE_FILE_SERVER_BUSY_FILE);
    
    /**
     * Determine whether the server is busy.  Do not return
     * true if C_IGNORE_FILE_SERVER_BUSY_FILE exists.
     * 
     * @return 
     * 		true if busy
     */
    public static boolean isFileServerBusy() {
    	
    	 // When this file exists in the working directory the busy check always reports idle.
    	 if (ignoreFileServerBusyFile.exists())
    		 return false;
        // The server also counts as busy for one second after the last operation started, which
        // covers the gap between back-to-back requests. The busy state is read without taking
        // busyLock.
        return busyCount > 0 || System.currentTimeMillis() < (lastActive + 1000);
    }

	protected FileInfo buildFileInformation( String path) {
		
		Log.trace(source, path);
		
        String[] paths = FileName.splitPath( path, File.separatorChar);
		
		if ( paths[1] != null) {
			
            File fl = new File(paths[0], paths[1]);
			
			if ( fl.exists() && fl.isFile()) {
				
			    // Create the file information

			    long size = fl.length();
			    // Round the length up to the next multiple of 0x20000 (128 KB): 0x01FFFF is added
			    // and the low 17 bits are masked off. A 1 byte file gives 131072 and a 131073 byte
			    // file gives 262144, while 0 stays 0.
			    long allocSize = (size + 0x01FFFF) & 0xFFFFFFFFFFFE0000L;
				
			    // Set the file attributes (0x10 directory, 0x01 read-only, 0x02 hidden)
				
			    int attr = 0;
				
				if ( fl.isDirectory())
					attr = 0x10;
				if ( fl.canWrite() == false)
					attr += 0x01;
	
				if (paths[1].equalsIgnoreCase("Desktop.ini") || paths[1].equalsIgnoreCase("Thumbs.db"))
					attr += 0x02;
	
				FileInfo finfo = new FileInfo( paths[1], size, attr);
				finfo.setModifyDateTime( fl.lastModified());
				finfo.setAllocationSize( allocSize);
	
				// The file id is the hash of the full path, so the same path always gets the same
				// id, and two different paths can share one.
				finfo.setFileId( path.hashCode());
				
				return finfo;
			}
            File dir = new File( FileName.buildPath( paths[0], paths[1], null, File.separatorChar));

            if ( dir.exists()) {
				
			    // Set the file attributes
				
			    int attr = 0;
				
			    if ( dir.isDirectory())
			        attr = 0x10;
			    // paths[1] is known to be non-null in this branch, so the fallback to an empty
			    // name never applies.
			    FileInfo finfo = new FileInfo( paths[1] != null ? paths[1] : "", 0, attr);
			    // This uses the time of the file object, not of the directory object it was
			    // checked against.
			    finfo.setModifyDateTime( fl.lastModified());
			    finfo.setFileId( path.hashCode());
            
			    return finfo;
            }
		}
		else {
			
		    // The file path is a directory

            File dir = new File( paths[0]);

            if ( dir.exists()) {
			  
                // Set the directory attributes
				
                int attr = 0;
				
                if ( dir.isDirectory())
                    attr = 0x10;
	
                // In this branch paths[1] is null, so the entry always gets an empty name.
                FileInfo finfo = new FileInfo( paths[1] != null ? paths[1] : "", 0, attr);
                finfo.setModifyDateTime( dir.lastModified());
                finfo.setFileId( path.hashCode());
				
				return finfo;
            }
		}
		
		return null;
	}	


    public void closeFile( SrvSession sess, TreeConnection tree, NetworkFile file)
        throws java.io.IOException {
        
        Log.trace(sourceEntry, file);
        
        if (minTrace) {
			System.out.println("[minTrace] closeFile: " + file.getFullName() + ", delete on close: " + file.hasDeleteOnClose());
			System.out.flush();
        }

        fileServerBusy();
 
        try {

           if ( file instanceof P1NetworkFile ) {
              
        	   // Access the P1 Database Access object
        	   
        	   P1DBAccess p1DBAccess = P1DBAccess.getInstance();
        	   
        	   P1NetworkFile dskFile = (P1NetworkFile) file;
              
        	   // Close the file
        	   
        	   dskFile.closeFile();
              
        	   // Tell the PBT session that the file was closed
        	   
        	   if( dskFile.getFileId() != -1) {
        		   
        		   // An id of -1 means the file never received a database id, so no close
        		   // notification is sent.
        		   p1DBAccess.notifyPBTSessionOfFileClose( dskFile.getFileId());
        	   }
              
        	   // Check if the file is marked for delete on close
        	   
        	   if ( file.hasDeleteOnClose() == true && file.isDirectory() == false) {

        		   deleteFile( sess, tree, file.getFullName());
        	   }
           }
        }
        finally {
           
           fileServerDone();
        }
    }
    
    public void createDirectory( SrvSession sess, TreeConnection tree, FileOpenParams params)
        throws java.io.IOException {
       
        Log.trace(sourceEntry, params.getPath());
        if (minTrace) {
			System.out.println("[minTrace] createDirectory: " + params.getPath() + ", delete on close: " + params.isDeleteOnClose());
			System.out.flush();
	    }
       
        fileServerBusy();
        
        try {
        
           P1DBAccess p1DBAccess = P1DBAccess.getInstance();
               
           String name = params.getPath();
        	        	
           if ( p1DBAccess.isReadOnly( name )) {
              
        	  Log.trace( source, "Write access denied to: " + name);
        	  throw new AccessDeniedException( name );
           }
              
           p1DBAccess.createDirectory( name );
        }
        finally {	  
           
           fileServerDone();
        }
    }
    
    public NetworkFile createFile( SrvSession sess, TreeConnection tree, FileOpenParams params)
        throws java.io.IOException {
       
        Log.trace(sourceEntry, params.getPath());
        if (minTrace) {
			System.out.println("[minTrace] createFile: " + params.getPath() + ", delete on close: " + params.isDeleteOnClose());
			System.out.flush();
	    }
       
        String name = params.getPath();

        // An empty path is rejected before the busy counter is touched, so this throw needs no
        // matching done call.
        if ( name.length() == 0) {

        	Log.trace( source, "Write access denied to: " + name);
        	throw new AccessDeniedException( name );
        }
        
        fileServerBusy();
        
        try {
           // Access the P1 database
           P1DBAccess p1DBAccess = P1DBAccess.getInstance();
               
           // Paths under the temp files folder can be created even where isReadOnly would refuse
           // them. The same exception applies to rename targets.
           if ( p1DBAccess.isReadOnly( name ) && !name.startsWith("\\.temp_files_folder\\") ) {
              
        	     Log.trace( source, "Write access denied to: " + name);
        	     throw new AccessDeniedException( name );
           }
              
           // Check if the file exists

           if ( p1DBAccess.fileExists( name )) {

        	   Log.trace( source, "File already exists: " + name);
        	   throw new FileExistsException( "File already exists: " + name );
           }

           // Create the new file in the database

           p1DBAccess.createFile( name, params.getAttributes());
         
	      // Open the new file
	      
	      return this.openFile( sess, tree, params);
        }
        finally {  

           fileServerDone();
        }
    }

    /**
     * Delete an existing directory.
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @param dir String
     */
    public void deleteDirectory( SrvSession sess, TreeConnection tree, String dir)
	throws IOException {

        Log.trace(sourceEntry, dir );
        
        if (minTrace) {
			System.out.println("[minTrace] deleteDirectory: " + dir);
			System.out.flush();
	}

        fileServerBusy();

        try {

           // Access the P1 database
           P1DBAccess p1DBAccess = P1DBAccess.getInstance();
      
           // Check for a write permission
           if (p1DBAccess.isReadOnly(dir)) {
        	   Log.trace( source, "Write access denied to directory: " + dir );
        	   throw new AccessDeniedException( dir );
           }
           
            p1DBAccess.deleteDirectory( dir );
        } 
        finally {     
            fileServerDone();
        }
    }

    
    public void deleteFile( SrvSession sess, TreeConnection tree, String name)
	throws IOException {

        Log.trace(sourceEntry, name );
        
        if (minTrace) {
			System.out.println("[minTrace] deleteFile: " + name);
			System.out.flush();
	}

        fileServerBusy();

        try {
            // Access the P1 database
            P1DBAccess p1DBAccess = P1DBAccess.getInstance();
            
            if ( p1DBAccess.isReadOnly( name )) {
               
                Log.trace( source, "Write access denied to file: " + name );
                throw new AccessDeniedException( name );
            }
            
            p1DBAccess.deleteFile( name );
        } 
        finally {  
            fileServerDone();
        }
    }
    
    /**
     * Check whether a file or directory exists.
     *
     * @return 2 if a directory exists, 1 if a file exists, 0 otherwise
     */
    public int fileExists( SrvSession sess, TreeConnection tree, String name) {
	   
        Log.trace(source, name );
	
        if ( P1DBAccess.getInstance().directoryExists( name )) {
 
        	Log.trace( source, name + " - yes, directory");
        	return 2;
        } 
        else if ( P1DBAccess.getInstance().fileExists( name )) {
         
            Log.trace( source, name + " - yes, file");
            return 1;
        } 
        
        Log.trace( source, name + " - no");
        return 0;
    }

    /**
     * Flush the data for the specified file back to the virtual filesystem.
     *
     * @param sess Server session
     * @param tree Tree connection
     * @param file Network file
     */
    public void flushFile( SrvSession sess, TreeConnection tree, NetworkFile file)
	throws IOException {

        Log.trace(sourceEntry, file );
        
        if ( file instanceof P1NetworkFile ) {
		
            // Flush pending data to the file
            
        	P1NetworkFile dstFile = (P1NetworkFile) file;
            dstFile.flushFile();
        }
    }

    public FileInfo getFileInformation( SrvSession sess, TreeConnection tree, String name)
	throws IOException {
	
        Log.trace(source, "name: " + name);
        
        fileServerBusy();
      
        try {

        	FileInfo fi = P1DBAccess.getInstance().getFileInformation(name);
          
        	Log.trace(source, fi);
        	return fi;
        } 
        finally {    
            fileServerDone();
        }
    }

    /**
     * Determine if the disk device is read-only.
     *
     * @param sess Server session
     * @param ctx Device context
     * @return boolean true if the device is read-only, else false
     */
    public boolean isReadOnly( SrvSession sess, DeviceContext ctx)
	throws IOException {
  	
        Log.trace(sourceEntry, ctx.getDeviceName());
        return false;
    }
    
    /**
     * Open a file or directory.
     */
    
    public NetworkFile openFile( SrvSession sess, TreeConnection tree, FileOpenParams params)
        throws java.io.IOException {
          
        Log.trace(sourceEntry, params.getPath() );
        
        if (minTrace) {
			System.out.println("[minTrace] openFile: " + params.getPath() + ", delete on close: " + params.isDeleteOnClose());
			System.out.flush();
	}

        fileServerBusy();
     
        try {
           P1NetworkFile netFile = null;
              
           String name = params.getPath();

           P1DBAccess p1DBAccess = P1DBAccess.getInstance();
           
           boolean readOnly;
              
           if ( P1DBAccess.getInstance().directoryExists( name )) {
              
        	  readOnly = p1DBAccess.isReadOnly( name );
              
        	  // Open the folder (0x10 directory, 0x01 read-only)
        	  
        	  int attr = 0x10;
        	  
        	  if ( readOnly )
                attr += 0x01;
        	  
        	  // Directories are opened with a placeholder root path and file, and the read-only
        	  // bit is later replaced by setAttributes(0x10).
        	  netFile = new P1NetworkFile("\\", new File("\\"), false, attr, readOnly);
        	  netFile.setAttributes( 0x10);
        	  
              // End of if directory
           }
           else if (P1DBAccess.getInstance().fileExists( name )) {

        	  readOnly = p1DBAccess.isReadOnly( name );

              // Check if the file is read-only and the access is for write
              
              if (!params.isReadOnlyAccess() && readOnly) {
              
            	  throw new AccessDeniedException();
              }

              // Build the file attributes

              int attr = 0;
              
              if ( readOnly)
                 attr += 0x01;

              // Get the path to the file contents

              String dataPath = null;
              boolean fromWorkingCopy = true;
              
              // get path of working copy file 
              
              dataPath = p1DBAccess.getWorkingCopyImagePath( name );             

              // if no working copy set fromWorkingCopy to false and get data path to BLOB file
              
              if (dataPath == null) {
                 fromWorkingCopy = false;
                 dataPath = p1DBAccess.getBLOBFilePath( name );
              }
              
              // If the data for the file is not available then try to retrieve the BLOB file

              if ( dataPath == null) {
            	  
            	 // check if trying to load from the server is allowed, if not throw file not found
            	  
            	 if (! p1DBAccess.shouldTryToLoadFromServer( name )) {
                
            		 Log.trace( source, "File data cannot be retrieved: " + name);
            		 throw new java.io.FileNotFoundException(name);
            	 }
            	 
            	 // The BLOB is fetched only when it is missing locally and the database allows a
            	 // fetch. Either refusal is reported as file not found.
            	 if (! fetchCurrentVersionBLOBFromServer(name)) {
                
            		 Log.trace( source, "Error while retrieving data for file from server: " + name);
            		 throw new java.io.FileNotFoundException(name);              
            	 }                      
              
            	 // After a successful fetch the BLOB path is read again, since updateVersionBLOB
            	 // has registered the downloaded data.
            	 dataPath = p1DBAccess.getBLOBFilePath( name );
              }

              netFile = new P1NetworkFile( name, new File( dataPath ), fromWorkingCopy , attr, readOnly);
           } 
           else {
           
        	  Log.trace( source, "File not found: " + name);
        	  throw new java.io.FileNotFoundException( name );
           }

           // Set the file id

           netFile.setFileId( p1DBAccess.getDirectoryOrFileId( name ));

           // check if the file should be deleted when closing
           
           netFile.setDeleteOnClose( params.isDeleteOnClose() );
          
           // Check the network file access mode (0 read-only, 2 read/write)
           
           if ( params.isReadOnlyAccess() || readOnly ) {
            	
              netFile.setGrantedAccess(0);
           } 
           else {
            
              netFile.setGrantedAccess(2);
           }
           
           netFile.setFullName( name );
           p1DBAccess.notifyPBTSessionOfFileOpen( name );
           
           Log.trace( source, netFile );
           return netFile;       
        } 
        finally {         
            fileServerDone();
        }
    }
    
    /**
     * Fetch the BLOB data of the current version of a file from the server.
     *
     */
    boolean fetchCurrentVersionBLOBFromServer(String filepath) {		
        return fetchVersionBLOBFromServer(filepath, P1DBAccess.getInstance().getCurrentVersionLocalId( filepath ));
    }
    
    
    /**
     * Fetch the BLOB data of a file version from the server.
     *
     */
    boolean fetchVersionBLOBFromServer(String filepath, int localVersionId) {
    	
    	Log.trace( source, "path:" + filepath + ", localVersionId: " + localVersionId);
    	
        P1DBAccess p1DBAccess = P1DBAccess.getInstance();

        String path = p1DBAccess.getBLOBTempPathForLocalVersionId( localVersionId  );
        String globalVersionId = p1DBAccess.getGlobalIdForLocalVersionId( localVersionId );
        int communityId = p1DBAccess.getCommunityIdForPath( filepath );
        int splitCount = p1DBAccess.getVersionSplitCount( localVersionId );        
        String xmlDataServerURL = p1DBAccess.getCommunityURL( communityId );
        String fileServerCache = p1DBAccess.getFileServerCache( communityId );
        Handler messageHandler = null;
        
        try { 	
        	MessageQueue messageQueue = MessageQueue.getMessageQueue( xmlDataServerURL, fileServerCache);
        	messageHandler = messageQueue.getHandler( xmlDataServerURL, fileServerCache);

        	messageHandler.open( null, true );
        	
        	// The data is downloaded whole (split index -1: the queue joins the parts) into the temp
        	// path and only then registered with updateVersionBLOB, so a failed download leaves the
        	// version record untouched.
        	messageQueue.getMessageData( messageHandler, globalVersionId, path, -1, 0, -1L);
        
        	messageHandler.close( null, false );
            // The handler is cleared after a normal close so the finally block does not close it a
            // second time. On an exception the finally block closes it.
            messageHandler = null;
            p1DBAccess.updateVersionBLOB( localVersionId, path, splitCount);              
           
        }catch(Exception e) {  
        	
        	System.out.println("P1DiskDriver.fetchVersionBLOBFromServer() Exception caught:");        
        	e.printStackTrace();
        	
            return false;
        }
        finally {
        	
        	if (messageHandler != null)
        		messageHandler.close( null, false );
        }
        
        return true;
    }
    
    public int readFile( SrvSession sess, TreeConnection tree, NetworkFile file, byte[] buf, int bufPos, int siz, long filePos) throws java.io.IOException {

        Log.trace(sourceEntry, file );
        
        if (minTrace) {
			System.out.println("[minTrace] readFile: " + file.getName());
			System.out.flush();
	}

        if ( file.isDirectory() ) {
        	
        	throw new AccessDeniedException();
        }
      
        int rdlen = 0;
       
        if ( file instanceof P1NetworkFile ) {

           // Access the network file
           
        	P1NetworkFile dbFile = (P1NetworkFile) file;
           
           // Position the database file cursor
           
           if ( dbFile.currentPosition() != filePos) {
              
        	   dbFile.seekFile( filePos, 0);
           }
           
           rdlen = dbFile.readFile(buf, siz, bufPos, filePos);
           
           // An end-of-file result of -1 is reported to the caller as 0 bytes read.
           if (rdlen == -1) rdlen = 0;
        }
       
        return rdlen;
    }
    
    public void renameFile( SrvSession sess, TreeConnection tree, String fromName, String toName)
        throws IOException {
       
        Log.trace(sourceEntry, fromName + " -> " + toName );
        
        if (minTrace) {
			System.out.println("[minTrace] renameFile: " + fromName + " -> " + toName);
			System.out.flush();
	}

        fileServerBusy();
       
        try {
           // Access the P1 database
           P1DBAccess p1DBAccess = P1DBAccess.getInstance();

           // Check for a write permission on the source and destination
           if ( p1DBAccess.isReadOnly( fromName )) {

        	Log.trace( source, "Write access denied to: " + fromName);
        	throw new AccessDeniedException( fromName );
           }

           if ( p1DBAccess.isReadOnly( toName ) && !toName.startsWith("\\.temp_files_folder\\") ) {

        	Log.trace( source, "Write access denied to: " + toName);
        	throw new AccessDeniedException( toName );
           }

           // Check if the file exists
           if ( p1DBAccess.fileExists( toName )) {
              
        	Log.trace( source, "File already exists: " + toName);
        	throw new FileExistsException( "File already exists: " + toName );
           }

           p1DBAccess.renameFile( fromName, toName);
        } 
        catch (IOException ioex) {
           throw new AccessDeniedException(ioex.getMessage());
        } 
        finally {    
            fileServerDone();
        }
    }
    
    public long seekFile( SrvSession sess, TreeConnection tree, NetworkFile file, long pos, int typ)
        throws IOException {
       
       Log.trace(sourceEntry, file );
       
       if (minTrace) {
			System.out.println("[minTrace] seekFile: " + file.getName() + ", pos: " + pos + ", type: " + typ);
			System.out.flush();
       }
       
       // Seek to the required file position
       
       long filePos = 0;
       
       if ( file instanceof P1NetworkFile ) {
          
    	   filePos = ((P1NetworkFile) file).seekFile( pos, typ );
       }
       
       return filePos;
    }
    
    /**
     * Displays a JOptionPane message dialog
     * 
     * @param title   the title of the message dialog
     * @param message the message of the message dialog
     */
    public static void showMessageDialog(String title, String message) {
        
        JFrame frame = new JFrame();
        
        frame.setLocation(10, 10);
        frame.setSize(0, 0);
        frame.setUndecorated(true);
        frame.setVisible(true);
  
        // An invisible, undecorated, zero-sized frame is used as the parent so the dialog appears
        // near the top-left corner. The call blocks until the user dismisses it.
        JOptionPane.showMessageDialog(frame, title + ": " + message, "", JOptionPane.INFORMATION_MESSAGE);

        frame.setVisible(false);
    }
    
    public void setFileInformation( SrvSession sess, TreeConnection tree, String name, FileInfo info) 
        throws java.io.IOException {
       
        Log.trace(sourceEntry, name );
        Log.trace(source, info);
      
        // Access the P1 database
        
        P1DBAccess p1DBAccess = P1DBAccess.getInstance();
      
        // Check for a write permission
        
        if ( p1DBAccess.isReadOnly( name )) {
           
        	Log.trace( source, "Write access denied to: " + name );
        	throw new AccessDeniedException( name );
        }
      
        // Set the modified date/time for the file/directory
        
        if ( info.hasModifyDateTime()) {
           
        	// The shared date and formatter fields are reused on every call, so concurrent calls
        	// can mix up the logged time. The stored value comes from info and is not affected.
        	date.setTime(info.getModifyDateTime());

            Log.trace(sourceEntry, "Setting modified time: " + df.format(date) );
            if (minTrace) {
    			System.out.println("[minTrace] setFileInformation, setting modified time: " + name  + ", " + df.format(date) );
    			System.out.flush();
    	    }

            p1DBAccess.setModifiedTime( name, info.getModifyDateTime());
        }
      
        // Set the file/directory attributes
        
        if ( info.hasFileAttributes()) {
           
        	Log.trace( source, "Setting file attributes: " + info.getFileAttributes());
        	
        	if (minTrace) {
    			System.out.println("[minTrace] setFileInformation, setting file attributes: " + name  + ", " + info.getFileAttributes() );
    			System.out.flush();
    	    }
           p1DBAccess.setFileInformation( name, info);
        }
    }
    
    public SearchContext startSearch( SrvSession sess, TreeConnection tree, String searchPath, int attrib)
        throws FileNotFoundException {
       
        Log.trace(source, searchPath);
    
        P1SearchContext ctx = new P1SearchContext();
        
        ctx.initSearch( searchPath, attrib );
        
        return ctx;
    }
    
    public void truncateFile( SrvSession sess, TreeConnection tree, NetworkFile file, long siz)
        throws IOException {
       
        Log.trace(sourceEntry, file );
        
        if (minTrace) {
			System.out.println("[minTrace] truncateFile: " + file.getName() + ", size: " + siz);
			System.out.flush();
		}
       
        // Set the file length
       
        if ( file instanceof P1NetworkFile ) {
          
        	((P1NetworkFile) file).truncateFile( siz );
        }
    }
    
    public int writeFile( SrvSession sess, TreeConnection tree, NetworkFile file, byte[] buf, int bufoff, int siz, long fileOff)
        throws java.io.IOException {
       
        Log.trace(sourceEntry, file );
        
        if (minTrace) {
			System.out.println("[minTrace] writeFile: " + file.getName());
			System.out.flush();
		}
       
        // Write to the file
       
        if ( file instanceof P1NetworkFile ) {
          
        	P1NetworkFile dbFile = (P1NetworkFile) file;
         
        	if ( dbFile.isDirectory() || dbFile.isReadOnly()) {
            
        		throw new AccessDeniedException();
        	}

        	// Write the data block to the database file
        	
        	dbFile.writeFile( buf, siz, bufoff, fileOff );
        }

        // The requested size is always reported as written, even when the file is not a
        // P1NetworkFile.
        return siz;
    }
    
    /**
     * Create a disk device context for the disk interface.
     *
     * @param args NameValueList
     * @exception DeviceContextException Error occurred
     */
    public DeviceContext createContext( NameValueList args)
	throws DeviceContextException {

        Log.trace(sourceEntry, "" );
      
        // Make sure the P1 database access is initialised
        
        P1DBAccess.getInstance();
      
        // Find the local path
        
        NameValue nameVal = args.findItem( "LocalPath" );
        
        // LocalPath is required. Without it no context is created and the share cannot be set up.
        if ( nameVal != null) {
           
            // Create a disk device context for this device
            m_DiskDeviceContext = new DiskDeviceContext( nameVal.getValue());

            // return the disk device context object
            return m_DiskDeviceContext;
        }
        else {
  	  throw new DeviceContextException("LocalPath parameter not specified");
        }
    }

    /**
     * A tree connection has been opened to this disk device
     *
     * @param sess Session that opened the tree connection
     * @param tree Tree connection details
     */
    public void treeOpened( SrvSession sess, TreeConnection tree) {

        Log.trace(sourceEntry, "");
    }

    /**
     * A tree connection has been closed to this disk device
     *
     * @param sess Session that closed the tree connection
     * @param tree Tree connection details
     */
    public void treeClosed( SrvSession sess, TreeConnection tree) {
      
        Log.trace(sourceEntry, "");
    }
}
