package com.brimevan.p1.transfer;

import com.brimevan.p1.P1Util;
import com.brimevan.p1.RewindableInputStream;
import com.brimevan.win.Blob;
import com.brimevan.win.Http;
import com.brimevan.win.InetException;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.util.URIUtil;

/**
 * A data communication manager for P1 client classes.
 * Should generally not be used directly
 * by user applications.<P>
 * 
 * It provides the communications back-end for
 *  the {@link com.brimevan.p1.P1 P1} and {@link com.brimevan.p1.P1File P1File} classes.
 * 
 */
public class InetHttpSession extends HttpSession {

	protected String host = null;
	protected Settings settings;
	protected Http inetHttp;
	
	/**
	 * Opens a Windows Inet http connection description as specified by the given URL.
	 * <P>
	 * @param url defines the URI of the file to open
	 * and authentication credentials.
	 * @param settings the settings holding the HTTP proxy credentials.
	 * 
	 * @see HttpURL
	 * <BR>
	 * @throws IOException on init error.
	 */
	
	public void open( HttpURL url, Settings settings ) throws IOException {
		host = url.getHost();
		this.settings = settings;
		
		inetHttp = new Http( 0, host );

		String uname = url.getUser();
		String pword = url.getPassword();

		if( pword == null ) {
			spaceKey = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }; 
		}
		else {
			spaceKey = hex2Bin( pword );
		}
		
		// set the space path to be the root path + user name.
		spacePath = url.getPath()+uname+"/";
		interrupt = false;
	}

	/**
	 * Closes the current file session.
	 * 
	 * @return true if a valid file session was closed, false if
	 * an authenticated session was open.
	 * 
	 * @see HttpURL
	 * <BR>
	 */
	
	public boolean close( boolean keepSession ) {
		
		if( inetHttp != null ) {
			inetHttp.close();
			inetHttp = null;
		}
		if( keepSession && sessionID != null ) {
			// this was an authenticated session
			return false;
		}
		host = null;
		
		return true;	// TODO: check if good or bad data
	}
	
	/**
	 * Parses a HTTP header extracting a field value
	 * 
	 * @param reply a HTTP reply to parse.
	 * @param fieldName the header field to extract.
	 * @return the specified field value or null if not found.
	 */
	
	private String getHeader( String reply, String fieldName ) {
		String ret;
		
		ret = P1Util.left( reply, fieldName+":" );
		if( ret.length() == 0 || ret.endsWith( "\r\n" ) ) {
			ret = P1Util.right( reply, fieldName+":" );
			if( ret.length() > 0 ) {
				return P1Util.left( ret, "\r\n" ).trim();
			}
		}
		return null;
	}

	/**
	 * Perform a HTTP GET operation.
	 * 
	 * @param path the path of the file.
	 * @param seekPos the position to start reading data from.
	 * @param maxBytes the number of bytes to read.
	 * @param retSize if not null it will get the size if the file.
	 * @param retLength if not null it will get the number of bytes ready
	 * to be read from the input stream.
	 * @return An {@link InputStream} to read the data.
	 * @throws P1HttpException when a HTTP exception occurs.
	 * @throws IOException on IO error.
	 */
	
	public InputStream get(
		String path,
		int seekPos,
		int maxBytes,
		Handler.SizeValue retSize,
		Handler.LengthValue retLength
		) throws P1HttpException, IOException {

		// TODO: do retries if not proxy authorization and
		// MD5 is incorrect.

		String headers = "";
		String m_winHttpUser;		// HTTP proxy user name
		String m_winHttpPass;		// HTTP proxy password

		// Make a note of the current HTTP proxy user name/password
		// because another thread may change this setting.
		synchronized ( settings ) {
			m_winHttpUser = settings.winHttpUsername;
			m_winHttpPass = settings.winHttpPassword;
		}

		if( host == null ) {
			throw new IOException( "Session not open" );
		}
		if( inetHttp == null ) {
			inetHttp = new Http( 0, host );
		}
		if( seekPos > 0 ) {
			headers += "Seek-Pos: "+new Integer( seekPos ).toString()+"\r\n";
		}
		if( maxBytes > 0 ) {
			headers += "Maximum-Length: "+new Integer( maxBytes ).toString()+"\r\n";
		}
		if( sessionID != null ) {
			// We have a valid session ID, so send it
			headers += "P1Session: "+sessionID+"\r\n";
			headers += "P1KeyCode: "+keyCode()+"\r\n";
		}
		headers += "Pragma: no-cache\r\n";
		headers += "Content-Type: application/octet-stream\r\n";
		
		int status;
		String reply;
		InputStream netStream;
	
		try {
			inetHttp.setUserAndPassword( m_winHttpUser, m_winHttpPass );
			// request type 1: GET
			inetHttp.sendRequest( path, 1, headers, null );

			status = inetHttp.getStatus();
			reply = inetHttp.getHeaders();
			String netSess = getHeader( reply, "P1Session" );
			
			if( netSess != null ) {
				// Store the session ID
				sessionID = netSess;
			}
			String netCode = getHeader( reply, "P1NextCode" );
			if( netCode != null ) {
				// Store the next key code
				nextCode = HttpSession.hex2Bin( netCode );
			}
			else {
				// The next code header was not returned so the operation
				// did not pass authorization.
				// Throw away all session data
				setInvalid();
			}
			if( retSize != null ) {
				// The size was requested if available
				String size = getHeader( reply, "P1Length" );
				if( size != null ) {
					retSize.value = Long.parseLong( size );
				}
			}
			if( retLength != null ) {
				// The reply length was requested
				String length = getHeader( reply, "Content-Length" );
				if( length != null ) {
					retLength.value = Long.parseLong( length );
				}
				else {
					retLength.value = 0;
				}
			}
			netStream = inetHttp.getBody();
			
		} catch( InetException ie ) {
			throw new IOException( ie.getMessage() );  
		}
		
		if( status >= 200 && status < 300 ) {
			// make sure we remember the last HTTP proxy user password used
			String usern = inetHttp.getUser();
			String passw = inetHttp.getPassword();
			boolean saveCredentials = inetHttp.getSavePassword();
			synchronized( settings ) {
				try {
					if( !usern.equals( settings.winHttpUsername ) ) {
						settings.setSetting( "sz_WinHttpUser", usern );
					}
					if( saveCredentials && !passw.equals( settings.winHttpPassword ) ) {
						settings.setSetting( "sz_WinHttpPassword", passw );
					}
				} catch( P1APIException e ) {
					e.printStackTrace();
				}
				settings.winHttpUsername = usern;
				settings.winHttpPassword = passw;
			}
			return netStream;
		}
		throwHTTPStatus( status, reply, streamToString( netStream ) );
		return null; // will never be reached
	}
	
	// a blob to actually do the uploading to the file server 
	
	class InputStreamBlob extends Blob {
		int length;
		RewindableInputStream input;
		int bytesToRead;
		
		public InputStreamBlob( int length, RewindableInputStream input ) {
			this.length = length;
			this.input = input;
			bytesToRead = length;
		}
		public int getLength() {
			return length;
		}
		public void rewind() throws IOException {
			bytesToRead = length;
			input.rewind();
		}
		public int readData( int count, byte data[] ) throws IOException {
			int amount = count;
			
			if( bytesToRead < count ) {
				amount = bytesToRead;
			}
			
			int bytesRead = ((InputStream) input).read( data, 0, amount );
			bytesToRead -= bytesRead;
			return bytesRead;	// number of bytes read from stream 
		}
	}

	/**
	 * A generic upload function
	 *
	 * @param command "POST", "PUT"
	 *
	 * @param path location to POST.
	 *
	 * @param input a stream to read upload data from.
	 *
	 * @param length upload data buffer length or STREAM_LENGTH to upload all data.
	 * @throws P1HttpException when a HTTP exception occurs.
	 * @throws IOException on IO error.
	 */

	public void upload(
			String command,
			String path,
			RewindableInputStream input,
			int seekPos,
			int length,
			boolean close,
			String md5check
			) throws P1HttpException, IOException {

		String headers = "";

		String m_winHttpUser;		// HTTP proxy user name
		String m_winHttpPass;		// HTTP proxy password
		boolean networkError = false;
		
		// Make a note of the current HTTP proxy user name/password
		// because another thread may change this setting.

		synchronized ( settings ) {
			m_winHttpUser = settings.winHttpUsername;
			m_winHttpPass = settings.winHttpPassword;
		}

		if( host == null ) {
			throw new IOException( "Session not open" );
		}
		if( inetHttp == null ) {
			inetHttp = new Http( 0, host );
		}
		// add a seek position if the caller asked

		if( seekPos > 0 ) {
			headers += "Seek-Pos: "+Integer.toString( seekPos )+"\r\n";
		}
		else if( seekPos == SEEK_EOF ) {
			headers += "Seek-Pos: EOF\r\n";
		}
		if( sessionID != null ) {
			// We have a valid session ID, so send it
			headers += "P1Session: "+sessionID+"\r\n";
			headers += "P1KeyCode: "+keyCode()+"\r\n";
		}

		if( md5check != null ) {
			// Send a check code so the server can test
			// essentially a check sum for the data passed in.
			headers += "P1MD5Check: "+md5check+"\r\n";
		}
		headers += "Pragma: no-cache\r\n";
		headers += "Content-Type: application/octet-stream\r\n";
		
		int status;
		boolean md5ok;
		
		InputStream netStream;
		String reply;
		String err = null;
	
		try {
			InputStreamBlob blob = new InputStreamBlob( length, input );
			
			inetHttp.setUserAndPassword( m_winHttpUser, m_winHttpPass );
			// request type 2: PUT, 3: POST
			inetHttp.sendRequest( URIUtil.encodePathQuery( path ),
					command.equals( "PUT" ) ? 2 : 3,
					headers, blob
			);
			status = inetHttp.getStatus();
			reply = inetHttp.getHeaders();
			
			String netSess = getHeader( reply, "P1Session" );
			
			if( netSess != null ) {
				// Store the session ID
				sessionID = netSess;
			}
			
			String netCode = getHeader( reply, "P1NextCode" );
			if( netCode != null ) {
				// Store the next key code
				nextCode = HttpSession.hex2Bin( netCode );
				md5ok = true;
			}
			else {
				// The next code header was not returned so the operation
				// did not pass authorization.
				// Throw away all session data
				md5ok = false;
				setInvalid();
			}
			
			netStream = inetHttp.getBody();
		} catch( InetException ie ) {
			throw new IOException( ie.getMessage() );  
		}
		finally {
			if( close && input != null ) {
				input.close();
			}
		}
		if( status >= 200 && status < 300 ) {
			if( status != 200 || md5ok ) {
				// read to eof before continuing.			
				while( true ) {
					int ch = netStream.read();
					if( ch == -1 ) {
						break;
					}
				}
			}
			else {
				// The server seems to have an MD5 problem
				err = streamToString( netStream );	// also closes stream
				
				int pos = err.indexOf( "A temporary network error occurred while trying to retrieve the requested URL" );
				if( pos != -1 ) {
					networkError = true;
				}
			}
			// make sure we remember the last HTTP proxy user password used
			String usern = inetHttp.getUser();
			String passw = inetHttp.getPassword();
			boolean saveCredentials = inetHttp.getSavePassword();
			synchronized( settings ) {
				try {
					if( !usern.equals( settings.winHttpUsername ) ) {
						settings.setSetting( "sz_WinHttpUser", usern );
					}
					if( saveCredentials && !passw.equals( settings.winHttpPassword ) ) {
						settings.setSetting( "sz_WinHttpPassword", passw );
					}
				} catch( P1APIException e ) {
					e.printStackTrace();
				}
				settings.winHttpUsername = usern;
				settings.winHttpPassword = passw;
			}
			if( networkError || ( status == 200 && !md5ok ) ) {
				// a network error or no next key code: throw an MD5 exception
				status = 403;
			}
			else {
				return;
			}
		}
		throwHTTPStatus( status, reply, err != null ? err : streamToString( netStream ) );
	}
	
	protected void throwHTTPStatus( int status, String reply, String err ) throws P1HttpException, IOException {
		if( status == 207 || status == 200 ) {
			// It is actually valid htttp
			return;
		}

		int p1Status = getStatusCode( err );
		int p1Error = getErrorCode( err );
		String errString = HttpStatus.getStatusText( status );

		if( status == HttpStatus.SC_FORBIDDEN ) { // MD5 error or nextCode is blank
			// TODO: may get false positives. Make sure its an MD5 error
			// Throw away all session data and login again
			setInvalid();
		}
		if( errString == null ) {
			errString = "Unknown status code: "+status;
		}

		// TODO: throw different exceptions for different errors - we need to get
		// errCodes for > 400 replies.
		P1HttpException e;
		switch( status ) {
			case 302 : // http Moved Temporarily
			case 301 : // http Moved Permanently
				{
					String location = getHeader( reply, "Location" );
					e = new P1HttpException( status, errString, p1Status, p1Error, location );
				}
				break;
			default :
				e = new P1HttpException( status, errString, p1Status, p1Error );
		}
		throw e;
		 
	}
}
