package com.brimevan.p1.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The admin tool (MessageQueue main), run as its user runs it, against the servers that
 * .ci/servers starts with the settings of .ci/servers.env: each command per scheme, its exit code
 * and what it leaves on the server.
 */
class MessageQueueMainTest
{
	static final String USER = System.getenv( "P1_TEST_USER" );
	static final String PASSWORD = System.getenv( "P1_TEST_PASSWORD" );
	static final String RUN = Long.toString( System.currentTimeMillis(), 36 );

	/**
	 * Starts a program's class in target/admin, where FTPS finds curl.exe in its folder .\ as on
	 * Windows, over the database in the folder data.
	 */
	static Process start( Path data, String main, String... args ) throws Exception
	{
		Path dir = Files.createDirectories( Path.of( "target", "admin", ".\\" ) ).getParent();
		if( !Files.exists( dir.resolve( ".\\/curl.exe" ) ) ) {
			Files.createSymbolicLink( dir.resolve( ".\\/curl.exe" ), Path.of( "/usr/bin/curl" ) );
		}
		List<String> command = new ArrayList<String>( Arrays.asList( Path.of( System.getProperty( "java.home" ), "bin", "java" ).toString(),
				"-Djava.library.path=" + Path.of( "target", "native" ).toAbsolutePath(), "-Dp1.data=" + data.toAbsolutePath(), "-cp",
				Path.of( "target", "classes" ).toAbsolutePath() + ":" + Files.readString( Path.of( "target", "classpath" ) ).trim(), main ) );
		command.addAll( Arrays.asList( args ) );
		ProcessBuilder builder = new ProcessBuilder( command ).directory( dir.toFile() ).redirectErrorStream( true );
		builder.environment().put( "PATH", ".:" + System.getenv( "PATH" ) );
		return builder.start();
	}

	/**
	 * Runs the admin tool; returns the exit code.
	 */
	static int admin( String... args ) throws Exception
	{
		Process process = start( Path.of( "target", "admin" ), "com.brimevan.p1.transfer.MessageQueue", args );
		process.getInputStream().transferTo( System.out );
		return process.waitFor();
	}

	/**
	 * The commands on an FTP or WebDAV server, whose folder for the URL's root is given.
	 */
	static void spaceCommands( String root, Path folder ) throws Exception
	{
		String depot = root + "/depot" + RUN;
		assertEquals( 0, admin( "create-depot", depot ) );
		assertTrue( Files.isDirectory( folder.resolve( "depot" + RUN ) ) );
		assertEquals( 0, admin( "create-space", depot + "/a" ) );
		for( String sub : new String[] { "log", "free", "data" } ) {
			assertTrue( Files.isDirectory( folder.resolve( "depot" + RUN + "/a/" + sub ) ), sub );
		}
		assertEquals( 3, admin( "create-space", depot + "/a" ) );
		assertEquals( 0, admin( "create-restored-space", depot + "/b", "2" ) );
		assertTrue( Files.isDirectory( folder.resolve( "depot" + RUN + "/b/log2" ) ) );
		assertTrue( Files.readString( folder.resolve( "depot" + RUN + "/b/history.log" ) ).startsWith( "2 RESTORE 0 0 " ) );
		assertEquals( 0, admin( "delete-space", depot + "/a" ) );
		assertTrue( Files.isDirectory( folder.resolve( "depot" + RUN + "/a_deleted" ) ) );
		assertEquals( 4, admin( "delete-space", depot + "/a" ) );
		assertEquals( 0, admin( "download-update", depot + "/b" ) );
		assertEquals( 2, admin( "download-update", root.replace( ":" + PASSWORD + "@", ":wrong@" ) + "/depot" + RUN ) );
	}

	@Test
	void ftp() throws Exception
	{
		spaceCommands( "ftp://" + USER + ":" + PASSWORD + "@127.0.0.1", Path.of( System.getenv( "P1_FTP_HOME" ) ) );
	}

	@Test
	void dav() throws Exception
	{
		spaceCommands( "dav://" + USER + ":" + PASSWORD + "@127.0.0.1:" + System.getenv( "P1_DAV_PORT" ), Path.of( System.getenv( "P1_DAV_DIR" ) ) );
	}

	@Test
	void http() throws Exception
	{
		Path space = Path.of( System.getenv( "P1_HTTP_DIR" ), "p1", "s" + RUN );
		Files.createDirectories( space );
		Files.writeString( space.resolve( ".p1key" ), "0123456789ABCDEF0123" );
		String url = "http://s" + RUN + ":0123456789ABCDEF0123@127.0.0.1:" + System.getenv( "P1_HTTP_PORT" ) + "/p1";
		assertEquals( 1, admin( "create-space", url ) );
		assertEquals( 0, admin( "download-update", url ) );
		assertEquals( 0, admin( "delete-space", url ) );
		assertFalse( Files.exists( space ) );
	}
}
