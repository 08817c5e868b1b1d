/*
 * Keeps a message log on a remote store reached through a Handler. addMessage uploads a header
 * under messages/ and a data file under data/, then appends a "header,blob" line to the log.
 * getMessage reads the log back one line at a time and turns each line into a message with its
 * header attached. The read position, the buffered chunk and any partial line are kept in instance
 * fields, so setCurrentPosition must run before getMessage to choose the recovery folder and the
 * start point. When a file server cache is set, headers and data are copied there and read from it
 * first.
 */
package com.brimevan.p1.transfer;

import com.brimevan.p1.RewindableByteArrayInputStream;
import com.drabedor.smb.server.disk.Log;

import java.io.File;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class P1TransactionLog extends MessageQueue {

  private static final String LOG_SOURCE = "TransactionLog";

  /**
   * Number of characters requested per log read. The static block at the end lowers it in debug
   * mode.
   */
  private static int LOG_READ_SIZE = 5000;

  public static String REPEAT_MISSING_MESSAGES = "RepeatMissingMessages0000000000";

  /**
   * Global ID used for messages with no data file. getMessageData returns at once for it, and
   * addMessage logs it plus "D" as the blob name when fileName is null.
   */
  public static String EMPTY_FILENAME = "emptyFile0123456789012345678901";

  private static final int MAX_FILENAME_LENGTH = 32;

  private static final int MESSAGE_FILENAME_SIZE = 32;

  private static final int DATA_FILENAME_SIZE = 32;

  private static final char ENTRY_SEPARATOR = '\n';

  /**
   * readLogData renames last.log to a numbered log once the read offset reaches this size. In
   * debug mode it is 66*30-30 = 1950.
   */
  private static int MAX_LOGFILE_SIZE = 512000;

  private int MAX_RETRY_COUNT_DIR_CREATION = 5;

  /**
   * df and date are shared by every trace line, and date is reset to the current time just before
   * each format.
   */
  SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

  Date date = new Date();

  /**
   * Tries the file server cache first, then messages/<id>M on the store. A header read from the
   * store is written back to the cache. It returns null when the file is missing or has no data.
   */
  private byte[] getMessageHeader(Handler handler, String globalID)
      throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException,
      P1MovedException, P1SpaceDisabledException {
    try {
      StringBuffer headerData = null;
      boolean fromDisk = false;
      // fromDisk marks that the header came from the store rather than the cache, so only then is
      // it copied back to the cache below.
      if (handler.getFileServerCache() != null && handler.getFileServerCache().length() != 0) {
        headerData = handler.copyFromFileServer("messages\\" + globalID + "M");
      }
      if (headerData == null) {
        fromDisk = true;
        headerData =
            handler
                .readFile("messages/" + globalID + "M", 0, 0);
        if (Log.logCommunicationEnabled) {
          date.setTime(System.currentTimeMillis());
          System.out.println(handler.getProtocol() + "," + handler.getUser()
              + ",get,header " + globalID + "M," + df.format(date));
        }
      }
      // Each char is narrowed to its low byte, so the buffer is taken to hold one byte per char;
      // char 0x41 becomes byte 0x41.
      byte[] header = new byte[headerData.length()];
      for (int i = 0; i < headerData.length(); i++) {
        header[i] = (byte) headerData.charAt(i);
      }
      if (handler.getFileServerCache() != null && handler.getFileServerCache().length() != 0
          && fromDisk) {
        copyToFileServer(handler, header, "messages\\" + globalID + "M");
      }
      return header;
    } catch (P1NoSuchFileException e) {
      return null;
    } catch (P1NoDataException e) {
      return null;
    }
  }

  /**
   * Deletes data/<id>D, or data/<id>D_<index> for a split part, where index -1 means an unsplit
   * file. A missing file is passed on to the caller.
   */
  public void deleteBlobData(Handler handler, String globalID, int index)
      throws P1NoSuchFileException, P1NoDataException, P1UnhandledException,
      P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException,
      P1SpaceDisabledException {
    String fileName = "data/" + globalID + "D";
    if (index != -1) {
      fileName = fileName + "_" + index;
    }
    try {
      handler.deleteFile(fileName);
      if (Log.logCommunicationEnabled) {
        date.setTime(System.currentTimeMillis());
        System.out.println(handler.getProtocol() + "," + handler.getPath() + ",delete,data "
            + fileName + "," + df.format(date));
      }
    } catch (P1NoSuchFileException e) {
      throw e;
    }
  }

  /**
   * Downloads the data for globalID into the local file fileName. With a cache set, it first
   * copies from the cache and stops if that gives a non-empty file. Otherwise it reads
   * data/<id>D[_index] from the store, checks the length, and copies the result into the cache.
   */
  public void getMessageData(Handler handler, String globalID, String fileName, int index,
      int originalSize, long fileOffset) throws P1NoSuchFileException, P1NoDataException,
      P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException,
      P1MovedException, P1SpaceDisabledException {
    if (!globalID.equals(P1TransactionLog.EMPTY_FILENAME)) {
      File dataFile = new File(fileName);
      boolean finished = true;
      boolean copiedFromFileServer = false;
      String tmpFileName = "";
      // readFile fills readSize and readLength. If readSize stays -1, the length check below is
      // skipped.
      Handler.SizeValue readSize = handler.new SizeValue(-1);
      Handler.LengthValue readLength = handler.new LengthValue(-1);
      if (handler.getFileServerCache() != null && handler.getFileServerCache().length() != 0) {
        tmpFileName = "data\\" + globalID + "D";
        if (index != -1) {
          tmpFileName = tmpFileName + "_" + index;
        }
        try {
          handler.copyFromFileServer(tmpFileName, fileName);
        } catch (Exception ee) {
          // If the cache copy fails, the local file is reset to empty so that the length test
          // below sends the read to the store.
          ee.printStackTrace();
          try {
            dataFile.delete();
            dataFile.createNewFile();
          } catch (Exception ee2) {
            ee2.printStackTrace();
          }
        }
        // An empty file means the cache had nothing. copiedFromFileServer then records that the
        // cache should be filled once the download succeeds.
        if (dataFile.length() != 0) {
          return;
        } else {
          copiedFromFileServer = true;
        }
      }
      String tmpFile = "data/" + globalID + "D";
      if (index != -1) {
        tmpFile = tmpFile + "_" + index;
      }
      // readFile is called again for as long as it returns true.
      do {
        finished = handler.readFile(tmpFile, -1, true, dataFile, readSize, readLength, originalSize,
            fileOffset);
        if (Log.logCommunicationEnabled) {
          date.setTime(System.currentTimeMillis());
          System.out.println(handler.getProtocol() + "," + handler.getUser() + ",get,"
              + "data " + tmpFile + "," + df.format(date));
        }
      } while (finished);
      if (readSize.value != -1) {
        // On a length mismatch, the partial file is emptied and the error is raised as a
        // connection failure carrying status 417.
        if (dataFile.length() != readSize.value) {
          try {
            dataFile.delete();
            dataFile.createNewFile();
          } catch (Exception e) {
            e.printStackTrace();
          }
          throw new P1ConnectionFailedException(new P1HttpException(417,
              "Downloaded file has the incorrect length", 0, -3));
        }
        if (handler.getFileServerCache() != null && handler.getFileServerCache().length() != 0) {
          if (copiedFromFileServer) {
            String path = "data\\" + globalID + "D";
            if (index != -1) {
              path = path + "_" + index;
            }
            copyToFileServer(handler, fileName, path);
          }
        }
      }
    }
  }

  /**
   * Stores one message or one split part of it, and appends the log entry only once the last part
   * is written. split -1 means unsplit; otherwise the entry is written when split equals
   * splitCount.
   */
  public void addMessage(Handler handler, String globalID, byte[] header, String fileName,
      WriterState writerState, int versionId, int split, int splitCount, int fileSize)
      throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException,
      P1MovedException, P1SpaceDisabledException, P1NoSuchFileException {
    String headerName = globalID + "M";
    String blobName;
    if (fileName == null) {
      blobName = P1TransactionLog.EMPTY_FILENAME + "D";
    } else {
      blobName = globalID + "D";
      // For split 3, the blob is stored as <id>D_3.
      if (split > -1) {
        blobName = blobName + "_" + split;
      }
    }
    if (handler.getFileServerCache() != null && handler.getFileServerCache().length() != 0) {
      copyToFileServer(handler, header, "messages\\" + headerName);
      if (fileName != null) {
        copyToFileServer(handler, fileName, "data\\" + blobName);
      }
    }
    // The header is uploaded only when split is below 2: that is, unsplit, or part 0 or 1.
    if (split < 2) {
      handler.putFile(new RewindableByteArrayInputStream(header), header.length,
          "messages/" + headerName, writerState, versionId, -1, fileSize);
      if (Log.logCommunicationEnabled) {
        date.setTime(System.currentTimeMillis());
        System.out.println(handler.getProtocol() + "," + handler.getUser() + ",put,"
            + "header " + headerName + "," + df.format(date));
      }
    }
    if (fileName != null) {
      handler.putFile(new File(fileName), "data/" + blobName,
          writerState, versionId, split, fileSize);
      if (Log.logCommunicationEnabled) {
        date.setTime(System.currentTimeMillis());
        System.out.println(handler.getProtocol() + "," + handler.getUser() + ",put,"
            + "data " + blobName + "," + df.format(date));
      }
    }
    // For a split message, the entry names the whole blob <id>D rather than the last part <id>D_n,
    // giving "<id>M,<id>D\n".
    if (split == -1 || split == splitCount) {
      if (fileName != null) {
        if (split > -1) {
          blobName = globalID + "D";
        }
      }
      appendLogEntry(handler, headerName + "," + blobName + '\n');
    }
  }

  /**
   * Appends to protolog<recovery>/last.log. readLogData falls back to this file and renames it to
   * a numbered log when it is full.
   */
  private void appendLogEntry(Handler handler, String entry) throws P1UnhandledException,
      P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException,
      P1SpaceDisabledException {
    handler.appendToFile("protolog" + recovery() + "/last.log", entry);
    if (Log.logCommunicationEnabled) {
      date.setTime(System.currentTimeMillis());
      System.out.println(handler.getProtocol() + "," + handler.getUser()
          + ",put,log," + df.format(date));
    }
  }

  /**
   * Fits message to exactly size chars. Longer strings keep their last size chars and shorter ones
   * get leading zeros; "42" at size 5 becomes "00042".
   */
  private String formatString(String message, int size) {
    if (message.length() > size) {
      message = message.substring(message.length() - size);
    } else {
      for (; message.length() < size; message = "0" + message)
        ;
    }
    return message;
  }

  /**
   * Gives the folder suffix: recovery 0 uses "protolog" and recovery 3 uses "protolog3".
   */
  private String recovery() {
    if (recoveryNumber == 0) {
      return "";
    } else {
      return Integer.toString(recoveryNumber, 10);
    }
  }

  private int recoveryNumber;

  /**
   * currentLogNumber and currentLogOffset give the file offset of the next unread char.
   * currentLogData is the last chunk read, and currentLogDataOffset indexes into it.
   */
  private int currentLogNumber;

  private int currentLogOffset;

  private int currentLogDataOffset;

  private StringBuffer currentLogData;

  /**
   * Clears the buffer and sets the position. A null position starts at 0:0. "2:130" gives log 2
   * offset 130, while "2_130" gives offset 196. "5" with no separator throws
   * ArrayIndexOutOfBoundsException.
   */
  public void setCurrentPosition(int recoveryNumber, String currentPosition) {
    this.recoveryNumber = recoveryNumber;
    currentLogDataOffset = 0;
    currentLogData = null;
    if (currentPosition == null) {
      currentLogNumber = 0;
      currentLogOffset = 0;
    } else {
      String[] str = currentPosition.split(":");
      if (str.length > 1) {
        currentLogNumber = Integer.parseInt(str[0]);
        currentLogOffset = Integer.parseInt(str[1]);
      } else {
        str = currentPosition.split("_");
        currentLogNumber = Integer.parseInt(str[0]);
        currentLogOffset = Integer.parseInt(str[1]);
        // Positions in the underscore format are shifted by 66
        currentLogOffset += 66;
      }
    }
  }

  public static String getPosition(int logNumber, int logOffset) {
    return logNumber + ":" + logOffset;
  }

  public String getInitialPosition() {
    return P1TransactionLog.getPosition(0, 0);
  }

  /**
   * Compares by log number, then by offset, so equal positions give false. With current 1:500,
   * "2:0" gives true and "1:400" gives false.
   */
  public boolean isCurrentPositionBefore(String position) {
    String[] value = position.split(":");
    int logNumber = Integer.parseInt(value[0]);
    int logOffset = Integer.parseInt(value[1]);
    if (currentLogNumber < logNumber) {
      return true;
    }
    if (currentLogNumber == logNumber && currentLogOffset < logOffset) {
      return true;
    }
    return false;
  }

  public String getCurrentPosition() {
    return getPosition(currentLogNumber, currentLogOffset);
  }

  /**
   * Returns the next log char as an int, or -1 when no data is left. When the buffer is used up,
   * it refills from readLogData and takes the log number and offset that readLogData returns,
   * since the read may have moved to the next log.
   */
  private int getNextByte(Handler handler) throws P1NoSuchFileException, P1NoDataException,
      P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException,
      P1MovedException, P1SpaceDisabledException, P1FileExistsException {
    if (currentLogData == null || currentLogDataOffset >= currentLogData.length()) {
      LogData logData = readLogData(handler, currentLogNumber, currentLogOffset);
      currentLogDataOffset = 0;
      if (logData == null) {
        currentLogData = null;
      } else {
        currentLogData = logData.logData;
        currentLogNumber = logData.logNumber;
        currentLogOffset = logData.logOffset;
      }
    }
    // A null or empty chunk after a refill means the readable log has ended.
    if (currentLogData == null || currentLogDataOffset >= currentLogData.length()) {
      return -1;
    }
    char c = currentLogData.charAt(currentLogDataOffset);
    currentLogDataOffset++;
    currentLogOffset++;
    return c;
  }

  /**
   * The record fields keep a partial line across calls, together with the position where it
   * started.
   */
  private int recordLogNumber = 0;

  private int recordLogOffset = 0;

  private StringBuffer recordLogData = null;

  /**
   * Returns null when the log ends before a newline. recordLogData keeps the partial text so the
   * next call can continue that line.
   */
  public P1Message getMessage(Handler handler) throws P1NoSuchFileException, P1NoDataException,
      P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException,
      P1MovedException, P1SpaceDisabledException, P1FileExistsException {
    int c = getNextByte(handler);
    if (c == -1) {
      return null;
    }
    if (recordLogData == null) {
      recordLogNumber = currentLogNumber;
      // getNextByte has already moved past the first char, so subtracting 1 gives the start offset
      // of the entry.
      recordLogOffset = currentLogOffset - 1;
      recordLogData = new StringBuffer();
    }
    // An incomplete record is kept and continued on the next call
    while (c != -1 && c != '\n') {
      recordLogData.append((char) c);
      c = getNextByte(handler);
    }
    if (c == '\n') {
      StringBuffer record = recordLogData;
      recordLogData = null;
      P1HTTPMessage message =
          new P1HTTPMessage(recordLogNumber, recordLogOffset, record);
      // No header is fetched when shouldRepeatMissingMessages is true.
      if (!message.shouldRepeatMissingMessages()) {
        message.setHeader(getMessageHeader(handler, message.getGlobalID()));
      }
      return message;
    } else {
      return null;
    }
  }

  /**
   * A chunk of log text with the log number and offset it was read from. logData may be null.
   */
  class LogData {

    public int logNumber;

    public int logOffset;

    public StringBuffer logData;

    public LogData(int logNumber, int logOffset, StringBuffer logData) {
      this.logNumber = logNumber;
      this.logOffset = logOffset;
      this.logData = logData;
    }

  }

  /**
   * Reads up to LOG_READ_SIZE chars of <n>.log at logOffset. If that file is missing, or has no
   * data at that offset, it reads last.log and then tries the numbered file again. It returns null
   * only when the numbered file is missing and last.log is missing or has no data.
   */
  public LogData readLogData(Handler handler, int logNumber, int logOffset)
      throws P1NoSuchFileException, P1NoDataException, P1UnhandledException,
      P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException,
      P1SpaceDisabledException, P1FileExistsException {
    StringBuffer data = null;
    StringBuffer numberedLog = null;
    boolean noLogFile = false;
    boolean noData = false;
    try {
      numberedLog =
          handler.readFile("protolog" + recovery() + "/" + (logNumber) + ".log", logOffset, LOG_READ_SIZE);
    } catch (P1NoSuchFileException e) {
      noLogFile = true;
    } catch (P1NoDataException e) {
      noData = true;
      // A used-up numbered log moves reading to the start of the next one. For example, the end of
      // 4.log leads to 5.log at offset 0.
      logNumber++;
      logOffset = 0;
    }
    if (Log.logCommunicationEnabled) {
      date.setTime(System.currentTimeMillis());
      System.out.println(handler.getProtocol() + "," + handler.getUser() + ",get"
          + "," + (logNumber) + ".log" + "," + df.format(date));
    }
    if (noLogFile || noData) {
      try {
        data =
            handler.readFile("protolog" + recovery() + "/last.log", logOffset,
                LOG_READ_SIZE);
        if (Log.logCommunicationEnabled) {
          date.setTime(System.currentTimeMillis());
          System.out.println(handler.getProtocol() + "," + handler.getUser()
              + ",get" + "," + "last.log," + df.format(date));
        }
      } catch (P1NoSuchFileException e) {
        if (Log.logCommunicationEnabled) {
          date.setTime(System.currentTimeMillis());
          System.out.println(handler.getProtocol() + "," + handler.getUser()
              + ",get" + "," + "last.log," + df.format(date));
        }
        // If the numbered file is absent and there is no last.log, there is nothing to read.
        if (noLogFile) {
          return null;
        }
        // If the numbered file existed but was used up, a missing last.log does not end the read.
        // The next numbered file is still tried below.
        data = null;
      } catch (P1NoDataException e) {
        if (Log.logCommunicationEnabled) {
          date.setTime(System.currentTimeMillis());
          System.out.println(handler.getProtocol() + "," + handler.getUser()
              + ",get" + "," + "last.log," + df.format(date));
        }
        // A full last.log is moved to the numbered log file
        if (noLogFile) {
          if (logOffset >= MAX_LOGFILE_SIZE) {
            handler.renameFile("protolog" + recovery() + "/last.log", "protolog" + recovery() + "/" + (logNumber) + ".log");
          }
          return null;
        }
        data = null;
      }
      try {
        data =
            handler.readFile("protolog" + recovery() + "/" + (logNumber) + ".log", logOffset, LOG_READ_SIZE);
      } catch (P1NoSuchFileException e) {
        if (Log.logCommunicationEnabled) {
          date.setTime(System.currentTimeMillis());
          System.out.println(handler.getProtocol() + "," + handler.getUser()
              + ",get" + "," + (logNumber) + ".log," + df.format(date));
        }
        // Once the offset reaches MAX_LOGFILE_SIZE, last.log becomes <n>.log, so later reads find
        // it under its number.
        if (logOffset >= MAX_LOGFILE_SIZE) {
          handler.renameFile("protolog" + recovery() + "/last.log", "protolog" + recovery() + "/" + (logNumber) + ".log");
        }
        // Here data still holds what last.log returned, so the caller gets those bytes under the
        // numbered position.
        return new LogData(logNumber, logOffset, data);
      } catch (P1NoDataException e) {
        if (Log.logCommunicationEnabled) {
          date.setTime(System.currentTimeMillis());
          System.out.println(handler.getProtocol() + "," + handler.getUser()
              + ",get" + "," + (logNumber) + ".log," + df.format(date));
        }
        // The next numbered file exists but has no data yet. With null data, getNextByte returns
        // -1.
        return new LogData(logNumber, logOffset, null);
      }
    } else {
      data = numberedLog;
    }
    return new LogData(logNumber, logOffset, data);
  }

  /**
   * Builds an HTTP handler for uri with the given cache path. setURL may throw URISyntaxException.
   */
  public Handler getHandler(String uri, String fileServerCache) throws URISyntaxException {
    Handler handler = new HTTP();
    handler.setURL(uri);
    handler.setFileServerCache(fileServerCache);
    return handler;
  }

  static {
    // Debug mode shrinks both limits so that log rollover and chunked reads happen after only a
    // few entries.
    if (Main.debugOn) {
      MAX_LOGFILE_SIZE = 66 * 30 - 30;
      LOG_READ_SIZE = 75;
    }
  }
}
