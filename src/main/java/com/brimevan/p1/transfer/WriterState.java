/*
 * Keeps the progress of one upload in a small key=value text file so a restart can resume it, and
 * reports progress as comma-separated lines over a named pipe. The constructor loads any saved
 * file into the fields, setters change them only in memory, and save rewrites the whole file from
 * them. When no file is set, save deletes the state file and resets the split to 1 instead. An MD5
 * of the current file's stream is kept beside its name and reused only while the name matches.
 */
package com.brimevan.p1.transfer;

import com.brimevan.p1.RewindableInputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class WriterState {

  private File saveFile;
  private String file;
  private int offset;
  private int filesize;
  private int localversionid;
  
  private int currentsplit;
  private int splitoffset;
  private int lastsplitoffset;
  
  /**
   * Counts progress calls for write states 1 and 3, so that only every fifth one reaches the pipe.
   */
  private int pipeCalls = 0;
  
  private String md5;
  
  public int currentBlockSize;
  public long timeOfBlockTransfer;

  public WriterState( File _saveFile ) {
    
    saveFile = _saveFile;
    currentBlockSize = 0;
    timeOfBlockTransfer = 0;
    // These defaults stand when no state file exists, and also when the file lacks these keys,
    // since loading overwrites only the keys it finds.
    currentsplit = 1;
    this.localversionid = -1;
    load();
  }

  public WriterState( String _saveFile ) {
      this( new File( _saveFile ) );
  }
  
  public void pipeProgress(int writeState, int localVersionID_)
  {
      // States 1 and 3 are throttled: calls one to four return at once, and the fifth is sent and
      // resets the counter. Any other state is sent on every call.
      if(writeState == 1 || writeState == 3)
      {
          pipeCalls++;
          
          if(pipeCalls < 5)
              return;
          else
              pipeCalls = 0;
      }
	  try
	  {
		  // Only states 2 and 4 flush the pipe, so that other lines may wait in its buffer.
		  boolean flush = (writeState == 2 || writeState == 4) ? true : false;
		  // The line has the form state,version,filesize,offset in US-ASCII, e.g. "4,17,2048,0".
		  NamedPipeWriter.write(new String((writeState+","+
				  localVersionID_+","+
	  			  filesize+","+
	  			  offset).getBytes("US-ASCII")), flush);
	  }
	  catch(UnsupportedEncodingException uee)
	  {
		  uee.printStackTrace();
	  }
  }

  public void saveEx() throws IOException
  {
    StringBuffer buffer = new StringBuffer();
    // A null file marks a finished transfer. Deleting the state file makes the next load fall back
    // to defaults, and this path sends nothing to the pipe.
    if (file == null)
    {
      setCurrentSplit(1);
      saveFile.delete();
      return;
    }
    else
    {
      buffer.append("File=");
      buffer.append(file);
      buffer.append("\n");
    }

    buffer.append("Offset=");
    buffer.append(offset);
    buffer.append("\n");

    buffer.append("Filesize=");
    buffer.append(filesize);
    buffer.append("\n");

    buffer.append("LocalVersionID=");
    buffer.append(localversionid);
    buffer.append("\n");

    buffer.append("currentsplit=");
    buffer.append(currentsplit);
    buffer.append("\n");

    buffer.append("splitoffset=");
    buffer.append(splitoffset);
    buffer.append("\n");

    buffer.append("lastsplitoffset=");
    buffer.append(lastsplitoffset);
    buffer.append("\n");

    if( md5 != null ) {
      buffer.append("MD5=");
      buffer.append(md5);
      buffer.append("\n");
    }
    
    String bufferAsString = new String(buffer);
    // The false argument overwrites rather than appends, so the file holds only the latest state.
    FileWriter writer = new FileWriter(saveFile, false);
    try {
      writer.write(bufferAsString, 0, bufferAsString.length());
      writer.flush();
    } finally {
      writer.close();
    }

    // inform fileserver
    pipeProgress(3,localversionid);
  }

  /**
   * Any failure is printed and dropped, so the old file may remain while the caller carries on.
   */
  public void save()
  {
      try
      {
          saveEx();
      }
      catch (Exception e)
      {
          e.printStackTrace();
      }
  }

  public void loadEx() throws IOException
  {
    BufferedReader reader = new BufferedReader(new FileReader(saveFile));
    try
    {

    // Only these fields are reset before parsing. The version id, split and MD5 keep their
    // in-memory values when their keys are absent.
    StringBuffer buffer = new StringBuffer();
    
    // default
    file = null;
    offset = 0;
    filesize = 0;
    splitoffset = 0;
    lastsplitoffset = 0;

    int ch;
    do
    {
	  // Read key
	  buffer.setLength(0);
	  // A key runs up to '='. If the stream ends first, the partial key is dropped and parsing
	  // stops.
	  ch = reader.read();
	  while(ch != '=' && ch != -1)
	  {
	    buffer.append((char)ch);
	    ch = reader.read();
      }
      String key = new String(buffer);     
    
	  if(ch == -1)
	    break;

	  // Read value
	  buffer.setLength(0);
      ch = reader.read();
      // A value runs to a newline or the end, so it may itself contain '='. Unknown keys are
      // skipped, and a non-numeric number throws out of loadEx with earlier keys already applied.
      while(ch != '\n' && ch != -1)
      {
		 buffer.append((char)ch);
	     ch = reader.read();
      }

	  // Which key do we have?
      if (key.equals("File"))
	  {
        file = new String(buffer);
	  }
	  else if (key.equals("Offset"))
      {
        offset = Integer.parseInt(new String(buffer));
      }
      else if (key.equals("Filesize"))
      {
        filesize = Integer.parseInt(new String(buffer));
      }
	  else if (key.equals("LocalVersionID"))
	  {
        localversionid = Integer.parseInt(new String(buffer));
	  }
	  else if (key.equals("currentsplit"))
	  {
		currentsplit = Integer.parseInt(new String(buffer));
	  }
	  else if (key.equals("splitoffset"))
	  {
        splitoffset = Integer.parseInt(new String(buffer));
	  }
	  else if (key.equals("lastsplitoffset"))
	  {
		lastsplitoffset = Integer.parseInt(new String(buffer));
	  }
      else if (key.equals("MD5"))
	  {
        md5 = new String(buffer);
	  }
    } while(ch != -1);

    }
    finally
    {
      reader.close();
    }
  }

  public void load()
  {
      // A missing file counts as no saved state and is silent. Any other error is only printed.
      try
      {
    	  loadEx();
      }
      catch (FileNotFoundException e)
      {
    	  // no saved state
      }
      catch (Exception e)
      {
          e.printStackTrace();
      }
  }


  public String getFile()
  {
    return file;
  }

  public int getOffset()
  {
    return offset;
  }
  
  public int getSplitOffset()
  {
    return splitoffset;
  }
  
  public int getLastSplitOffset()
  {
    return lastsplitoffset;
  }

  public int getCurrentSplit()
  {
     return currentsplit;
  }
  public int getLocalVersionID()
  {
     return localversionid;
  }

  /**
   * Hashes the whole stream in 64000-byte chunks and returns it as hex, or null on any failure.
   * The stream is rewound in every case so the caller can read it again from the start.
   */
  private String getMD5( RewindableInputStream fis ) {
    String digest = null;

    byte buffer[] = new byte[64000];
    int probeRead;
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");

      while((probeRead = ((InputStream)fis).read(buffer)) != -1)
      {
        md5.update(buffer, 0, probeRead);
      }
      digest = HttpSession.bin2Hex(md5.digest());
    }
    catch (Exception e)
    {
    	e.printStackTrace();
    	digest = null;
    }
    finally
    {
    	try
    	{
    		fis.rewind();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    return digest;
  }

  public String getMD5( String _file, RewindableInputStream fis ) {
    // Return the cached MD5 hash if it belongs to this file,
    // otherwise compute a hash for the stream.
    if( md5 != null ) {
      // A cached hash is reused only for the same name. Otherwise it is cleared and the stream is
      // hashed, but the new hash is not cached here.
      if( file.equals(_file) ) {
        return md5;
      }
      else {
        md5 = null;
      }
    }

    return getMD5( fis );
  }

  
  public void setFile( String file, RewindableInputStream fis ) {
    this.file = file;
    if( fis == null ) {
      md5 = null;
    }
    else {
      md5 = getMD5( fis );
    }
  }

  public void setOffset( int offset_ )
  {
    this.offset = offset_;
  }

  public void setSplitOffset( int splitoffset_ )
  {
    this.splitoffset = splitoffset_;
  }

  public void setLastSplitOffset( int lastsplitoffset_ )
  {
    this.lastsplitoffset = lastsplitoffset_;
  }
  
  public void setFileSize( int filesize_ )
  {
    this.filesize = filesize_;
  }

  public void setLocalVersionID( int localVersionID )
  {
    this.localversionid = localVersionID;
  }

  public void setCurrentSplit( int splitCounter )
  {
    this.currentsplit = splitCounter;
  }

}
