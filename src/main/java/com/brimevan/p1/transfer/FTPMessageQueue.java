/*
 * Keeps a numbered message queue on a remote file space, with message files under a log directory
 * (2000 per numbered subdirectory), placeholder files under free/ and payload files under data/. A
 * writer uploads a message under its globalId and then renames it into the next numbered log name.
 * On Unix servers it first claims a free/ placeholder by renaming it; on other servers it renames
 * directly and steps past names that are already taken. writePosition is the writers' starting
 * guess for the next number and is refreshed by an exponential-then-binary search over existing
 * names. A reader walks currentPosition, skips FS placeholders after a grace period, and fetches
 * payloads as whole files or numbered parts. Both positions live on this instance; lock and unlock
 * give callers a separate mutex over the same monitor.
 */
package com.brimevan.p1.transfer;

import com.brimevan.p1.P1Util;
import com.brimevan.p1.RewindableByteArrayInputStream;
import com.brimevan.p1.RewindableFileInputStream;
import com.drabedor.smb.server.disk.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;

public class FTPMessageQueue extends MessageQueue
{
   /**
    * Messages per log subdirectory: position p is stored as entry p%2000 of subdirectory p/2000,
    * so changing this value moves every existing position to a different file name.
    */
   public static int MAX_MESSAGES_IN_LOG = 2000;
   /**
    * How many positions past writePosition writers probe before searching again, and how many
    * placeholders queueUnixMessage keeps ahead of the slot it takes.
    */
   private static int FREE_SLOT_COUNT = 10;
   
   protected Settings settings = Settings.getInstance();
   /**
    * Set of directory paths reported as existing; every access synchronizes on the set itself.
    */
   private HashSet directoryCache;

   /**
    * Example: 123 yields hexChar[3], hexChar[2], hexChar[1], then hexChar[0] five more times.
    * Digits above the eighth are dropped.
    */
   protected String int2Dec(int i)
   {
      StringBuffer fmtNum = new StringBuffer(8*2);
      
      // emits the lowest 8 decimal digits, least significant first
      for (int pos = 0; pos<8; pos++)
      {
         fmtNum.append(hexChar[i%10]);
         i = i/10;
      }
   
      return fmtNum.toString();
   }
   
   /**
    * currentPosition is the next log number the reader fetches. writePosition is where writers
    * start looking, and only setCurrentPosition(int, String) can lower it.
    */
   int          currentPosition, writePosition;
   /**
    * Example: "3:17" gives 3*2000+17 = 6017 and "42" gives 42. Text that is not numeric throws
    * NumberFormatException from parseInt.
    */
   private int stringToPosition(String p)
   {
      if (p == null)
         return 0;
      
      // a restore position "<log>:<message>" from the history file, as getMessageFileName lays them out
      if (p.indexOf(':') != -1)
         return Integer.parseInt(P1Util.left(p, ":"))*MAX_MESSAGES_IN_LOG + Integer.parseInt(P1Util.right(p, ":"));
      return Integer.parseInt(p);
   }
   private String positionToString(int p)
   {
      return Integer.toString(p);
   }
   /**
    * Example: with recoveryNumber 0, position 6017 maps to "log/3L/17M"; with recoveryNumber 2 it
    * maps to "log2/3L/17M".
    */
   private String getMessageFileName(int p)
   {
      return "log"+recovery()+"/"+(p/MAX_MESSAGES_IN_LOG)+"L/"+(p%MAX_MESSAGES_IN_LOG)+"M";
   }
   private boolean isPositionBefore(int p1, int p2)
   {
      if (p1 < p2)
         return true;
      
      return false;
   }

   /**
    * Moving the reader also pushes writePosition up to at least p, so writers never start below a
    * number the reader has passed. writePosition is never lowered here.
    */
   private void setCurrentPosition(int p)
   {
      synchronized (this)
      {
         if (isPositionBefore(writePosition, p))
            writePosition = p;     
         currentPosition = p;
      }
   }
   /**
    * Only raises writePosition. When concurrent writers report position+1 in any order, the
    * highest value is kept.
    */
   private void setWritePosition(int p)
   {
      synchronized (this)
      {
         if (isPositionBefore(writePosition, p))
            writePosition = p;      
      }
   }

   private static long MAX_FREE_SLOT_WAIT = 60000; // max milliseconds to wait for a missing free slot
   /**
    * Selects the log directory: 0 means "log/" and any other value n means "log" followed by n.
    */
   int recoveryNumber;
   /**
    * Shared formatter and Date, reused by every communication log line of this instance.
    */
   SimpleDateFormat df = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSS");
   Date date = new Date();

   private String recovery()
   {
      if (recoveryNumber == 0)
         return "";
      
      return Integer.toString(recoveryNumber, 10);
   }
   
   /**
    * Builds an FTP handler bound to this queue and sets its URL and file-server cache before
    * returning it.
    */
   public Handler getHandler(String url, String fileServerCache) throws URISyntaxException
   {
      Handler handler = new FTP(this, false);

      handler.setURL(url);
      handler.setFileServerCache(fileServerCache);
      return handler;
   }

   /**
    * Assumes messages occupy contiguous numbers starting at writePosition-1 or earlier, and treats
    * writePosition-1 as existing without checking it. The result is the first missing number after
    * the last existing one.
    */
   private void findWritePosition(Handler handler) throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException
   {
      int position, candidate, step;
      
      step = 1;
      position = writePosition - 1;
      candidate = position;

      // exponential search for the first missing message
      while (handler.fileExists(getMessageFileName(candidate+step)))
      {
         position = candidate + step;
         step = step*2;
      }

      // binary search between the last existing and the first missing message
      candidate = candidate+step;
      // Example: writePosition 10 with messages 9..14 present. The probes at 10, 11 and 13 exist
      // and 17 is missing. Bisecting then finds 15 missing and 14 present, so the loop stops at
      // candidate 15.
      while (candidate > position + 1)
      {
         step = (candidate - position)/2;
         if (handler.fileExists(getMessageFileName(position+step)))
            position = position+step;
         else
            candidate = position+step;
      }

      // Because setWritePosition only raises, a search that starts from a stale value cannot move
      // writers backward.
      setWritePosition(candidate);
   }
   
   /**
    * The body "1.0,FS,;" is the free-slot marker that getMessage recognizes in its second field.
    */
   private void createSlot(Handler handler, int position) throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException
   {
      String dummyMessageString = "1.0,FS,;";
      byte[] messageBytes = dummyMessageString.getBytes();
      handler.putFile(new RewindableByteArrayInputStream(messageBytes), messageBytes.length, "free/"+position, null, 0, -1, 0);
      if (Log.logCommunicationEnabled)
      {
         date.setTime(System.currentTimeMillis());
         System.out.println(handler.getProtocol()+","+handler.getPath()+",put,createSlot "+"free/"+position+","+df.format(date));
      }
   }

   /**
    * Claims a slot by renaming a free/ placeholder into the log name, then moves the uploaded
    * message onto that same name. The rename acts as the claim, so two writers cannot both succeed
    * on one placeholder.
    */
   private void queueUnixMessage(Handler handler, String fileName) throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException, P1NoSuchFileException
   {
      boolean slotChosen = false;
      int position = 0;
      
      while (slotChosen == false)
      {
         position = writePosition;

         // look for a free slot
         while (handler.fileExists("free/"+position) == false)
         {
            position++;
            // After ten missing placeholders the write position is searched again. If the search
            // leaves it unchanged, ten new placeholders are created from there.
            if (position >= (writePosition+FREE_SLOT_COUNT))
            {
               int before = writePosition;
               findWritePosition(handler);
               if (before == writePosition)
                  for (int i=writePosition; i<(writePosition+FREE_SLOT_COUNT); i++)
                     createSlot(handler, i);
               position = writePosition;
            }
         }
         
         // before renaming free slot create as many free slots as delete mode allows for reuse
         int i = position;
         i += FREE_SLOT_COUNT;
         do
         {
            createSlot(handler, i);
            // Walks down from position+10, creating placeholders until it meets one that exists.
            // It stops at 0 or at writePosition so the walk is bounded.
            if (i==0 || i==writePosition)
               break;
            i--;
         } while (handler.fileExists("free/"+i) == false);
            
         // try to rename free slot to message, exception if it fails
         slotChosen = true;
         try
         {
            // A failure means another writer took this placeholder first, so the outer loop starts
            // over.
            handler.renameFile("free/"+position, getMessageFileName(position));
         }
         catch (P1NoSuchFileException p1e)
         {
            slotChosen = false;
         }
      }

      // If the process stops between the two renames, this log number holds the FS placeholder,
      // which getMessage skips after its wait.
      try
      {
         // write new message in renamed free slot
         handler.renameFile(fileName, getMessageFileName(position));
         setWritePosition(position+1);
      }
      catch (P1NoSuchFileException p1e)
      {
         System.out.println("This should not happen!");
         p1e.printStackTrace();
         throw p1e;
      }
   }

   /**
    * Renames the uploaded message straight into the log name at writePosition and retries at
    * higher numbers while the target name already exists.
    */
   private void queueWindowsMessage(Handler handler, String fileName) throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException, P1NoSuchFileException
   {
      int position = writePosition;
      while (true)
      {
         try
         {
            handler.renameFile(fileName, getMessageFileName(position));
            setWritePosition(position+1);   
            return;
         }
         catch (P1NoSuchFileException p1e)
         {
            // continue if message has not been renamed
            if (handler.fileExists(getMessageFileName(position)))
            {
               position++;
               // After ten taken names the write position is searched again and probing resumes
               // from it.
               if (position >= (writePosition+FREE_SLOT_COUNT))
               {
                  findWritePosition(handler);
                  position = writePosition;
               }
            }
            else
               throw p1e;
         }
         
      }
   }

   /**
    * With blockSize > 0 the file is sent as path_1, path_2, and so on. Example: 2500 bytes with
    * blockSize 1000 gives _1 with 1000 bytes, _2 with 1000 and _3 with 500. An empty file still
    * produces one empty path_1 because of the do-while. With blockSize <= 0 the file is sent whole
    * under path.
    */
   private void writeFileInBlocks(Handler handler, File file, String path, long blockSize, WriterState writer, int versionId, int split, int fileSize) throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException, P1NoSuchFileException
   {
      RewindableFileInputStream fileStream = null;
      try
      {
         fileStream = new RewindableFileInputStream(file);
      }
      catch (FileNotFoundException fnfe)
      {
         throw new P1UnhandledException(fnfe);
      }
      try
      {
         // save file in numbered blocks
         if (blockSize > 0)
         {
            long position = 0;
            long blockCount = 1;
            long bytesWritten = 0;
            long bytesLeft = (int)file.length();
            do
            {
               bytesWritten = bytesLeft; 
               if (bytesWritten > blockSize)
                  bytesWritten = blockSize;
               // Each block reuses the one stream, repositioned to the block's byte offset.
               fileStream.setStart((int)position);
               handler.putFile(fileStream, (int)bytesWritten, path+"_"+blockCount, writer, versionId,  split,  fileSize);
               blockCount++;
               position = position + bytesWritten;
               bytesLeft = bytesLeft - bytesWritten;
            } while (bytesLeft > 0);
         }
         // otherwise try to save whole portion
         else
         {
            handler.putFile(fileStream, (int)file.length(), path, writer, versionId, split, fileSize);
         }
      }
      finally
      {
         if (fileStream != null)
         {
            try
            {
               fileStream.close();
               fileStream = null;
            }
            catch (IOException ioe)
            {
               // A failure to close is printed and not rethrown, so the upload result stands.
               ioe.printStackTrace();
            }
         }
         fileStream = null;
      }
   }
   
   /**
    * Uploads an optional payload file, then builds and queues the log message. Only an unsplit
    * call (split -1) or the part where split equals splitCount writes and queues a message, so
    * earlier parts only upload data.
    */
   public void addMessage(Handler handler, String globalId, byte[] messageData, String fileName, WriterState writer, int versionId, int split, int splitCount, int fileSize) throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException, P1NoSuchFileException
   {
      // if there is a file to add
      if (fileName != null)
      {
         File file = new File(fileName);
         
         String appendPart = "";
         if (split!=-1)
            appendPart = "_"+split;
         // The directory is characters 16 to 18 of globalId, so a globalId shorter than 19
         // characters throws StringIndexOutOfBoundsException.
         writeFileInBlocks(handler, file, "data/" + globalId.substring(16,19) + "/" + globalId + appendPart, 0, writer, versionId, split, fileSize);
         if (Log.logCommunicationEnabled)
         {
            date.setTime(System.currentTimeMillis());
            System.out.println(handler.getProtocol()+","+handler.getPath()+",put,data "+globalId.substring(16,19) + "/" + globalId + appendPart+","+df.format(date));
         }
      }
      
      if (split==-1 || split == splitCount)
      {
         String messagePart = "ND";
         if (fileName!=null)
            messagePart="WD";

         // Example: "1.0,WD,<globalId>;" when a file was sent, or "1.0,ND,<globalId>;" otherwise.
         // messageData bytes follow the semicolon unchanged.
         String messageHead = "1.0," + messagePart +"," + globalId + ";";
   
         byte [] messageBytes = new byte [messageHead.length()+messageData.length];
         // Each head character is narrowed to its low 8 bits.
         for (int i=0; i<messageHead.length(); i++)
            messageBytes[i] = (byte)messageHead.charAt(i);
         System.arraycopy(messageData, 0, messageBytes, messageHead.length(), messageData.length);
   
         // The message is uploaded under its globalId first. The queue methods then rename it into
         // a numbered log name, so readers never see a partly written numbered message.
         String messageFile = "log"+recovery()+"/" + globalId;
         handler.putFile(new RewindableByteArrayInputStream(messageBytes), messageBytes.length, messageFile, writer, versionId, -1, fileSize);
         if (Log.logCommunicationEnabled)
         {
            date.setTime(System.currentTimeMillis());
            System.out.println(handler.getProtocol()+","+handler.getPath()+",put,message "+messageFile+","+df.format(date));
         }
   
         if (isUnixServer(handler))
            queueUnixMessage(handler, messageFile);
         else
            queueWindowsMessage(handler, messageFile);
      }
   }
   
   /**
    * Casts the handler, so a handler that is not an FTP instance throws ClassCastException.
    */
   public boolean isUnixServer(Handler handler)
   {
      return ((FTP)handler).isUnixServer();
   }

   /**
    * Example: recovery 2 while recoveryNumber is 0 resets writePosition to 0, and the call below
    * then raises it to the restored position.
    */
   public void setCurrentPosition(int recovery, String p)
   {
      // the log of another recovery number (a restored server) is written from its start
      if (recovery != recoveryNumber)
         writePosition = 0;
      recoveryNumber = recovery;
      setCurrentPosition(stringToPosition(p));
   }
   
   /**
    * Log position of the FS marker being waited on, and when the wait began.
    */
   int waitPosition = -1;
   long waitStart = 0;
   
   /**
    * Example: FS first seen at time t records t and returns true. Later calls for the same
    * position keep returning true until t+60000 ms has passed and then return false. A new
    * position restarts the timer.
    */
   private boolean waitForFreeSlot(int currentPosition)
   {
      if (currentPosition == waitPosition)
      {
         if (System.currentTimeMillis() > (waitStart+MAX_FREE_SLOT_WAIT))
            return false;
         else
            return true;
      }
      
      waitPosition = currentPosition;
      waitStart = System.currentTimeMillis();
      
      return true;
   }
   private boolean currentLogDirectoryExists = false;
   /**
    * Throws P1SpaceRestoredException when the space root exists but this recovery's log directory
    * does not. The flag is also set when the root is absent. Other exceptions are swallowed, so
    * the check runs again on the next call.
    */
   private void restoredCheck(Handler handler) throws P1SpaceRestoredException
   {
      // check only until the log directory has been found once
      if (currentLogDirectoryExists == false)
      {
         try
         {
            if (handler.directoryExists("") && !handler.directoryExists("log"+recovery()+"/"))
               throw new P1SpaceRestoredException("Log directrory "+recoveryNumber+" not found");
            else
               currentLogDirectoryExists = true;
         }
         catch (P1SpaceRestoredException e)
         {
            throw e;
         }
         catch (Exception e)
         {}
      }
   }
   
   public P1Message getMessage(Handler handler) throws P1NoSuchFileException, P1NoDataException, P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException
   {
      while (true)
      {
         String[] fields;
         StringBuffer message;
         try
         {
            // Reads the log message at currentPosition. A missing file means nothing has been
            // queued there yet, and null is returned after the restore check.
            message = handler.readFile(getMessageFileName(currentPosition), 0, 0);
            if (Log.logCommunicationEnabled)
            {
               date.setTime(System.currentTimeMillis());
               System.out.println(handler.getProtocol()+","+handler.getPath()+",get,message "+getMessageFileName(currentPosition)+","+df.format(date));
            }
         }
         catch (P1NoSuchFileException p1e)
         {
            if (Log.logCommunicationEnabled)
            {
               date.setTime(System.currentTimeMillis());
               System.out.println(handler.getProtocol()+","+handler.getPath()+",get,message "+getMessageFileName(currentPosition)+","+df.format(date));
            }
            restoredCheck(handler);
            return null;
         }
         catch (P1NoDataException p1e)
         {
            if (Log.logCommunicationEnabled)
            {
               date.setTime(System.currentTimeMillis());
               System.out.println(handler.getProtocol()+","+handler.getPath()+",get,message "+getMessageFileName(currentPosition)+","+df.format(date));
            }
            return null;
         }
         
         String messageString = message.toString();
         // Example: "1.0,WD,abc;xyz" gives fields ["1.0","WD","abc"] and header "xyz". For the FS
         // marker, split drops the trailing empty field, which the FS branch never reads.
         fields = P1Util.left(messageString, ";").split(",");
         String header = P1Util.right(messageString, ";");
         // Only major version 1 is accepted; 2.0 or higher is reported as a failed connection.
         if (Double.parseDouble(fields[0]) >= 2.0)
            throw new P1ConnectionFailedException(new IOException("Version greater than 1.x not supported"));
         String messagePart = fields[1];
         if (messagePart.equals("FS"))
         {
            // A placeholder may still be replaced by a writer between its two renames, so the
            // reader waits, returning null, before skipping it.
            if (waitForFreeSlot(currentPosition))
               return null;
            // Incremented directly rather than through setCurrentPosition, so skipping a
            // placeholder does not raise writePosition.
            currentPosition++;
         }
         else
         {
            FTPMessage fullMessage = new FTPMessage();
         
            fullMessage.hasData = messagePart.equals("WD");
         
            fullMessage.globalID = fields[2];
            fullMessage.header = P1Util.stringToBytes(header);
            // The stored next position lets the caller resume after this message.
            fullMessage.nextPosition = positionToString(currentPosition + 1);
            setCurrentPosition(currentPosition + 1);
            return fullMessage;
         }
      }
   }

   /**
    * blockNumber 0 reads path itself; any other number reads path_<blockNumber>. The same read is
    * repeated while the handler reports a partial result.
    */
   private void readFileBlock(Handler handler, String path, int blockNumber, File localFile) throws P1NoSuchFileException, P1NoDataException, P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException
   {
      boolean partial = false;
      do
      {
         // not partial on first file
         if (blockNumber == 0)
            partial = handler.readFile(path, 0, false, localFile, null, null, 0, -1);
         // all future files are partial
         else
            partial = handler.readFile(path+"_"+blockNumber, 0, true, localFile, null, null, 0, -1);
      } while (partial);
   }
   
   /**
    * Deletes data/<chars 16-18 of globalId>/<globalId>, with _<blockNumber> appended when
    * blockNumber > 0. A missing file propagates as P1NoSuchFileException.
    */
   public void deleteBlobData(Handler handler, String globalId, int blockNumber) throws P1NoSuchFileException, P1NoDataException, P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException
   {
      String blockName = "";
      if (blockNumber > 0)
         blockName = "_"+blockNumber;
      String path = "data/"+globalId.substring(16,19)+"/"+globalId+blockName;
      try
      {
         handler.deleteFile(path);
         if (Log.logCommunicationEnabled)
         {
            date.setTime(System.currentTimeMillis());
            System.out.println(handler.getProtocol()+","+handler.getPath()+",delete,data "+globalId.substring(16,19)+"/"+globalId+blockName+","+df.format(date));
         }
      }
      catch (P1NoSuchFileException p1e1)
      {
         throw p1e1;
      }
   }
   /**
    * Downloads the payload into dataFileName. It tries the undivided file first, then numbered
    * parts _1, _2, and so on until one is missing, which matches the naming in writeFileInBlocks.
    */
   public void getMessageData(Handler handler, String globalId, String dataFileName, int blockNumber, int originalSize, long fileOffset) throws P1NoSuchFileException, P1NoDataException, P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException
   {
      File localFile = new File(dataFileName);
      try
      {
         // Truncates earlier content so the local file holds only what these reads produce.
         if (localFile.length() > 0)
         {
            RandomAccessFile raFile = new RandomAccessFile(localFile, "rw");
            raFile.setLength(0);
            raFile.close();
            raFile=null;
         }
      }
      catch (IOException ioe)
      {
         throw new P1UnhandledException(ioe);
      }
      int partNumber = 1;
      String blockName = "";
      if (blockNumber > 0)
         blockName = "_"+blockNumber;
      String path = "data/"+globalId.substring(16,19)+"/"+globalId+blockName;
      try
      {
         readFileBlock(handler, path, 0, localFile);
         if (Log.logCommunicationEnabled)
         {
            date.setTime(System.currentTimeMillis());
            System.out.println(handler.getProtocol()+","+handler.getPath()+",get,data "+globalId.substring(16,19)+"/"+globalId+blockName+","+df.format(date));
         }
      }
      // if the undivided file does not exist, read its numbered parts
      catch (P1NoSuchFileException p1e1)
      {
         // get all parts
         while (true)
         {
            try
            {
               // Example: blockNumber 3 reads data/<dir>/<globalId>_3_1, then _3_2, and so on.
               path = "data/"+globalId.substring(16,19)+"/"+globalId+blockName;
               readFileBlock(handler, path, partNumber, localFile);
               partNumber++;
               if (Log.logCommunicationEnabled)
               {
                  date.setTime(System.currentTimeMillis());
                  System.out.println(handler.getProtocol()+","+handler.getPath()+",get,data "+globalId.substring(16,19)+"/"+globalId+blockName+","+df.format(date));
               }
            }
            catch (P1NoSuchFileException p1e2)
            {
               // A missing first part means the payload does not exist at all. A missing later
               // part marks the end of the parts.
               if (partNumber == 1)
                  throw p1e2;
               else
                  return;
            }
         }      
      }
   }   
   
   /**
    * Positions are compared as integers, so a "log:message" string is first converted to its
    * combined number.
    */
   public boolean isCurrentPositionBefore(String p)
   {
      return isPositionBefore(currentPosition, stringToPosition(p));
   }
   
   public String getCurrentPosition()
   {
      return positionToString(currentPosition);
   }
   /**
    * Position 0 is "0", the first log entry of the first subdirectory.
    */
   public String getInitialPosition()
   {
      return positionToString(0);
   }
   public FTPMessageQueue()
    {
       directoryCache = new HashSet();
    }

    /**
     * Reports only paths previously passed to directoryFound; it never checks the server.
     */
    public boolean doesDirectoryExists(String path)
    {
       synchronized(directoryCache)
       {
          return directoryCache.contains(path);
       }
    }

    public void directoryFound(String path)
    {
       synchronized(directoryCache)
       {
          directoryCache.add(path);
       }
    }


    public void createDepot(Handler handler) throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException
    {
       handler.createDirectory("");
    }
    /**
     * Refuses to create the space when the root exists or when the name deleteSpace renames to
     * exists. It then creates the root and the log/, free/ and data/ directories for recovery
     * number 0.
     */
    public void createSpace(Handler handler) throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException, P1SpaceExistsException
    {
       if (handler.directoryExists("") || handler.directoryExists("../*_deleted"))
          throw new P1SpaceExistsException("Space already exists");
      
       handler.createDirectory("");
       handler.createDirectory("log/");
       handler.createDirectory("free/");
       handler.createDirectory("data/");
    }

    /**
     * Creates the space with the log directory of previousRecovery and writes a one-line
     * history.log. Example line: "2 RESTORE 0 0 " followed by a "yyyy-MM-dd/HH:mm:ss" timestamp
     * and a newline.
     */
    public void createRestoredSpace(Handler handler, int previousRecovery) throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException, P1SpaceExistsException
    {
       SimpleDateFormat df = new SimpleDateFormat ("yyyy-MM-dd/HH:mm:ss");
       Date date = new Date();
              
       date.setTime(System.currentTimeMillis());
       byte [] historyLog = (previousRecovery+" RESTORE 0 0 "+df.format(date)+"\n").getBytes();
       
       if (handler.directoryExists("") || handler.directoryExists("../*_deleted"))
          throw new P1SpaceExistsException("Space already exists");
      
       handler.createDirectory("");
       handler.createDirectory("log"+previousRecovery+"/");
       handler.createDirectory("free/");
       handler.createDirectory("data/");
       handler.putFile(new RewindableByteArrayInputStream(historyLog), historyLog.length, "history.log", null, 0, -1, 0);
    }

   public void deleteSpace(Handler handler) throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException, P1NoDataException, P1NoSuchFileException
    {
       handler.renameFile("", "../*_deleted");
    }

   /**
    * Guarded by this object's monitor; true while some caller holds the lock taken by lock().
    */
   boolean ftpLock = false;
   /**
    * Not reentrant: a second call from the holder blocks forever. Interruptions during wait are
    * ignored and the wait resumes.
    */
   public synchronized void lock() 
   {
      try
      {
         while(ftpLock)
         {
            try 
              {
                wait();
              }
            catch (Exception e)
              {}
         }
          ftpLock = true;
      }
      catch (Exception e)
      {
         System.out.println("FTPMEssageQueue Exception caught:");
         e.printStackTrace();
      }
   }

   /**
    * Releases the lock without checking who holds it and wakes one waiting caller, so each lock()
    * must be paired with exactly one unlock().
    */
   public synchronized void unlock()
   {
     ftpLock = false;
     notify();
   }

}
