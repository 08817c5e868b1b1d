package com.brimevan.p1.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the P1 HTTP server that "http://" spaces talk to (the server behind
 * com.brimevan.p1.transfer.HttpSession, ApacheHttpSession and InetHttpSession), written from
 * what those clients send and read. It serves the spaces kept under a folder on 127.0.0.1:
 * <PRE>
 *   &lt;folder&gt;/&lt;root&gt;/&lt;user&gt;/     a space: URL http://user:key@host:port/&lt;root&gt;
 *   &lt;space&gt;/.p1key                 its space key in hex (the password of the space's URL)
 *   &lt;space&gt;/.p1status              optional: a status other than 0 disables the space
 *   &lt;space&gt;/history.log            "&lt;n&gt; RESTORE ..." lines: a request on protolog&lt;r&gt;/ with r
 *                                    below the newest n answers "space restored"
 * </PRE>
 * Requests: POST LOGIN on the space starts a session (P1Session); every later request carries
 * P1Session and P1KeyCode = MD5 of the last P1NextCode XOR the key, and every reply to it
 * carries the next P1NextCode. GET honours Seek-Pos and Maximum-Length and answers Content-Length
 * and P1Length; PUT writes at Seek-Pos (none: a new file, EOF: append) and checks P1MD5Check on
 * the whole file; POST RENAME, REMOVE and DELETE (the space). Errors carry an XML body with the
 * space status and an error code.
 * <P>
 * Start: java com.brimevan.p1.server.P1HttpServer &lt;port&gt; &lt;folder&gt;
 */
public class P1HttpServer implements Runnable
{
	static class Session
	{
		File space;
		byte key[];
		byte nextCode[];
	}

	static class Reply
	{
		int status;
		String contentType = "application/octet-stream";
		byte body[] = new byte[0];
		StringBuffer headers = new StringBuffer();

		Reply( int status )
		{
			this.status = status;
		}

		Reply header( String name, Object value )
		{
			headers.append( name ).append( ": " ).append( value ).append( "\r\n" );
			return this;
		}
	}

	private static final Map<String, Session> sessions = new HashMap<String, Session>();
	private static final SecureRandom random = new SecureRandom();
	private static final Pattern LOG_PATH = Pattern.compile( "protolog(\\d*)/.*" );

	private final Socket socket;
	private final File folder;

	public P1HttpServer( Socket socket, File folder )
	{
		this.socket = socket;
		this.folder = folder;
	}

	public static void main( String args[] ) throws IOException
	{
		File folder = new File( args[1] ).getCanonicalFile();
		folder.mkdirs();
		ServerSocket server = new ServerSocket( Integer.parseInt( args[0] ), 50, InetAddress.getByName( "127.0.0.1" ) );
		System.out.println( "P1 HTTP server stand-in on 127.0.0.1:" + args[0] + ", folder " + folder );
		for( ;; ) {
			new Thread( new P1HttpServer( server.accept(), folder ) ).start();
		}
	}

	public void run()
	{
		try {
			try {
				InputStream in = new BufferedInputStream( socket.getInputStream() );
				String request = readLine( in );
				if( request == null ) {
					return;
				}
				Map<String, String> headers = new HashMap<String, String>();
				String line;
				while( ( line = readLine( in ) ) != null && line.length() > 0 ) {
					int colon = line.indexOf( ':' );
					if( colon > 0 ) {
						headers.put( line.substring( 0, colon ).trim().toLowerCase(), line.substring( colon + 1 ).trim() );
					}
				}
				String length = headers.get( "content-length" );
				byte body[] = in.readNBytes( length == null ? 0 : Integer.parseInt( length ) );
				String part[] = request.split( " " );
				Reply reply;
				try {
					reply = handle( part[0], part[1], headers, body );
				} catch( Exception e ) {
					e.printStackTrace();
					reply = error( 500, 0, 0 );
				}
				String seek = headers.get( "seek-pos" ), max = headers.get( "maximum-length" );
				System.out.println( request + ( seek == null ? "" : " Seek-Pos " + seek ) + ( max == null ? "" : " Maximum-Length " + max )
						+ ( body.length == 0 ? "" : ", " + body.length + " bytes" ) + " -> " + reply.status );
				write( socket.getOutputStream(), reply );
			} finally {
				socket.close();
			}
		} catch( IOException e ) {
			e.printStackTrace();
		}
	}

	private Reply handle( String method, String target, Map<String, String> headers, byte body[] ) throws Exception
	{
		File file = new File( folder, new URI( target ).getPath() ).getCanonicalFile();
		if( !file.getPath().startsWith( folder.getPath() ) ) {
			return error( 403, 0, 0 );
		}
		String command = new String( body, StandardCharsets.UTF_8 );
		Session session;
		String id;
		if( method.equals( "POST" ) && command.equals( "LOGIN" ) ) {
			// a new session, before any key proof
			if( !new File( file, ".p1key" ).isFile() ) {
				return error( 404, 0, 0 );
			}
			session = new Session();
			session.space = file;
			session.key = hex2Bin( readText( new File( file, ".p1key" ) ) );
			byte b[] = new byte[16];
			random.nextBytes( b );
			id = bin2Hex( b );
			synchronized( sessions ) {
				sessions.put( id, session );
			}
		} else {
			id = headers.get( "p1session" );
			synchronized( sessions ) {
				session = id == null ? null : sessions.get( id );
				if( session == null || !keyCode( session ).equalsIgnoreCase( String.valueOf( headers.get( "p1keycode" ) ) ) ) {
					sessions.remove( id );
					return error( 403, 0, 0 );
				}
			}
		}
		Reply reply = handle( session, file, method, command, headers, body );
		synchronized( sessions ) {
			session.nextCode = new byte[Math.max( 16, session.key.length )];
			random.nextBytes( session.nextCode );
			return reply.header( "P1Session", id ).header( "P1NextCode", bin2Hex( session.nextCode ) );
		}
	}

	private Reply handle( Session session, File file, String method, String command, Map<String, String> headers, byte body[] ) throws Exception
	{
		File space = session.space;
		if( !file.getPath().startsWith( space.getPath() ) ) {
			return error( 403, 0, 0 );
		}
		File status = new File( space, ".p1status" );
		if( status.isFile() && Integer.parseInt( readText( status ) ) != 0 ) {
			return error( 403, Integer.parseInt( readText( status ) ), 0 );
		}
		Matcher log = LOG_PATH.matcher( space.toPath().relativize( file.toPath() ).toString() );
		if( log.matches() && restoreNumber( space ) > ( log.group( 1 ).length() == 0 ? 0 : Integer.parseInt( log.group( 1 ) ) ) ) {
			return error( 409, 0, -1 );
		}
		if( method.equals( "POST" ) && command.equals( "LOGIN" ) ) {
			return new Reply( 200 );
		}
		if( method.equals( "GET" ) ) {
			if( !file.isFile() ) {
				return error( 404, 0, 0 );
			}
			long size = file.length();
			String seekPos = headers.get( "seek-pos" );
			String maxLength = headers.get( "maximum-length" );
			long seek = seekPos == null ? 0 : Long.parseLong( seekPos );
			if( seek > size ) {
				return error( 416, 0, 0 );
			}
			long n = size - seek;
			if( maxLength != null && Long.parseLong( maxLength ) < n ) {
				n = Long.parseLong( maxLength );
			}
			Reply reply = new Reply( 200 ).header( "P1Length", size );
			reply.body = new byte[(int) n];
			RandomAccessFile in = new RandomAccessFile( file, "r" );
			try {
				in.seek( seek );
				in.readFully( reply.body );
			} finally {
				in.close();
			}
			return reply;
		}
		if( method.equals( "PUT" ) ) {
			String seekPos = headers.get( "seek-pos" );
			synchronized( P1HttpServer.class ) {
				file.getParentFile().mkdirs();
				if( "EOF".equals( seekPos ) ) {
					FileOutputStream out = new FileOutputStream( file, true );
					try {
						out.write( body );
					} finally {
						out.close();
					}
				} else {
					long seek = seekPos == null ? 0 : Long.parseLong( seekPos );
					RandomAccessFile out = new RandomAccessFile( file, "rw" );
					try {
						out.seek( seek );
						out.write( body );
						out.setLength( seek + body.length );
					} finally {
						out.close();
					}
				}
			}
			String md5 = headers.get( "p1md5check" );
			if( md5 != null && !md5.equalsIgnoreCase( bin2Hex( MessageDigest.getInstance( "MD5" ).digest( Files.readAllBytes( file.toPath() ) ) ) ) ) {
				return error( 417, 0, -2 );
			}
			return new Reply( 200 );
		}
		if( method.equals( "POST" ) && command.equals( "REMOVE" ) ) {
			return error( file.isFile() && file.delete() ? 200 : 404, 0, 0 );
		}
		if( method.equals( "POST" ) && command.startsWith( "RENAME\r\n" ) ) {
			File to = new File( file.getParentFile(), command.substring( 8 ) );
			synchronized( P1HttpServer.class ) {
				if( !file.isFile() ) {
					return error( 404, 0, 0 );
				}
				if( to.exists() || command.indexOf( '/' ) != -1 ) {
					return error( 409, 0, 0 );
				}
				Files.move( file.toPath(), to.toPath() );
			}
			return new Reply( 200 );
		}
		if( method.equals( "POST" ) && command.equals( "DELETE" ) && file.equals( space ) ) {
			deleteTree( space );
			synchronized( sessions ) {
				sessions.values().removeIf( s -> s.space.equals( space ) );
			}
			return new Reply( 200 );
		}
		return error( 400, 0, 0 );
	}

	/**
	 * The newest restore number of the space's history.log, 0 when none.
	 */
	private static int restoreNumber( File space ) throws IOException
	{
		int n = 0;
		File history = new File( space, "history.log" );
		if( history.isFile() ) {
			for( String line : readText( history ).split( "\n" ) ) {
				String field[] = line.trim().split( "\\s+" );
				if( field.length > 1 && field[1].equals( "RESTORE" ) ) {
					n = Math.max( n, Integer.parseInt( field[0] ) );
				}
			}
		}
		return n;
	}

	/**
	 * The key proof the client must send: MD5 over the next code XOR the space key, a zero byte
	 * counting as 1.
	 */
	private static String keyCode( Session session ) throws Exception
	{
		if( session.nextCode == null ) {
			return "";
		}
		byte b[] = new byte[session.key.length];
		for( int i = 0; i < b.length; i++ ) {
			b[i] = (byte) ( session.nextCode[i] ^ session.key[i] );
			if( b[i] == 0 ) {
				b[i] = 1;
			}
		}
		return bin2Hex( MessageDigest.getInstance( "MD5" ).digest( b ) );
	}

	private static Reply error( int status, int spaceStatus, int errorCode )
	{
		Reply reply = new Reply( status );
		if( status != 200 ) {
			reply.contentType = "text/xml";
			reply.body = ( "<?xml version=\"1.0\"?>\n<primesharing><status>" + spaceStatus + "</status><errorcode>" + errorCode
					+ "</errorcode></primesharing>\n" ).getBytes( StandardCharsets.US_ASCII );
		}
		return reply;
	}

	private static void write( OutputStream out, Reply reply ) throws IOException
	{
		String text;
		switch( reply.status ) {
			case 200: text = "OK"; break;
			case 400: text = "Bad Request"; break;
			case 403: text = "Forbidden"; break;
			case 404: text = "Not Found"; break;
			case 409: text = "Conflict"; break;
			case 416: text = "Requested Range Not Satisfiable"; break;
			case 417: text = "Expectation Failed"; break;
			default: text = "Internal Server Error";
		}
		String head = "HTTP/1.1 " + reply.status + " " + text + "\r\n" + reply.headers
				+ "Content-Type: " + reply.contentType + "\r\nContent-Length: " + reply.body.length + "\r\nConnection: close\r\n\r\n";
		out.write( head.getBytes( StandardCharsets.ISO_8859_1 ) );
		out.write( reply.body );
		out.flush();
	}

	private static String readLine( InputStream in ) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while( ( c = in.read() ) != '\n' ) {
			if( c == -1 ) {
				return line.size() == 0 ? null : line.toString( "ISO-8859-1" );
			}
			if( c != '\r' ) {
				line.write( c );
			}
		}
		return line.toString( "ISO-8859-1" );
	}

	private static String readText( File file ) throws IOException
	{
		return new String( Files.readAllBytes( file.toPath() ), StandardCharsets.ISO_8859_1 ).trim();
	}

	private static void deleteTree( File file )
	{
		File list[] = file.listFiles();
		if( list != null ) {
			for( File f : list ) {
				deleteTree( f );
			}
		}
		file.delete();
	}

	private static byte[] hex2Bin( String hex )
	{
		byte b[] = new byte[hex.length() / 2];
		for( int i = 0; i < b.length; i++ ) {
			b[i] = (byte) Integer.parseInt( hex.substring( 2 * i, 2 * i + 2 ), 16 );
		}
		return b;
	}

	private static String bin2Hex( byte b[] )
	{
		StringBuffer sb = new StringBuffer();
		for( int i = 0; i < b.length; i++ ) {
			sb.append( String.format( "%02X", b[i] & 0xff ) );
		}
		return sb.toString();
	}
}
