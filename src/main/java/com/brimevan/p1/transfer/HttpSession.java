package com.brimevan.p1.transfer;

import com.brimevan.p1.RewindableByteArrayInputStream;
import com.brimevan.p1.RewindableInputStream;
import com.drabedor.smb.server.disk.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.httpclient.HttpURL;

/**
 * A data communication manager for P1 client classes.
 * Should generally not be used directly
 * by user applications.<P>
 * 
 * It provides the communications back-end for
 *  the {@link com.brimevan.p1.P1 P1} and {@link com.brimevan.p1.P1File P1File} classes.
 * 
 */
public abstract class HttpSession {

	public static final int SEEK_EOF = -1;
	public static final int STREAM_LENGTH = -1;
	
	protected byte spaceKey[];
	protected String spacePath;
	protected String sessionID = null;
	protected byte nextCode[] = null;
	protected boolean interrupt = false;
	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS" );
	Date date = new Date();
	
	public abstract void open( HttpURL url, Settings settings ) throws IOException;
	public abstract boolean close( boolean keepSession );
	public abstract InputStream get(
			String path,
			int seekPos,
			int maxLength,
			Handler.SizeValue retSize,
			Handler.LengthValue retLength
			) throws P1HttpException, IOException;
	public abstract void upload(
			String method,
			String path,
			RewindableInputStream input,
			int seekPos,
			int length,
			boolean closeAfterUpload,
			String md5sum ) throws P1HttpException, IOException;
	
	/**
	 * Sets the interruption flag, interrupting any current transfers.
	 */
	public void interruptTransfer() {
		synchronized ( this ) {
			interrupt = true;	
		}
	}

	/**
	 * Checks and resets the interruption flag.
	 */
	protected boolean interrupted() {
		boolean ret = false;
		
		synchronized ( this ) {
			ret = interrupt;
			interrupt = false;
		}
		
		return ret;
	}

	/**
	 * Converts a HEX char[] value to Integer.
	 */
	public static int char2Nibble( char ch ) {
		if( '0' <= ch && ch <= '9' ) {
			return ch-'0';
		}
		if( 'a' <= ch && ch <= 'f' ) {
			return ch-'a'+10;
		}
		if( 'A' <= ch && ch <= 'F' ) {
			return ch-'A'+10;
		}
		throw new IllegalArgumentException( "Invalid HEX character '"+ch+"' in string" );
	}

	/**
	 * Converts a HEX String to byte[].
	 */
	public static byte[] hex2Bin( String src ) {
		int s;
		int d;
		
		int len = src.length();
		if( ( len & 1 ) != 0 ) {
			throw new IllegalArgumentException( "Hex string must have an even number of characters" );
		}
		byte dst[] = new byte[len/2];
		
		d = 0;
		for( s=0; s<len; s+=2, d++ ) {
			dst[d] = (byte)(char2Nibble( src.charAt(s) )<<4 | char2Nibble( src.charAt(s+1) ));
		}
		return dst;
	}
	
	static char hexChar[] = {
			'0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
	};
	
	/**
	 * Converts binary data bytes to HEX.
	 */
	public static String bin2Hex( byte src[] ) {
		int s;
		int d;
		StringBuffer sb = new StringBuffer( src.length*2 );	

		for( s=0; s<src.length; s++ ) {
			sb.append( hexChar[(src[s]&0xF0)>>>4] );
			sb.append( hexChar[(src[s]&0x0F)] );
		}
		return sb.toString();
	}
	
	/**
	 * Calculates and retuns the next key code in the chain.<P>
	 * 
	 * Generates the key code by calculating an MD5 checksum of a blob of data
	 * comprised by the previous #keyCode chaining code data 
	 * XORed with the user's space key/password.<P>
	 * 
	 * The calculated MD5 checksum is done in binary format, but is returned as an ASCII-HEX string.
	 * 
	 * @return if no exception occurs, the next key code is returned.
	 * @throws P1HttpException if MD5 is not available.
	 */

	protected String keyCode() throws P1HttpException {
		byte xorData[] = new byte[spaceKey.length];
		byte key;
		
		for( int i=0; i<spaceKey.length; i++ ) {
			key = (byte)(nextCode[i] ^ spaceKey[i]);
			if( key == 0 ) {
				key = 1;
			}
			xorData[i] = key;
		}
		MessageDigest md;
		try {
			md = MessageDigest.getInstance( "MD5" );
		} catch( NoSuchAlgorithmException e ) {
			throw new P1HttpException( 420, "Help! Cannot do MD5 encryption" ); // maybe we could throw a server internal error instead?
		}
		md.update( xorData );
		
		return bin2Hex( md.digest() );
	}
	
	public static String testMD5( String key, String nextCode ) throws P1HttpException {
		byte spaceKey[] = HttpSession.hex2Bin( key );
		byte nextCodeBytes[] = HttpSession.hex2Bin( nextCode );
		byte xorData[] = new byte[nextCodeBytes.length];
		byte xorKey;
		
		for( int i=0; i<nextCodeBytes.length; i++ ) {
			xorKey = (byte)(nextCodeBytes[i] ^ spaceKey[i]);
			if( xorKey == 0 ) {
				xorKey = 1;
			}
			xorData[i] = xorKey;
		}
		MessageDigest md;
		try {
			md = MessageDigest.getInstance( "MD5" );
		} catch( NoSuchAlgorithmException e ) {
			throw new P1HttpException( 420, "Help! Cannot do MD5 encryption" ); // maybe we could throw a server internal error instead?
		}
		System.out.println( HttpSession.bin2Hex( xorData ) );
		md.update( xorData );
		
		return bin2Hex( md.digest() );
	}
	
	/**
	 * Logs in ready for
	 *  communication with P1 Server.
	 * 
	 * @throws IOException on IO error.
	 */

	public void login() throws P1HttpException, IOException {
		if( sessionID == null ) {
			
			// begin a new session
			login( spacePath );
			if (Log.logCommunicationEnabled) {
				date.setTime(System.currentTimeMillis());
				System.out.println("http,"+spacePath+",put,login,"+df.format(date));
			}
		}
	}

	private int getXMLIntValue( String err, String tag ) {
		int ret;
		
		String startTag = '<'+tag+'>';
		String endTag = "</"+tag+'>';
		
		int startTagPos = err.indexOf( startTag );
		int endTagPos = err.indexOf( endTag );
		
		if( err.indexOf( "<primesharing>" ) == -1 ) {
			return 0;
		}

		if( startTagPos > 0 ) {
			startTagPos += startTag.length();
		}
		try {
			ret = Integer.parseInt( err.substring( startTagPos, endTagPos ) );
		} catch( Exception e ) {
			ret = 0;
		}
		return ret;
	}

	protected int getStatusCode( String err ) {
		return getXMLIntValue( err, "status" );
	}

	protected int getErrorCode( String err ) {
		return getXMLIntValue( err, "errorcode" );
	}

	/**
	 * Uploads data to the server using the
	 * PUT method.
	 * 
	 * @param path location to put the data.
	 * @param input a stream to read upload data from.
	 * @param length upload data buffer length or STREAM_LENGTH to upload all data.
	 * @throws P1HttpException when a HTTP exception occurs.
	 * @throws IOException on IO error.
	 */

	public void put(
		String path,
		RewindableInputStream input,
		int offset,
		int length,
		boolean closeStream,
		String md5sum
		) throws P1HttpException, IOException {
		upload( "PUT", path, input, offset, length, closeStream, md5sum );
	}
	
	// upload methods which don't do retries
	
	/**
	 * Uses the POST method to upload data to the server.
	 *
	 * @param path location to post the data.
	 * @param input a stream to read upload data from.
	 * @param length upload data buffer length or STREAM_LENGTH to upload all data.
	 * @throws P1HttpException when a HTTP exception occurs.
	 * @throws IOException on IO errors.
	 */

	public void post( String path, RewindableInputStream input, int length ) throws P1HttpException, IOException {
		upload( "POST", path, input, 0, length, true, null );
	}
	
	/**
	 * Uses PUT to upload string data to the server.
	 *
	 * @param path location to put the data.
	 * @param data a string containing the input data.
	 * @param offset the point in the file starting at which to write the data.
	 * @throws P1HttpException when a HTTP exception occurs.
	 * @throws IOException on IO error.
	 */

	public void put( String path, String data, int offset ) throws P1HttpException, IOException {
		// TODO:inefficient?
		byte bytes[] = data.getBytes( "UTF-8" );
		put( path, new RewindableByteArrayInputStream( bytes ), offset, bytes.length, true, null );
	}

	/**
	 * Uses POST to upload data to the server.
	 *
	 * @param path location to post the data.
	 * @throws P1HttpException when a HTTP exception occurs.
	 * @throws IOException on IO error.
	 */

	public void post( String path, String data ) throws P1HttpException, IOException {
		byte bytes[] = data.getBytes( "UTF-8" );
		post( path, new RewindableByteArrayInputStream( bytes ), bytes.length );
	}
	
	/**
	 * Uses POST to rename a file on the server.
	 *
	 * @param oldPath path of the file to rename.
	 * @param newPath new path/name 
	 * @throws P1HttpException when a HTTP exception occurs.
	 * @throws IOException on IO error.
	 */

	public void rename( String oldPath, String newPath ) throws P1HttpException, IOException {
		int slashPos = newPath.lastIndexOf( '/' );
		String newName = newPath.substring( slashPos+1 );
		
		post( oldPath, "RENAME\r\n"+newName );
	}

	/**
	 * This method issues a POST type erase
	 * command to P1.
	 * 
	 * @param path location to remove.
	 * @throws P1HttpException when a HTTP exception occurs.
	 * @throws IOException on IO error.
	 */

	public void remove( String path ) throws P1HttpException, IOException {
		post( path, "REMOVE" );
	}
	
	/**
	 * This method issues a POST type LOGIN
	 * command to P1.
	 * 
	 * @param path location to POST.
	 * @throws P1HttpException when a HTTP exception occurs.
	 * @throws IOException on IO error.
	 */

	public void login( String path ) throws P1HttpException, IOException {
		post( path, "LOGIN" );
	}

	/**
	 * Delete this workspace
	 *
	 * Sends a single DELETE command for the whole space path.
	 *
	 * @throws P1HttpException when a HTTP exception occurs.
	 * @throws IOException on IO error.
	 */

	public void delete() throws P1HttpException, IOException {
		post( spacePath, "DELETE" );
	}

	/**
	 * Throws away all session data and forces log in at next
	 * data operation.
	 */
	
	public void setInvalid() {
		sessionID = null;
		nextCode = null;
	}

	/**
	 * Transfers data from input to output.
	 * 
	 * @param input the input to read data from.
	 * @param output the output to write data to.
	 * @param bytesToRead the number of bytes to transfer or STREAM_LENGTH for all.
	 * @return number of bytes bytes actually read.
	 * @throws IOException on IO error.
	 */
	
	protected int inToOut( InputStream input, OutputStream output, int bytesToRead ) throws IOException {
		int bytesRead;
		int stripeRead;
		int bytesThisRead;
		byte stripe[] = new byte[4096];
		
		if( input == null ) {
			return 0;
		}
		bytesRead = 0;
		
		if( bytesToRead < 0 ) {
			// read any number of bytes
			for(;;) {
				if( interrupted() ) {
					throw new IOException( "Transfer interrupted" );
				}
				// read until there are not bytes
				stripeRead = input.read( stripe );
				if( stripeRead <= 0 ) {
					break;
				}
				bytesRead += stripeRead;
				output.write( stripe, 0, stripeRead );
			}
		}
		else {
			// Read up to bytesToRead bytes
			while( bytesToRead > 0 ) {
				if( interrupted() ) {
					throw new IOException( "Transfer interrupted" );
				}
				bytesThisRead = bytesToRead;
				if( bytesThisRead > stripe.length ) {
					bytesThisRead = stripe.length;
				}
			
				stripeRead = input.read( stripe, 0, bytesThisRead );
				if( stripeRead <= 0 ) {
					break;
				}
				bytesRead += stripeRead;
				bytesToRead -= stripeRead;
				output.write( stripe, 0, stripeRead );
			}
		}
		return bytesRead;
	}
	
	/**
	 * Reads an input stream and returns the data as as string.
	 * 
	 * @param input the input stream to read from.
	 * @return the string that was read from the input stream.
	 * @throws IOException on IO error.
	 */
	
	public String streamToString( InputStream input ) throws IOException {
		StringBuffer sb = new StringBuffer( "" );
		int ch;
		
		if( input != null ) {
			try {
				for(;;) {
					ch = input.read();
					if( ch < 0 ) {
						break;
					}
					sb.append( (char)ch );
				}
			}
			finally {
				input.close();
			}
		}
		return sb.toString();
	}
}
