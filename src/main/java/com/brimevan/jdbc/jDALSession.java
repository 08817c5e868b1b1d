package com.brimevan.jdbc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.Socket;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 *
 * This class manages the data transfer between the client and
 * the server during various JDBC methods. All communication over
 * the transfer method is handled here. This class isolates all
 * knowledge about the protocol between the Client and the
 * Server. This class will be the ONLY one to change if there
 * are modifications to the format of the exchanged data
 *
 */

class jDALSession {

	//////////////////////////////////////////////////
	// Static constants
	//////////////////////////////////////////////////

	/** Object return code: Indicates that the returned object is null */
	public static final int A_NULL = 1;
	/** Routine return code: Indicates that the routine was successful */
	public static final int A_OK = 0;
	/** Object return code: Indicates that the returned object contains a data value */
	public static final int A_VALUE = 0;
	/** Routine return code: Indicates that an error occured during the routine */
	public static final int A_ERROR = -1;
	/** Routine return code: Indicates that the requested operation was not performed because the connection was not ready to receive the fetch request. */
	public static final int A_READY = -2;
	/** Routine return code: Indicates that an unexpected error occured during the routine */
	public static final int A_BADTYPE = -3;
	/** Routine return code: Indicates that the execution was interrupted by another thread */
	public static final int A_BREAK = -5;
	/** Routine return code: Indicates that the routine could not be executed because the connection was already executing another SQL statement */
	public static final int A_EXEC = -6;
	/** Routine return code: Indicates that the interface component could not initiate a connection to the requested server on the requested host */
	public static final int A_NOTCONN = -7;
	/** Routine return code: Indicates that the interface component has exceeded the maximum number of connections allowed. */
	public static final int A_SESSMAX = -8;
	/** Routine return code: Indicates that the requested resource is in use. */
	public static final int A_INUSE = -9;
	/** Routine return code: Indicates that the host computer name cannot be resolved. */
	public static final int A_NOHOST = -10;

	/** Any type allowed */
	public static final int A_ANYTYPE = 64;

	/** Do not release the blob mapped to this argument */
	public static final int A_DISCARD = -1;
	/** Not a blob */
	public static final int A_NONE = 0;

	/** NULL value */
	public static final int A_SQL_NULL = 0;
	/** SQL BOOLEAN Data type (n/a) */
	public static final int A_BOOLEAN = 1;
	/** SQL TINYINT data type */
	public static final int A_TINYINT = 20;
	/** SQL SMINT data type */
	public static final int A_SMINT = 2;
	/** SQL INTEGER data type */
	public static final int A_INTEGER = 3;
	/** SQL SMFLOAT Data type */
	public static final int A_SMFLOAT = 4;
	/** SQL FLOAT Data type */
	public static final int A_FLOAT = 5;
	/** SQL DATE Data type */
	public static final int A_DATE = 6;
	/** SQL TIME Data type */
	public static final int A_TIME = 7;
	/** SQL TIMESTAMP Data type */
	public static final int A_TIMESTAMP = 8;
	/** SQL CHAR Data type */
	public static final int A_CHAR = 9;
	/** SQL VARCHAR Data type */
	public static final int A_VARCHAR = 12;
	/** Unicode VARCHAR data type */
	public static final int A_UNICODE = 27;
	/** SQL DECIMAL data type */
	public static final int A_DECIMAL = 10;
	/** SQL MONEY Data type */
	public static final int A_MONEY = 11;
	/** SQL VARBIN Data type */
	public static final int A_VARBIN = 13;
	/** SQL LONGVARCHAR Data type */
	public static final int A_LONGCHAR = 14;
	/** SQL LONGVARBIN Data type */
	public static final int A_LONGBIN = 15;
	/** cursor type */
	public static final int A_CURSOR = 16;
	/** object name type */
	public static final int A_OBJNAME = 17;
	/** generic type */
	public static final int A_GENERIC = 18;
	/** signed 1-byte integer type */
	public static final int A_SINT1 = 19;
	/** unsigned 2-byte integer type */
	public static final int A_UINT2 = 21;
	/** unsigned 4-byte integer type */
	public static final int A_UINT4 = 22;
	/** 10-byte float type */
	public static final int A_FLOAT10 = 23;
	/** 12-byte float type */
	public static final int A_FLOAT12 = 24;
	/** internal binary type */
	public static final int A_BIN	  = 25;
	/** NULL terminated simple char type */
	public static final int A_CSTRING = 26;
	/** unicode long text type */
	public static final int A_LONGUNI = 28;
	/** 64-bit integer type */
	public static final int A_BIGINT = 29;

	public static final int A_JSTRING   = 100;

	/** End of record. */
	public static final int AF_RECEND   = 1;
	/** Allow special formatting of returned values for server side DDL purposes */
	public static final int AF_FMTOUT   = 2;
	/** Data stream is in NULL state. */
	public static final int AF_ISNULL   = 4;
	/** More data follows this data stream. */
	public static final int AF_MOREDATA = 8;
	/** Data is an escape sequence. */
	public static final int AF_ESCAPE	= 16;


	/**
	 * Chunk sizes for reading readers, blobs and clobs before they are sent.
	 */
	protected static final int MAX_CHAR_TFER = 20000;
	protected static final int MAX_BYTE_TFER = 20000;

	//////////////////////////////////////////////////
	// Session data
	//////////////////////////////////////////////////
	// Instance variables

	// Pointer to the connection parent
	private jDALConnection conn;
	// Pointer to the native API, if available
	private jDALNative nativeAPI;

	// Our native API version number
	public int nativeVersion = 0;

	// PBNA Session ID
	private int sessionID = 0;

	// Keep-alive cookie from server
	public String cookie = null;

	// Output and input data streams
	public DataInputStream is = null;
	public DataOutputStream os = null;

	// Parameter array for CLGetField
	public short params[] = new short[4];
	// Parameter value for CLGetFieldViaArray
	public int iparams[]  = new int[4];

	// Buffer array for CLGetField
	private byte data[]   = new byte[65535];

	/**
	 * A single ";" terminates each item sent on the native path.
	 */
	private static byte semi[] = ";".getBytes();

	private jDALNamedValues myValues = null;

	private jDALNamedValues values = null;

	/**
	 * Initial parameters for each item fetch, copied in before every call.
	 */
	private static final short[] getItemInit  = { A_ANYTYPE, 32767, 0, 0 };
	private static final int[] getFieldInit   = { A_ANYTYPE, 65535, 0, 0 };

	// Maximum value that we can send via the "short" data type
	private static final int MAX_SEND_SIZE = 32767;

	//////////////////////////////////////////////////
	// General session connection methods
	//////////////////////////////////////////////////

	/**
	 * Close the connection to the PBAS server
	 */
	private void closeProxyConnection() {
		try { if (os != null) os.close(); } catch (IOException ig) {}
		try { if (is != null) is.close(); } catch (IOException ig) {}
		os = null;
		is = null;
	}

	/**
	 * Open a connection to the PBAS server
	 * @exception IOException
	 */
	private void openProxyConnection() throws IOException {
		// Any previous pair of streams is closed first, so a reconnect never leaks the old socket
		// streams.
		closeProxyConnection();
		try {
			Socket s = new Socket(conn.serverHost,conn.serverPort);
			// No-delay sends small request pieces right away instead of holding them back for
			// coalescing.
			s.setTcpNoDelay(true);
			is = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			os = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
		}
		catch (IOException e) {
			// On failure both streams are set to null, so the next connectToProxy tries a fresh
			// open.
			closeProxyConnection();
			throw e;
		}
	}

	/**
	 * Kill the connection to the Proxy Server
	 */
	private void disconnectFromProxy() {
		if (is != null || os != null) {
			// What to do if only one is set??
			if (is == null || os == null) {
				closeProxyConnection();
				return;
			}
			/** Look for evidence that the connection might have gone away */
			if (is != null) {
				int av = -1;
				try {av = is.available();} catch (IOException e) {}
				// Unread bytes, or a failure to check, mean the stream is out of step or broken,
				// so it is closed rather than reused. A clean stream is kept open only when
				// keepAlive is set.
				if (av != 0) {
					closeProxyConnection();
					return;
				}
			}
			if (!conn.keepAlive) {
				closeProxyConnection();
			}
		}
	}

	/**
	 * Open the connection to the Proxy
	 * @exception SQLException Database exception resulting from communication problem
	 * @exception IOException Communication problem
	 */
	private void connectToProxy() throws SQLException, IOException {
		if (is == null || os == null) openProxyConnection();
	}

	/**
	 * Handle Exceptions encountered during IO operations
	 * Assume that the session is shot. No recovery
	 * @param e IOException to be processed
	 */
	private void handleException(IOException e) throws IOException {
		// Any I/O failure drops the connection. Because the streams are then null, the next open
		// reconnects.
		closeProxyConnection();
		throw e;
	}

    /**
     * Method to get the latest Exception from the DAL layer
     * @returns jDALException
     */

	 	private SQLException getDALException() {
			Integer retval 	  = new Integer(0);
			Integer retsubval = new Integer(0);
			byte[] stext  	= new byte[256];
			byte[] ssql  	  = new byte[256];
			byte[] sstate 	= new byte[256];

 	    nativeAPI.CLGetErr(sessionID,retval,retsubval,stext,ssql,sstate);
			// Each text buffer is cut at its first zero byte, or at 256 bytes if none is found.
			int i=0;
			while (i<256 && sstate[i] != 0) {
									i++;} int statelen = i;
			i = 0;
 	 		while (i<256 && stext[i] != 0)	{i++;} int textlen = i;
      i = 0;
 	 		while (i<256 && ssql[i]  != 0)  {i++;} int sqllen = i;

        return new jDALException(new jDALError(retval.intValue(),
 	 			                                    retsubval.intValue(),
 	 		            										  new String(stext,0,textlen),
 	 

                                              new String(ssql,0,sqllen),
                                              new String(sstate,0,statelen)));
	   }

	 //////////////////////////////////////////////////
	 // jDALSessions management
	 //////////////////////////////////////////////////

	 /**
 	  * Create a session. When a native library name is given, the library
 	  * is loaded and a native DAL session is initialised.
 	  * @exception SQLException Native DAL exception
 	  */

	jDALSession(jDALConnection connection, String libname, String cookie) throws SQLException {
		conn = connection;
		this.cookie = cookie;
		myValues = new jDALNamedValues();

		// A library name selects the native path; without it, the session talks to the proxy over
		// the socket. Host and server name are appended to the connect options, and an empty alias
		// gets a default.
		if (libname != null) {
			if (conn.serverHost.length() > 0)
			   conn.connectOptions += "\\ptcp\\z"+conn.serverHost;
			if (conn.serverName.length() > 0)
				 conn.connectOptions += "\\n"+conn.serverName;
			if (conn.connectionAlias.length() == 0)
				 conn.connectionAlias="jdal_default_dbms";
		         	
         System.loadLibrary(libname); 
			         	
			nativeAPI = new jDALNative();
			if (nativeAPI != null) {
				// Get the Native API version
				Integer version = new Integer(0);
				short rc = nativeAPI.CLConInfo(0,(short)0,null,version,null,null,null,null,null,null);
				// The version is taken only when the info call returns A_OK or A_SESSMAX.
				if (rc == A_OK || rc == A_SESSMAX) nativeVersion = version.intValue();
			}
			Integer newSessionID = new Integer(0);
      
      // Empty or null connect options are replaced by a single space before init.
      if (conn.connectOptions == null || conn.connectOptions.length() == 0) conn.connectOptions = " ";
      
      short stat;
      // The String-based init is tried first. If that entry point is missing from the library,
      // init falls back to the byte-array variant.
      try {   
        stat = nativeAPI.UCLInit(newSessionID,conn.connectionAlias,conn.serverUser,conn.serverPassword,conn.connectOptions);                              
      }
      catch (UnsatisfiedLinkError linkerr) {
         stat = nativeAPI.CLInit(newSessionID,conn.connectionAlias.getBytes(),conn.serverUser.getBytes(),conn.serverPassword.getBytes(),conn.connectOptions.getBytes());
      }	
            
			// On success the native call fills newSessionID with the session id that every later call
			// uses.
			if (stat == A_ERROR)  throw getDALException();
			sessionID = newSessionID.intValue();
		}
	}

  /**
 	 * Destroy a session completely. Do not expect to
 	 * use it again.
 	 */
	public void destroy() {
		// Proxy sessions count as closed once the cookie is cleared. Native sessions count as
		// closed once sessionID is 0, which isClosed relies on.
		if (myValues != null) {
			myValues.free();
			myValues = null;
		}
		if (nativeAPI == null) {
			closeProxyConnection();
			cookie = null;
		} else {
			if (sessionID != 0) {
				nativeAPI.CLEnd(sessionID);
			}
			sessionID = 0;
		}
	}

  public boolean isClosed() {
		// Closed means no cookie on the proxy path, or a zero session id on the native path.
		if (nativeAPI == null) {
			if (cookie == null) {
				return true;
			} else {
				return false;
			}
		} else {
			if (sessionID == 0) {
				return true;
			} else {
				return false;
			}
		}
	}

	public boolean isNative() {
		return nativeAPI != null;
	}

	public boolean useNativeClasses() {
		// True only when the native library reports version 17157 or higher.
		return nativeVersion >= 17157;
	}

  /**
 	 * Open a jDALSessions for processing.
 	 * @param values If values are passed in, then they are loaded into
 	 * jDALSession. Otherwise myValues will be used and initialized
 	 * if requested.
 	 */
	public void open(jDALNamedValues values) throws IOException, SQLException {

		// Without caller values, the session's own set is used and its user values are reset.
		// System values are reset in both cases.
		if (values == null) {
			myValues.resetUserValues();
			values = this.values = myValues;
		} else {
			this.values = values;
		}
		values.resetSystemValues();

		if (nativeAPI == null) {
			connectToProxy();
		}
	}

  /**
 	 * Prepare for processing using data controlled by jDALSession
 	 * @exception IOException
 	 * @exception SQLException
 	 */

	public void open() throws IOException, SQLException {
		open(null);
	}

  /**
 	 * Close the current session. OK to call open() after this, but
 	 * it tries to clean up.
 	 */

	public void close() {
		// The session's own value set is freed even when the caller supplied another set to open.
		myValues.free();
		if (nativeAPI == null) {
			disconnectFromProxy();
		}
	}

 	protected void finalize() {
		destroy();
	}

	//////////////////////////////////////////////////
	// HTTP formatting
	//////////////////////////////////////////////////

	/** Write the HTTP header that precedes the HTML form data */
	private void writeHTTPHeader(int len) throws IOException {
		DataOutputStream os = this.os;
		try {
			// A request with a body is a POST and gets the content headers. A request with no body
			// is a GET. The empty line written last ends the header.
			if (len > 0) {
				os.write("POST ".getBytes());
			} else {
				os.write("GET ".getBytes());
			}
			os.write(conn.serverPath.getBytes());
			os.write(" HTTP/1.0".getBytes());
			os.write("\r\n".getBytes());
			os.write("User Agent: PBJDBCClient/1.0\r\n".getBytes());
			os.write("Host: ".getBytes());
			os.write(conn.serverHost.getBytes());
			os.write(":".getBytes());
			os.write(Integer.toString(conn.serverPort).getBytes());
			os.write("\r\n".getBytes());
			// put in the keep alive string
			if (conn.keepAlive) {
				os.write("Connection: Keep-Alive\r\n".getBytes());
			}
			// The keep-alive cookie is echoed back only when one has been received.
			if (cookie != null && cookie.length() > 0) {
				os.write("Cookie: ".getBytes());
				os.write(cookie.getBytes());
				os.write("\r\n".getBytes());
			}
			if (len > 0) {
				// put in the content lengths
				os.write("Content-type: ".getBytes());
				os.write("application/pbas-form-data".getBytes());
				os.write("\r\n".getBytes());
				os.write("Content-length: ".getBytes());
				os.write(Integer.toString(len).getBytes());
				os.write("\r\n".getBytes());
			}
			os.write("\r\n".getBytes());
		}
		catch (IOException e) {
			handleException(e);
		}
	}

	/**
	 * Read a line of text from the input stream. A line is determined
	 * by either \r or \n or \r\n
	 * @exception IOException
	 */
	private String readLine() throws IOException {
		int count = 0;
		DataInputStream is = this.is;
		try {
			byte b  = is.readByte();
			// Bytes are collected in the shared data buffer. After a "\r" exactly one more byte is
			// consumed, on the assumption that it is the "\n" of a CRLF pair.
			while (b != '\n' && b != '\r') {
				data[count++] = b;
				b = is.readByte();
			}
			// Eat the last byte if \r\n
			if (b == '\r') is.readByte();
		}
		catch (IOException e) {
			handleException(e);
		}
		return new String(data,0,count);
	}

	/**
	 * Read and HANDLE the HTTP header information. Values of interest are
	 * returned in fields of the session class
	 * cookie - Set this to the contents of the cookie header
	 * @exception IOException
	 * @exception SQLException
	 */
	private void readHTTPHeader() throws IOException, SQLException {
		String cur;
		do {
			cur = readLine();
			if (cur != null && cur.length() > 0) {
				// The header block ends at the first empty line. 11 is the length of
				// "SET-COOKIE:". Only the part before the first ";" is kept, so cookie attributes
				// are dropped.
				if (cur.toUpperCase().startsWith("SET-COOKIE:")) {
					cookie = cur.substring(11).trim();
					int x;
					if ((x = cookie.indexOf(";")) >= 0) {
						cookie = cookie.substring(0,x);
					}
				} else if (cur.toUpperCase().startsWith("CONTENT-TYPE:")) {
					String check = cur.substring(13).trim();
					// A content type that begins with "stream" is rejected as an invalid reply.
					if (check.indexOf("stream") == 0) {
						throw new jDALException("Invalid content type: '"+check+"'");
					}
				}
			}
		} while (cur != null && cur.length() > 0);
	}

	/** Write the EOF information into the stream */
	private void writeEOF() throws IOException, SQLException {
		DataOutputStream os = this.os;
		try {
			// Zero byte plus CRLF is the 3-byte trailer counted in exec. The flush is needed
			// because the stream is buffered.
			os.writeByte((byte)0x00);
			os.write("\r\n".getBytes());
			os.flush();
		}
		catch (IOException e) {
			handleException(e);
		}
	}

	/** Compute the length of summarized information about an I/O item */
	private int sendNameLen(int type, String name) {
		// Encoded name size is one type byte, one scale byte for DECIMAL and MONEY only, one
		// length byte, then the name. For example, VARCHAR "id" gives 1+1+2 = 4, and DECIMAL "amt"
		// gives 1+1+1+3 = 6.
		int retval = 1;
		if (type == A_DECIMAL || type == A_MONEY) retval++;
		retval++;
		return retval + name.length();
	}

	/** Send short information about an I/O item */
	private void sendName(int type, int scale, String name) throws IOException, SQLException {
		DataOutputStream os = this.os;
		if (nativeAPI == null) {
			try {
				if (type == A_NONE) {
					os.writeByte((byte)A_VARCHAR);
				} else {
					os.writeByte((byte)type);
				}
				if (type == A_DECIMAL || type == A_MONEY) {
          os.writeByte((byte) scale);
        }
				os.writeByte((byte)name.length());
				os.write(name.getBytes());
			}
			catch (IOException e) {
				handleException(e);
			}

		} else {
			// On the native path, the name is declared as a generic variable. The value sent next
			// completes the statement.
			byte chars[] = new StringBuffer().append("DECLARE GENERIC ")
        .append(" ").append(name).append(" = ").toString().getBytes();
			if (nativeAPI.CLSend(sessionID,chars,(short)chars.length) == A_ERROR) {
				throw getDALException();
			}
		}
	}

	/** This procedure will send null data */
	private void sendNull() throws IOException, SQLException {
		if (nativeAPI == null) {
			DataOutputStream os = this.os;
			try {
				os.writeByte((byte)0x00);
			}
			catch (IOException e) {
				handleException(e);
			}
		} else {
			// Native null is written as the literal "$NULL;".
			byte param[] = "$NULL;".getBytes();
			if (nativeAPI.CLSend(sessionID,param,(short)param.length) == A_ERROR) {
				throw getDALException();
			}
		}
	}

	/** This procedure will format and send binary data */
	private void sendBytes(int type, int len, int remain, byte [] data, boolean extra) throws IOException, SQLException {

		if (nativeAPI == null) {
			DataOutputStream os = this.os;
			try {
				// Proxy format is a type byte, an optional length, then the data. Lengths up to
				// MAX_SEND_SIZE use a 2-byte length. Anything larger, or any A_LONGBIN, is
				// retagged as A_LONGBIN with a 4-byte length.
				if (type != A_LONGBIN && len <= MAX_SEND_SIZE) {
					os.writeByte((byte)type);
					if (extra) {
						os.writeShort((short)(len & 0xffff));
					}
					os.write(data,0,len);
				} else {
					os.writeByte((byte)A_LONGBIN);
					if (extra) {
						os.writeInt(len);
					}
					os.write(data,0,len);
				}
			}
			catch (IOException e) {
				handleException(e);
			}
		} else {
			short retval;
			int nhigh = 0;
			int noff = 0;
			byte specialbuf[] = null;
			// Native path sends at most MAX_SEND_SIZE bytes per call, because the size travels as
			// a short. Every chunk but the last carries AF_MOREDATA. For example, 70000 bytes go
			// as 32767 and 32767 (both flagged), then 4466 (not flagged).
			do {
				int nsize = len;
				if (nsize > MAX_SEND_SIZE) {
					nsize = MAX_SEND_SIZE;
					nhigh = AF_MOREDATA;
				} else {
					nhigh = 0;
				}
				// The first chunk is sent straight from the caller's array. The native call reads
				// from index 0, so later chunks are copied to the start of specialbuf first.
				if (noff == 0) {
					retval = nativeAPI.CLSendItem(sessionID,(short)type,(short)nsize,(short)remain,(short)nhigh,data);
				} else {
					if (specialbuf == null) {
            specialbuf = new byte[MAX_SEND_SIZE];
          }
					System.arraycopy(data,noff,specialbuf,0,nsize);
					retval = nativeAPI.CLSendItem(sessionID,(short)type,(short)nsize,(short)remain,(short)nhigh,specialbuf);
				}
				if (retval == A_ERROR) throw getDALException();
				len    = len - nsize;
				noff  += nsize;
			} while (len > 0);
			// A single ";" ends each native item. sendInt, sendLong and sendUnicode do the same
			// after their data.
			if (nativeAPI.CLSend(sessionID,semi,(short)1) == A_ERROR) {
				throw getDALException();
			}
		}
	}

	private void sendBigDecimal(BigDecimal bigd) throws IOException, SQLException {
		byte[] data = bigd.toString().getBytes();
		// BigDecimal travels as its decimal text tagged VARCHAR. For example, 12.50 is sent as the
		// 5 bytes "12.50".
		sendBytes(A_VARCHAR,data.length,0,data,true);
	}

	private int sendBigDecimalLen(BigDecimal bigd) {
		byte[] data = bigd.toString().getBytes();
		// Type byte, 2-byte length, then the text. For example, 12.50 gives 1+5+2 = 8.
		return 1+data.length + 2;
	}

	/** Send integer */
	private void sendInt(int val, int type) throws IOException, SQLException {
		if (nativeAPI == null) {
			DataOutputStream os = this.os;
			try {
				os.writeByte((byte)type);
				os.writeInt(val);
			}
			catch (IOException e) {
				handleException(e);
			}
		} else {
			byte data[] = new byte[4];
			// Big-endian byte order, the same order DataOutputStream.writeInt uses on the proxy
			// path. For example, 258 becomes 00 00 01 02.
			data[0] = (byte)((val >>> 24) & 0xff);
			data[1] = (byte)((val >>> 16) & 0xff);
			data[2] = (byte)((val >>>  8) & 0xff);
			data[3] = (byte)((val >>>  0) & 0xff);
			if (nativeAPI.CLSendItem(sessionID,(short)type,(short)4,(short)0,(short)0,data) == A_ERROR) {
				throw getDALException();
			}
			if (nativeAPI.CLSend(sessionID,semi,(short)1) == A_ERROR) {
				throw getDALException();
			}
		}
	}

 	/** Send a 64 bit value */
	 public void sendLong(long val, int type) throws IOException, SQLException {
		if (nativeAPI == null) {
			DataOutputStream os = this.os;
			try {
				os.writeByte((byte)type);
				os.writeLong(val);
			}
			catch (IOException e) {
				handleException(e);
			}
		} else {
			byte data[] = new byte[8];
			data[0] = (byte)((val >>> 56) & 0xff);
			data[1] = (byte)((val >>> 48) & 0xff);
			data[2] = (byte)((val >>> 40) & 0xff);
			data[3] = (byte)((val >>> 32) & 0xff);
			data[4] = (byte)((val >>> 24) & 0xff);
			data[5] = (byte)((val >>> 16) & 0xff);
			data[6] = (byte)((val >>>  8) & 0xff);
			data[7] = (byte)((val >>>  0) & 0xff);
			if (nativeAPI.CLSendItem(sessionID,(short)type,(short)8,(short)0,(short)0,data) == A_ERROR) {
				throw getDALException();
			}
			if (nativeAPI.CLSend(sessionID,semi,(short)1) == A_ERROR) {
				throw getDALException();
			}
		}
	}

	/**
	 * Send unicode data to the server
	 * @param data Data to send
	 * @param type Type of data
	 * @exception IOException
	 * @exception SQLException
	 */
	public void sendUnicode(String data, byte type) throws IOException, SQLException {
		if (nativeAPI == null) {
			DataOutputStream os = this.os;
			try {
				os.writeByte(type);
				os.writeChars(data);
				os.writeShort((short)0);
			}
			catch (IOException e) {
				handleException(e);
			}
		} else {
			if (nativeAPI.CLSendString(sessionID,data) == A_ERROR) {
				throw getDALException();
			}
			if (nativeAPI.CLSend(sessionID,semi,(short)1) == A_ERROR) {
				throw getDALException();
			}
		}
	}

	/** Compute the length data send by an item */
	private int sendValueLen(jDALFieldItem item) throws IOException, SQLException {
    // Each size here must match what exec writes for the same value. A_JSTRING is resolved the
    // same way exec resolves it, so the header length and the body agree.
    int type = item.objtype;
    int len = 0;
    if (type == jDALSession.A_JSTRING) {      
      type   = conn.useUnicode? A_UNICODE:A_VARCHAR;
    }     			
    // A stream or LOB has no length before it is read, so it is read whole here and exec sends the
    // bytes or the text it held as one value.
    if (item.object instanceof InputStream) {
      item.object = ((InputStream)item.object).readAllBytes();
    } else if (item.object instanceof Blob) {
      item.object = ((Blob)item.object).getBytes(1,(int)((Blob)item.object).length());
    } else if (item.object instanceof Reader) {
      java.io.StringWriter text = new java.io.StringWriter();
      ((Reader)item.object).transferTo(text);
      item.object = text.toString();
    } else if (item.object instanceof Clob) {
      item.object = ((Clob)item.object).getSubString(1,(int)((Clob)item.object).length());
    }
		switch (type) {
			case A_SQL_NULL:
				// A null is the single zero byte written by sendNull.
				return 1;
			case A_BOOLEAN:
				// A boolean is a type byte plus one data byte. No length field is sent because
				// exec passes extra=false.
				return 2;
			case A_INTEGER:
			case A_SMINT:
				// Integers and small integers are both sent as a type byte plus 4 bytes. Floats,
				// timestamps and bigints are a type byte plus 8 bytes, dates and times a type byte
				// plus 4.
				return 5;
			case A_SMFLOAT:
			case A_FLOAT:
				return 9;
			case A_DATE:
				return 5;
			case A_TIME:
				return 5;
			case A_TIMESTAMP:
				return 9;
			case A_BIGINT:
				return 9;
			case A_DECIMAL:
			case A_MONEY:
				return sendBigDecimalLen((BigDecimal)item.object);
			case A_CHAR:
			case A_VARCHAR:
				// One type byte, a 2-byte length, then the default-charset bytes exec sends. For
				// example, "abc" gives 1+2+3 = 6. Above MAX_SEND_SIZE bytes sendBytes writes a 4-byte
				// length instead.
				len = ((String)item.object).getBytes().length; // data
				return (len <= MAX_SEND_SIZE ? 3 : 5)+len;
			case A_VARBIN:
			case A_BIN:
			case A_LONGCHAR:
				len = ((byte[])item.object).length; // data; length prefix is in the 3 (5 above MAX_SEND_SIZE)
				return (len <= MAX_SEND_SIZE ? 3 : 5)+len;
			case A_LONGBIN:
				len = ((byte[])item.object).length; // data; length prefix is in the 5
				return 5+len;
			case A_TINYINT:
				return 2;
			case A_UNICODE:
			case A_LONGUNI:
				// UTF-16 output is 2 bytes per char plus a 2-byte zero terminator, after one type
				// byte. For example, "ab" gives 1+4+2 = 7.
				len = ((String)item.object).length() * 2 + 2; // data size + null terminator
				return 1+len;
			default:
				// Types with no case here add nothing to the announced length.
				return 0;
		}
	}

  public void sendLongObject(Object obj, int type, int tfr) throws IOException, SQLException {
  	if (obj == null) {
	  	sendNull();
	  } else if (obj instanceof InputStream) {
	    // Send a potentially large input stream, max is INT_MAX. Should use to set Unicode as well
	  	if (type != A_LONGCHAR) type = A_LONGBIN;
	  	int tmp = 0;
	  	int totlen = 0;
	  		// Each read is sent as its own A_LONGBIN or A_LONGCHAR item, using the shared data
	  		// buffer. An IOException from the stream or the socket reaches the caller.
	  		while ((tmp = ((InputStream)obj).read(data)) != -1) {
	  			if (tmp > 0) {
	  				sendBytes(type,tmp,0,data,true);
	  				totlen += tmp;
	  			}
	  		}
	  	// An empty stream still sends one zero-length item, so the server receives a value for the
	  	// name.
	  	if (totlen == 0) {
	  		sendBytes(type,0,0,data,true);
	  	}
	  } else if (obj instanceof Reader) {
      char cdata[] = new char[jDALSession.MAX_CHAR_TFER];
      byte uType = A_LONGUNI;
      int tmp = 0;
      int totlen = 0;
        while ((tmp = ((Reader)obj).read(cdata)) != -1) {
          if (tmp > 0) {
            sendUnicode(new String(cdata,0,tmp),uType);
            totlen += tmp;
          }
        }
      // An empty Reader sends one empty A_LONGUNI string, so the value is never missing.
      if (totlen == 0) {
      	sendUnicode("",uType);
      }
    } else if (obj instanceof Blob) {
    	byte ctype = A_LONGBIN;
    	long totlen = 0;
    	long xfer   = 0;
    	long rem	   = ((Blob)obj).length();
    	if (rem == 0) {
    		sendBytes(ctype,0,0,data,true);
    	} else {
    		while (rem > 0) {
    			xfer = jDALSession.MAX_BYTE_TFER;
    			if (xfer > rem) xfer = rem;
    			// Blob positions are 1-based, hence totlen+1. The data goes in chunks of
    			// MAX_BYTE_TFER: 45000 bytes is sent as 20000, 20000, then 5000.
    			sendBytes(ctype,(int)xfer,0,((Blob)obj).getBytes(totlen+1,((int)xfer)),true);
    			rem -= xfer;
    			totlen += xfer;
    		}
    	}
    } else if (obj instanceof Clob) {
    	byte ctype = A_LONGUNI;
    	long totlen = 0;
    	long xfer   = 0;
    	long rem	   = ((Clob)obj).length();
    	if (rem == 0) {
    		sendUnicode("",ctype);
   		} else {
	    	while (rem > 0) {
	    		xfer = jDALSession.MAX_CHAR_TFER;
	    		if (xfer > rem) xfer = rem;
	    		// Clob substrings are also 1-based. The text goes in chunks of MAX_CHAR_TFER
	    		// characters, each sent as A_LONGUNI.
	    		sendUnicode(((Clob)obj).getSubString(totlen+1,((int)xfer)),ctype);
	    		rem -= xfer;
	    		totlen += xfer;
	    	}
    	}
    } else {
        throw new java.sql.SQLException("jDALSession.exec(): Unsupported data type","",jDALException.ERROR_UNSUPPORTED_DATA_TYPE);
    }
  }

  /**
   * Send the data that has been loaded into jDALSession across via HTML
   * @exception IOException
   * @exception SQLException
   */

	public void exec() throws IOException, SQLException {

		byte special[] = new byte[20];
		int overall = 0;
		if (nativeAPI == null) {
			// Understand the size of the data that needs to be sent
			int max = values.valueCount();
			for (int i=0; i < max; i++) {
				jDALFieldName givenname = values.nameAt(i);
				jDALFieldItem valdata  	= values.dataAt(i);
				overall += sendNameLen(givenname.type,givenname.name);
				overall += sendValueLen(valdata);
			}
			// The body length covers each name and value, plus the 3 bytes that writeEOF appends:
			// one zero byte and "\r\n". Content-length must match what is actually written.
			writeHTTPHeader(overall+1+2);
		}
		int max = values.valueCount();
		for (int i=0; i < max; i++) {
			jDALFieldName fname = values.nameAt(i);
			jDALFieldItem fvalue = values.dataAt(i);
			if (fname != null && fvalue != null) {
				sendName(fname.type,fname.scale,fname.name);	    	// name

        int objType = fvalue.objtype;
        if (objType == jDALSession.A_JSTRING) {
          objType   = conn.useUnicode? A_UNICODE:A_VARCHAR;
        }

              		// data
			    if (fvalue.object == null || objType == A_SQL_NULL) {
		      	sendNull();
			    } else {
		    	  Object obj  = fvalue.object;
		    	  if (obj instanceof Boolean) {
		    		  if (((Boolean)obj).booleanValue()) {
                special[0] = (byte)1;
              }
          		else
                special[0] = (byte)0;
          		sendBytes(A_BOOLEAN,1,0,special,false);
          	} else if (obj instanceof Integer) {
          		switch (objType) {
	    		    case A_TINYINT:
	    		    	// For A_TINYINT only the low byte is sent, so 300 goes out as 44. Every
	    		    	// other type declared for an Integer is sent as a 4-byte A_INTEGER.
	    		    	special[0] = (byte)((Integer)obj).intValue();
	    		      sendBytes(A_TINYINT,1,0,special,false);
	    		      break;
	    		    case A_INTEGER:
	    		    case A_SMINT:
              default:
	    		      sendInt(((Integer)obj).intValue(),A_INTEGER);
	    		      break;
            }
          } else if (obj instanceof Short) {
          	sendInt(((Short)obj).intValue(),A_INTEGER);
          } else if (obj instanceof Byte) {
			       special[0] = ((Byte)obj).byteValue();
			       sendBytes(A_TINYINT,1,0,special,false);
		  	  } else if (obj instanceof Float) {
          	// A Float is widened to double and sent as the 8-byte A_FLOAT bit pattern, the same as
          	// a Double.
          	double d = ((Float)obj).doubleValue();
			       sendLong(Double.doubleToLongBits(d),A_FLOAT);
          } else if (obj instanceof Double) {
          	sendLong(Double.doubleToLongBits(((Double)obj).doubleValue()),A_FLOAT);
          } else if (obj instanceof Long) {
			       sendLong(((Long)obj).longValue(),A_BIGINT);
          } else if (obj instanceof String) {
            // Choose between unicode or varchar
            switch (objType) {
      		    case A_VARCHAR:
            	case A_CHAR:
            	case A_LONGCHAR:
		          // Narrow string types are sent as platform default bytes tagged A_VARCHAR. Any
		          // other declared type is sent as UTF-16 with objType as the type byte.
		          byte[] strData = ((String)obj).getBytes();
		          sendBytes(A_VARCHAR,strData.length,0,strData,true);
		          break;
              default:
  		        sendUnicode(((String)obj),(byte)objType);
              break;
	  			}
          } else if (obj instanceof BigDecimal) {
  			    sendBigDecimal((BigDecimal)obj);
	  		} else if (obj instanceof Date) {
          Calendar c = Calendar.getInstance();
          c.setTime((Date)fvalue.object);
          // Year is split into high and low bytes, so 2024 becomes 0x07 0xE8. Calendar months are
          // 0-based, hence the +1.
          special[0] = (byte)((c.get(Calendar.YEAR) >> 8) & 0xff);
          special[1] = (byte)((c.get(Calendar.YEAR) >> 0) & 0xff);
          special[2] = (byte)((c.get(Calendar.MONTH)+1) & 0xff);
          special[3] = (byte)(c.get(Calendar.DATE) & 0xff);
          sendBytes(A_DATE,4,0,special,false);
	  		} else if (obj instanceof Time) {
  			  Calendar c = Calendar.getInstance();
          c.setTime((Time)fvalue.object);
          special[0] = (byte)(c.get(Calendar.HOUR_OF_DAY) & 0xff);
          special[1] = (byte)(c.get(Calendar.MINUTE) & 0xff);
          special[2] = (byte)(c.get(Calendar.SECOND) & 0xff);
          // The fourth time byte holds hundredths of a second: 987 ms gives 98.
          special[3] = (byte)((c.get(Calendar.MILLISECOND)/10) & 0xff);
          sendBytes(A_TIME,4,0,special,false);
  	  	} else if (obj instanceof Timestamp) {
          Calendar c = Calendar.getInstance();
          c.setTime((Timestamp)fvalue.object);
          special[0] = (byte)(c.get(Calendar.HOUR_OF_DAY) & 0xff);
          special[1] = (byte)(c.get(Calendar.MINUTE) & 0xff);
          special[2] = (byte)(c.get(Calendar.SECOND) & 0xff);
          // Nanos divided by 10^7 also gives hundredths: 123456789 ns gives 12. Timestamp bytes
          // are hour, minute, second, hundredths, year high, year low, month, day.
          special[3] = (byte)((((Timestamp)fvalue.object).getNanos()/10000000) & 0xff);
          int year = c.get(Calendar.YEAR);
          // Two-digit years are moved into the 1900s, so 99 becomes 1999.
          if (year<100) year+=1900;
          special[4] = (byte)((year>> 8) & 0xff);
          special[5] = (byte)((year >> 0) & 0xff);
          special[6] = (byte)((c.get(Calendar.MONTH)+1) & 0xff);
          special[7] = (byte)(c.get(Calendar.DATE) & 0xff);
          sendBytes(A_TIMESTAMP,8,0,special,false);
	  		} else if (obj instanceof byte[]) {
          byte[] binData = (byte[])fvalue.object;
          // Raw byte arrays keep the item's own objtype rather than a fixed binary type.
          sendBytes(fvalue.objtype,binData.length,0,binData,true);
    		} else {
	        // Streams, readers, blobs and clobs go through sendLongObject (on the proxy path
	        // sendValueLen has already read them into bytes or text). Any other object type
	        // raises SQLException 1003.
	        sendLongObject(obj,objType,fname.scale);
    		}
      }
    }
  }
  if (nativeAPI == null) {
    // The proxy request ends with the EOF marker and a flush. The response header is read at once
    // so that a new cookie is captured before the body is consumed.
    writeEOF();
    readHTTPHeader();
	} else {
		String sQuery;
	  // Native execution runs the file named by serverPath when one is set. Otherwise it runs the
	  // default process command.
	  if (conn.serverPath.length() > 0) {
			sQuery = new StringBuffer().append("EXECUTE FILE '")
                   .append(conn.serverPath)
                   .append("';").toString();
	  } else {
      sQuery = "jdal#process_cmd();";
    }
    byte[] stmt = sQuery.getBytes();
    if (nativeAPI.CLSend(sessionID,stmt,(short)stmt.length) == A_ERROR)
      throw getDALException();
    if (nativeAPI.CLExec(sessionID) == A_ERROR)
      throw getDALException();
    }
  }

 	/** Get an item from the data stream */
  public byte[] getItem() throws IOException, SQLException {
    short x;
    if (nativeAPI != null) {
      // params is reset before every native fetch because the native call writes its results back
      // into the same array.
      System.arraycopy(getItemInit,0,this.params,0,4);
      while (true) {
        x = nativeAPI.CLGetItemViaArray(sessionID,0,this.params,this.data);
        // A_BREAK means the call was interrupted, so the loop yields and asks again. A_READY means
        // there is nothing more to fetch and is reported as end of stream.
        if (x == A_BREAK) {
          Thread.yield();
        } else if (x == A_ERROR) {
          throw getDALException();
        } else if (x == A_READY) {
          throw new EOFException();
        } else {
          break;
        }
      }
    } else {
      DataInputStream is = this.is;
      try {
        // Proxy item header: one leading byte is read and dropped, then single bytes go into
        // params[3], params[0] and params[2] in that order, then an unsigned 16-bit payload length
        // into params[1]. Changing this order would misalign every later read on the stream.
        is.readUnsignedByte();
        this.params[3] = (short)(is.readUnsignedByte());
        this.params[0] = (short)(is.readUnsignedByte());
        this.params[2] = (short)is.readUnsignedByte();
        this.params[1] = (short)is.readUnsignedShort();
        // The payload lands in the shared data buffer. This buffer is 65535 bytes, which is the
        // largest length an unsigned short can announce, so any announced length fits. params[1]
        // holds lengths above 32767 as negative shorts, so readers take it & 0xffff.
        is.readFully(data,0,this.params[1] & 0xffff);
      } catch (IOException reThrow) {
        handleException(reThrow);
      }
    }
    // The same buffer is returned on every call and the next call overwrites it. Callers must copy
    // what they need before asking for another item.
    return this.data;
  }


  //////////////////////////////////////////////////
	// Send parameters to jDALSession for processing
	//////////////////////////////////////////////////

  /**
   * Use the passed item as a system value
   * @param name Name that will be used to describe the value
   * @param data Data to associate with the passed name
   */
  public void sendIntegerItem(String  name, int data) {
    values.addSystemValue(name, jDALFieldItem.newjDALFieldItem(data));
  }

   /**
   * Use the passed item as a system value
   * @param name Name that will be used to describe the value
   * @param data Data to associate with the passed name
   */
  public void sendStringItem(String  name, String data) {
    values.addSystemValue(name, jDALFieldItem.newjDALFieldItem(data));
  }

  ////////////////////////////////////////////////////
	// Set below on a Statement via the server side value
	////////////////////////////////////////////////////

	/**
   * Method to send parameters directly to the Peer server.
   * @param index Parameter number effected
   * @param value Integer value of the parameter.
   * @param text Text value of the parameter, or null.
   * @exception SQLException Database exception resulting from DDP server
   */
	public void sendParameter(int index, int value, String text) throws SQLException {
		if (nativeAPI.CLSendParameter(sessionID,index,value,text) == A_ERROR)
      throw getDALException();
	}

	/**
   * Method to execute a command on the Peer server.
   * @param result Receives the integer the command returns, or null when none is wanted
   * @param command Number of the command to execute
   * @exception SQLException Database exception resulting from DDP server
   */

	public void execCommand(Integer result, int command) throws SQLException {
		if (nativeAPI.CLExecCommand(sessionID,result,command) == A_ERROR)
      throw getDALException();
	}


	/**
   * Method used to issue an internal SetString on a "|" delimited String
   * array. This is passed to the JDBC API as an SetCharXXX call.
   * @param data String to send.
   * @param index Statement index to set it on
   * @param param Parameter it belongs to
   * @param typeHint Type hint passed with the value
   * @exception SQLException Database exception resulting from DDP server
   */

   public void setString(String data, int index, int param, int typeHint) throws SQLException {
     if (data == null) {
       // A null string is sent as a null item instead.
       setNull(index, param, typeHint);
     } else if (nativeAPI.CLSetString(sessionID,data,index,param,(short)typeHint) == A_ERROR) {
       throw getDALException();
     }
   }

	/**
	 * Method used to issue an internal SetItem call. This is passed
	 * to the JDBC API as an SetObject call.
	 * @param type Type of data to set
	 * @param size Total size of the data
	 * @param extra Extra information to specify
	 * @param flags Item flags, AF_MOREDATA while more chunks follow
	 * @param info XML+Binary stream to pass into BLOB objects.
	 * @param index Statement index to set it on
	 * @param param Parameter it belongs to
   * @param typeHint Type hint passed with the value
	 * @exception SQLException Database exception resulting from DDP server
	 */

	public void setItem(short type, short size, short extra, short flags, byte[] info, int index, int param, int typeHint) throws SQLException {
		if (nativeAPI.CLSetItem(sessionID,type,size,extra,flags,info,index,param,(short)typeHint) == A_ERROR)
			throw getDALException();
	}

	/**
	 * Method used to issue an SetInt call on the data structure.
	 * @param value Integer value to send
	 * @param type Type of the value. Are we not TIMESTAMP of A_INTEGER.
	 * @param index Statement index to set it on
	 * @param param Parameter it belongs to
   * @param typeHint Type hint passed with the value
	 * @exception SQLException Database exception resulting from DDP server
	 */

	public void setInt(int value, int type, int index, int param, int typeHint) throws SQLException {
		// The four value bytes are packed big-endian into the shared data buffer before the set
		// call.
		data[0] = (byte)((value >> 24) & 0xff);
		data[1] = (byte)((value >> 16) & 0xff);
		data[2] = (byte)((value >>  8) & 0xff);
		data[3] = (byte)((value >>  0) & 0xff);
		setItem((short)type,(short)4,(short)0,(short)0,data,index,param,typeHint);
	}

	/**
	 * Method used to issue an SetShort call on the data structure.
	 * Is this differnt from the re-call of setInt????
	 * @param value Integer value to send
	 * @param index Statement index to set it on
	 * @param param Parameter it belongs to
   * @param typeHint Type hint passed with the value
	 * @exception SQLException Database exception resulting from DDP server
	 */

	public void setShort(short value, int index, int param, int typeHint) throws SQLException {
		// Short values are packed as 2 big-endian bytes.
		data[0] = (byte)((value >>  8) & 0xff);
		data[1] = (byte)((value >>  0) & 0xff);
		setItem((short)A_SMINT,(short)2,(short)0,(short)0,data,index,param,typeHint);
	}

	/**
	 * Method used to issue an SetByte call on the data structure.
	 * Is this differnt from the re-call of setInt????
	 * @param value Integer value to send
	 * @param index Statement index to set it on
	 * @param param Parameter it belongs to
   * @param typeHint Type hint passed with the value
	 * @exception SQLException Database exception resulting from DDP server
	 */

	public void setByte(byte value, int index, int param, int typeHint) throws SQLException {
		data[0] = value;
		setItem((short)A_TINYINT,(short)1,(short)0,(short)0,data,index,param,typeHint);
	}

	/**
	 * Method used to issue an SetLong call on the data structure.
	 * @param value BigInt value to send
	 * @param type Type of the value. Are we not DOUBLE of A_BIGINT.
	 * @param index Statement index to set it on
	 * @param param Parameter it belongs to
   * @param typeHint Type hint passed with the value
	 * @exception SQLException Database exception resulting from DDP server
	 */

	public void setLong(long value, int type, int index, int param, int typeHint) throws SQLException {
		data[0] = (byte)((value >> 56) & 0xff);
		data[1] = (byte)((value >> 48) & 0xff);
		data[2] = (byte)((value >> 40) & 0xff);
		data[3] = (byte)((value >> 32) & 0xff);
		data[4] = (byte)((value >> 24) & 0xff);
		data[5] = (byte)((value >> 16) & 0xff);
		data[6] = (byte)((value >>  8) & 0xff);
		data[7] = (byte)((value >>  0) & 0xff);
		setItem((short)type,(short)8,(short)0,(short)0,data,index,param,typeHint);
	}

	/**
	 * Method used to issue an SetBigDecimal call on the data structure.
	 * Again need to see if this differentiates from BINARY ??
	 * @param value Binary data for the item
	 * @param index Statement index to set it on
	 * @param param Parameter it belongs to
	 * @param typeHint Type hint passed with the value
	 * @exception SQLException Database exception resulting from DDP server
	 */

	private void setBigDecimal(BigDecimal bigd, int index, int param, int typeHint) throws SQLException {
		// As on the send path, the decimal is sent as its text tagged VARCHAR.
		byte [] bytes = bigd.toString().getBytes();
    setBytes(A_VARCHAR,bytes.length,0,bytes,index,param,typeHint);
	}

	/**
	 * Method used to issue an SetNull call on the data structure.
	 * View this as a setObject with a CODE for a NULL object
	 * @param index Statement index to set it on
	 * @param param Parameter it belongs to
	 * @param typeHint Type hint passed with the value
	 * @exception SQLException Database exception resulting from DDP server
	 */

	public void setNull(int index, int param, int typeHint) throws SQLException {
    // Null is a zero-length VARCHAR item with no data array.
    setItem((short)A_VARCHAR,(short)0,(short)0,(short)0,null,index,param,typeHint);
	}

 	/**
	 * Method used to issue an SetDate call on the data structure.
	 * This converts a java.sql Date into a proper Date structure
	 * @param value Date value to send
	 * @param cal Calandar that get the d** written out properly. The JDBC defines this
	 * as needing to be here, but only talks about Dates. We'll roll with the Calander for
	 * all types of DateTime values
	 * @param index Statement index to set it on
	 * @param param Parameter it belongs to
	 * @param typeHint Type hint passed with the value
	 * @exception SQLException Database exception resulting from DDP server
	 */

	public void setDate(java.sql.Date value, Calendar cal, int index, int param, int typeHint) throws SQLException {
		if (value == null) {
	    // A null date becomes a zero-length A_DATE item, so the null keeps its type. Time and
	    // timestamp use the same pattern.
	    setBytes(A_DATE,0,0,null,index,param,typeHint);
	  } else {
			// Without a calendar, the default time zone calendar is used. A supplied calendar has
			// its time overwritten.
			if (cal == null) cal = Calendar.getInstance();
	    cal.setTime(value);
	    data[0] = (byte)((cal.get(Calendar.YEAR) >> 8) & 0xff);
	    data[1] = (byte)((cal.get(Calendar.YEAR) >> 0) & 0xff);
	    data[2] = (byte)((cal.get(Calendar.MONTH)+1) & 0xff);
	    data[3] = (byte)(cal.get(Calendar.DATE) & 0xff);
	    setBytes(A_DATE,4,0,data,index,param,typeHint);
	  }
	}
	/**
	 * Method used to issue an SetTime call on the data structure.
	 * This converts a java.sql Date into a proper Date structure.
	 * @param value Time value to send
	 * @param cal Calandar that get the d** written out properly. The JDBC defines this
   * as needing to be here, but only talks about Times. Passing in a calander
   * seems to make sense.
	 * @param index Statement index to set it on
	 * @param param Parameter it belongs to
   * @param typeHint Type hint passed with the value
	 * @exception SQLException Database exception resulting from DDP server
	 */

  public void setTime(java.sql.Time value, Calendar cal, int index, int param, int typeHint) throws SQLException {
	  if (value == null) {
	    setBytes(A_TIME,0,0,null,index,param,typeHint);
 	  } else {
		if (cal == null) cal = Calendar.getInstance();
	    cal.setTime(value);
	    data[0] = (byte)(cal.get(Calendar.HOUR_OF_DAY) & 0xff);
	    data[1] = (byte)(cal.get(Calendar.MINUTE) & 0xff);
	    data[2] = (byte)(cal.get(Calendar.SECOND) & 0xff);
	    // This path always sends 0 for the hundredths byte.
	    data[3] = (byte)((0) & 0xff);
	    setBytes(A_TIME,4,0,data,index,param,typeHint);
	  }
  }

  /** Method used to issue a "stop" request to the native server API dll */

  public void stopExec(){
		nativeAPI.CLBreak(sessionID,(short)0);
  }

  /**
	 * Method used to issue an SetTimestamp call on the data structure.
	 * This converts a java.sql Date into a proper Date structure.
	 * @param value Time value to send
	 * @param index Statement index to set it on
	 * @param param Parameter it belongs to
   * @param typeHint Type hint passed with the value
	 * @exception SQLException Database exception resulting from DDP server
	 */

  public void setTimestamp(java.sql.Timestamp value, Calendar cal, int index, int param, int typeHint) throws SQLException {
	  if (value == null) {
			setBytes(A_TIMESTAMP,0,0,null,index,param,typeHint);
	  } else {
			if (cal == null) cal = Calendar.getInstance();
	    cal.setTime(value);
	    data[0] = (byte)(cal.get(Calendar.HOUR_OF_DAY) & 0xff);
	    data[1] = (byte)(cal.get(Calendar.MINUTE) & 0xff);
	    data[2] = (byte)(cal.get(Calendar.SECOND) & 0xff);
	    data[3] = (byte)((value.getNanos()/10000000) & 0xff);
	    int year = cal.get(Calendar.YEAR);
	    if (year<100) year+= 1900;
	    data[4] = (byte)((year >> 8) & 0xff);
	    data[5] = (byte)((year >> 0) & 0xff);
	    data[6] = (byte)((cal.get(Calendar.MONTH)+1) & 0xff);
	    data[7] = (byte)(cal.get(Calendar.DATE) & 0xff);
	    setBytes(A_TIMESTAMP,8,0,data,index,param,typeHint);
	  }
	}

	/**
	 * Method used to issue an SetBytes call on the data structure.
	 * This is called from one of the Long object methods.
	 * @param type Type for the value being sent
	 * @param len Length of the data stream
	 * @param num Number in the list
	 * @param data Binary data for the item
	 * @param index Statement index to set it on
	 * @param param Parameter it belongs to
	 * @param typeHint Type hint passed with the value
	 * @exception SQLException Database exception resulting from DDP server
	 */

	public void setBytes(int type, int len, int num, byte [] data, int index, int param, int typeHint) throws SQLException {
	// Send the data in chunks of at most MAX_SEND_SIZE bytes
		int nsize, nhigh, noff;
		// Chunking works as in sendBytes: up to MAX_SEND_SIZE bytes per call, with AF_MOREDATA on
		// all chunks but the last. Later chunks are copied into tbuf.
		nsize = nhigh = noff = 0;
		byte tbuf[] = null;
		do {
			nsize = len;
      if (nsize > MAX_SEND_SIZE) {
        nsize = MAX_SEND_SIZE;
        nhigh = AF_MOREDATA;
      } else {
        nhigh = 0;
      }
			if (noff == 0) {
				setItem((short)type,(short)nsize,(short)num,(short)nhigh,data,index,param,typeHint);
			} else {
				if (tbuf == null)
        tbuf = new byte[MAX_SEND_SIZE];
				System.arraycopy(data,noff,tbuf,0,nsize);
				setItem((short)type,(short)nsize,(short)num,(short)nhigh,tbuf,index,param,typeHint);
			}
			len   = len - nsize;
      noff += nsize;
		} while (len > 0);
	}

	/**
	 * Method used to issue an setLongValue call on the data structure.
	 * View this as a setObject call that handles all of the streams properly
	 * @param value Binary data for the item
	 * @param jstype Type for the object being sent
	 * @param thelen  Length the caller gave for the data stream (streams and readers are read to their end)
	 * @param index Statement index to set it on
	 * @param param Parameter it belongs to
	 * @exception SQLException Database exception resulting from DDP server
	 */

  public void setLongObject(Object value, int jstype, int thelen, int index, int param) throws SQLException {
  	if (value == null) {
	  	setNull(index,param,jstype);
	  } else if (value instanceof InputStream) {
	    // Send a potentially large input stream, max is INT_MAX. Should use to set Unicode as well
	  	if (jstype != A_LONGCHAR) jstype = A_LONGBIN;
	  	int tmp = 0;
	  	int totlen = 0;
	  	try {
	  		while ((tmp = ((InputStream)value).read(data)) != -1) {
	  			if (tmp > 0) {
	  				setBytes(jstype,tmp,0,data,index,param,0);
	  				totlen += tmp;
	  			}
	  		}
	  	} catch (IOException alcall) {
	  		jDALCmd.handleException(alcall);
	  	}
	  	if (totlen == 0) {
	  		setBytes(jstype,0,0,data,index,param,0);
	  	}
	  } else if (value instanceof Reader) {
      char buff[] = new char[jDALSession.MAX_CHAR_TFER];
      byte uType = A_LONGUNI;
      int tmp = 0;
      int totlen = 0;
      try {
		  	// The reader is read to its end in MAX_CHAR_TFER chunks (setObject gives no length). An
		  	// empty reader sends one empty string.
		      while ((tmp = ((Reader)value).read(buff)) != -1) {
		        if (tmp > 0) {
              setString(new String(buff,0,tmp),index,param,uType);
		          totlen += tmp;
		        }
		      }
		  	if (totlen == 0) {
      		setString("",index,param,uType);
      	}
      } catch (IOException alcall) {
        jDALCmd.handleException(alcall);
      }
    } else if (value instanceof Blob) {
    	byte ctype = A_LONGBIN;
    	long totlen = 0;
    	long xfer   = 0;
    	long rem	   = ((Blob)value).length();
    	if (rem == 0) {
    		byte[] extra = new byte[1];
    		// An empty blob still sends one zero-length A_LONGBIN item.
    		setBytes(ctype,0,0,extra,index,param,0);
    	} else {
    		while (rem > 0) {
    			xfer = jDALSession.MAX_BYTE_TFER;
    			if (xfer > rem) xfer = rem;
    			setBytes(ctype,(int)xfer,0,((Blob)value).getBytes(totlen+1,((int)xfer)),index,param,0);
    			rem -= xfer;
    			totlen += xfer;
    		}
    	}
    } else if (value instanceof Clob) {
    	int ctype = A_LONGUNI;
    	long totlen = 0;
    	long xfer   = 0;
    	long rem	   = ((Clob)value).length();
    	if (rem == 0) {
    		setString("",index,param,ctype);
   		} else {
	    	while (rem > 0) {
	    		xfer = jDALSession.MAX_CHAR_TFER;
	    		if (xfer > rem) xfer = rem;
	    		setString(((Clob)value).getSubString(totlen+1,((int)xfer)),index,param,ctype);
	    		rem -= xfer;
	    		totlen += xfer;
	    	}
    	}
    } else {
        throw new java.sql.SQLException("jDALSession.exec(): Unsupported data type","",jDALException.ERROR_UNSUPPORTED_DATA_TYPE);
    }
  }

  /**
   * Method used to issue an SetObject call on the data structure.
   * @param value Object to send.
   * @param curtype Type for the value being sent (if null behavior determined by description)
   * @param index Statement index to set it on
   * @param param Parameter it belongs to
   * @param typeHint Type hint passed with the value
   * @exception SQLException Database exception resulting from DDP server
   */

  public void setObject(Object value, int curtype, int index, int param, int typeHint) throws SQLException {
  	if (value == null) {
	  	// Treat this as a typed NULL
	  	setNull(index, param, typeHint);
	  } else if (value instanceof Boolean) {
	  	if (((Boolean)value).booleanValue()) {
        data[0] = (byte)1;
      }
      else
        data[0] = (byte)0;
      setBytes(A_BOOLEAN,1,0,data,index,param,typeHint);
    } else if (value instanceof Integer) {
    	setInt(((Integer)value).intValue(),A_INTEGER,index,param,typeHint);
    } else if (value instanceof Short) {
      setShort(((Short)value).shortValue(),index,param,typeHint);
    } else if (value instanceof Byte) {
      setByte(((Byte)value).byteValue(),index,param,typeHint);
    } else if (value instanceof Float) {
    	float f = ((Float)value).floatValue();
      // A Float is sent as its 4-byte bit pattern tagged A_SMFLOAT. A Double is sent as its 8-byte
      // bit pattern tagged A_FLOAT.
      setInt(Float.floatToIntBits(f),A_SMFLOAT,index,param,typeHint);
    } else if (value instanceof Double) {
    	double d = ((Double)value).doubleValue();
      setLong(Double.doubleToLongBits(d),A_FLOAT,index,param,typeHint);
    } else if (value instanceof Long) {
      setLong(((Long)value).longValue(),A_BIGINT,index,param,typeHint);
    } else if (value instanceof String) {
    	// Unicode connections send strings through CLSetString. Others send platform default bytes
    	// tagged A_VARCHAR.
    	if (conn.useUnicode) {
      	setString(((String)value),index,param,typeHint);
      } else {
		    byte[] data = ((String)value).getBytes();
	      setBytes(A_VARCHAR,data.length,0,data,index,param,typeHint);
	    }
    } else if (value instanceof BigDecimal) {
      setBigDecimal(((BigDecimal)value),index,param,typeHint);
  	} else if (value instanceof Date) {
  		setDate(((Date)value),null,index,param,typeHint);
		} else if (value instanceof Time) {
      setTime(((Time)value),null,index,param,typeHint);
    } else if (value instanceof Timestamp) {
      setTimestamp(((Timestamp)value),null,index,param,typeHint);
		} else if (value instanceof byte[]) {
      byte binData[] = (byte[])value;
      setBytes(A_VARBIN,binData.length,0,binData,index,param,typeHint);
		} else {
      // Streams and LOBs are passed with type 0 and length 0. For InputStream this means
      // A_LONGBIN.
      setLongObject(value,0,0,index,param);
        // This can be multi SetItem calls
    }
  }

	//////////////////////////////////////////////////
	// Get values directly from jDALSessions
	//////////////////////////////////////////////////

	public byte[] getField(int row, int col) throws SQLException {
		// iparams is reset before each field fetch because the native call writes back into it.
		// The returned buffer is shared and gets overwritten by the next fetch.
		System.arraycopy(getFieldInit,0,this.iparams,0,4);
		if (nativeAPI.CLGetFieldViaArray(sessionID,iparams,data,row,col) == A_ERROR) throw getDALException();
		return this.data;
	}

	public void getBlob(byte gval[], int len, int num, byte bData[]) throws SQLException {
		if (nativeAPI.CLGetBlob(sessionID,gval,len,num,bData) == A_ERROR) throw getDALException();
	}

	public void getBlobString(byte gval[], int len, int num, char cData[]) throws SQLException {
		if (nativeAPI.CLGetBlobString(sessionID,gval,len,num,cData) == A_ERROR) throw getDALException();
	}

}
