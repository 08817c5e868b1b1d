/*
 * Runs the Writer, Reader, BackgroundLoader and FileDeleter jobs and the HTTP handler against an
 * HTTP server folder and an H2 database in a temporary directory, then checks the files left in
 * the server folder and the database rows. Each test first calls space(), which writes the server
 * folder with its key file and inserts the SPACE row. x and q run SQL on the one connection that
 * open() creates. Settings are cleared before every test, and close() removes every server path
 * whose name begins with this run's prefix.
 */
package com.brimevan.p1.transfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of an http space (P1TransactionLog, HTTP and its sessions) run by the thread classes as
 * the program joins them, over the P1 database stand-in and against the P1 HTTP server stand-in
 * that .ci/servers starts (settings from .ci/servers.env). Each test has its own spaces on the
 * server, in folder p1/&lt;user&gt; of $P1_HTTP_DIR.
 */
class HttpSpaceTest
{
	static final String KEY = "00112233445566778899AABBCCDDEEFF";
	/**
	 * A base-36 timestamp that prefixes every server folder and user name. Repeated runs don't
	 * collide, and close() can find this run's folders by it.
	 */
	static final String RUN = Long.toString(System.currentTimeMillis(), 36);
	static final Path SERVER = Path.of(System.getenv("P1_HTTP_DIR"), "p1");
	/**
	 * The tail of one protolog line for a message with an empty data file. It is 35 characters
	 * with the newline, so after a 31-digit global id the line is 66 long, and two lines end at
	 * 132.
	 */
	static final String EMPTY = "M,emptyFile0123456789012345678901D\n";
	@TempDir
	static Path dir;
	static Connection db;

	@BeforeAll
	static void open() throws Exception
	{
		// Sets the program's data folder to the temporary directory; the loader test reads its
		// blobs from dir/blobs.
		System.setProperty("p1.data", dir.toString());
		// AUTO_SERVER lets the program's own connections open the same H2 file while this
		// connection stays open.
		db = DriverManager.getConnection("jdbc:h2:" + dir.resolve("p1") + ";AUTO_SERVER=TRUE", "sa", "");
		// The schema must exist before any job or the pool touches the tables.
		x("RUNSCRIPT FROM 'classpath:p1db/p1.sql'");
		new P1DBConnectionPool();
		// Registers P1TransactionLog under the scheme http, which is the scheme of every url()
		// below.
		MessageQueue.register("http", P1TransactionLog.class);
	}

	@AfterAll
	static void close() throws Exception
	{
		db.close();
		// the progress pipe of the Writer and the loader: a file in the working directory here
		Files.deleteIfExists(Path.of("\\\\.\\pipe\\tdMsgPipe"));
		Files.deleteIfExists(Path.of("\\\\.\\pipe\\tdMsgPipeNonExisting"));
		// the server spaces of this run
		try (Stream<Path> files = Files.walk(SERVER))
		{
			// Sorting in reverse order puts children before their parents, since File.delete fails
			// on a non-empty folder. Only paths whose relative name starts with RUN are removed.
			files.filter(p -> SERVER.relativize(p).toString().startsWith(RUN)).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	@BeforeEach
	void defaultSettings() throws Exception
	{
		// Some tests insert settings, so each test starts from defaults by emptying SETTING and
		// refreshing the Settings singleton.
		x("DELETE FROM SETTING");
		Settings.getInstance().refreshSettings();
	}

	static void x(String sql, Object... args) throws Exception
	{
		// Parameters are bound in order through setObject, so ints, strings and booleans share one
		// loop.
		PreparedStatement s = db.prepareStatement(sql);
		for (int i = 0; i < args.length; i++)
			s.setObject(i + 1, args[i]);
		s.execute();
		s.close();
	}

	static Object q(String sql, Object... args) throws Exception
	{
		PreparedStatement s = db.prepareStatement(sql);
		for (int i = 0; i < args.length; i++)
			s.setObject(i + 1, args[i]);
		// Returns the first column of the first row; the query must yield a row, because next() is
		// not checked.
		ResultSet rs = s.executeQuery();
		rs.next();
		Object value = rs.getObject(1);
		s.close();
		return value;
	}

	static String url(String user)
	{
		return "http://" + RUN + user + ":" + KEY + "@127.0.0.1:" + System.getenv("P1_HTTP_PORT") + "/p1";
	}

	/** A space on the server: its folder with its key, and its row in the database. */
	static Path space(int id, String user, int deleted) throws Exception
	{
		// The folder name equals the user part of url(user).
		Path folder = Files.createDirectories(SERVER.resolve(RUN + user));
		Files.writeString(folder.resolve(".p1key"), KEY);
		x("INSERT INTO SPACE (ID, TITLE, URL, DELETED) VALUES (?, ?, ?, ?)", id, user, url(user), deleted);
		return folder;
	}

	static CommunityData community(int id) throws Exception
	{
		// Fetches the CommunityData that P1API builds from the SPACE row, so each job sees the
		// space as the program does; the test fails if the id is absent.
		for (Object space : new P1API("HttpSpaceTest", "HttpSpaceTest.log").getCommunityList())
			if (((CommunityData) space).id == id)
				return (CommunityData) space;
		throw new AssertionError("no space " + id);
	}

	static byte[] random(int size)
	{
		byte[] b = new byte[size];
		// Seeding with the size makes the bytes repeatable, so the same size always gives the same
		// content.
		new Random(size).nextBytes(b);
		return b;
	}

	static String gid(int n)
	{
		// Pads to the 31 digits of a global id; gid(1) is thirty zeros followed by 1.
		return String.format("%031d", n);
	}

	@Test
	void writerUploadsAWholeAndASplitMessageAndMarksThemSent() throws Exception
	{
		Path server = space(1, "w", 0);
		byte[] data = random(60000);
		String blob = Files.write(dir.resolve("w.bin"), data).toString();
		// Version 1 has SPLITS -1 and goes up whole. Version 2 has SPLITS 3, so its 60000 bytes go
		// up as three 20000-byte parts, D_1 to D_3.
		x("INSERT INTO OUTMSG (SPACE_ID, VERSION_ID, HEADER, DBBLOB, DATAPATH, SPLITS, FILESIZE) VALUES "
				+ "(1, 1, X'48', ?, ?, -1, 60000), (1, 2, X'49', ?, ?, 3, 60000)", blob, dir + "/w1", blob, dir + "/w2");
		new Writer(community(1)).execute();

		List<String> log = Files.readAllLines(server.resolve("protolog/last.log"));
		assertEquals(2, log.size());
		String whole = log.get(0).substring(0, 31), split = log.get(1).substring(0, 31);
		assertEquals(whole + "M," + whole + "D", log.get(0));
		assertEquals(split + "M," + split + "D", log.get(1));
		assertEquals("H", Files.readString(server.resolve("messages/" + whole + "M")));
		assertEquals("I", Files.readString(server.resolve("messages/" + split + "M")));
		assertArrayEquals(data, Files.readAllBytes(server.resolve("data/" + whole + "D")));
		for (int i = 1; i <= 3; i++)
			assertArrayEquals(Arrays.copyOfRange(data, 20000 * (i - 1), 20000 * i), Files.readAllBytes(server.resolve("data/" + split + "D_" + i)));
		assertEquals(2L, q("SELECT COUNT(*) FROM OUTMSG WHERE SPACE_ID = 1 AND SENT"));
	}

	@Test
	void readerFetchesWhatAnotherSpaceUploadedAndMovesItsPosition() throws Exception
	{
		space(2, "r", 0);
		// Space 3 shares space 2's URL, so its Writer uploads into the folder that space 2's
		// Reader then reads.
		x("INSERT INTO SPACE (ID, TITLE, URL) VALUES (3, 'other', ?)", url("r"));
		x("INSERT INTO OUTMSG (SPACE_ID, HEADER) VALUES (3, X'414243')");
		new Writer(community(3)).execute();

		new Reader(community(2)).execute();
		Object gid = q("SELECT GLOBALID FROM OUTMSG WHERE SPACE_ID = 3");
		assertArrayEquals("ABC".getBytes(), (byte[]) q("SELECT HEADER FROM INMSG WHERE SPACE_ID = 2 AND GLOBALID = ?", gid));
		// The one line read is 31 + 2 + 31 + 2 = 66 characters long, so the Reader's position
		// moves to 0:66.
		assertEquals("0:66", q("SELECT GLOBALPOSITION FROM SPACE WHERE ID = 2"));
		new FileDeleter().execute();
	}

	@Test
	void loaderDownloadsMissingBlobsAndRemovesThoseOfDeletedVersions() throws Exception
	{
		Path data = Files.createDirectories(space(4, "l", 0).resolve("data"));
		// 2 * 24576 bytes: the last read of the default read limit finds no more data
		byte[] whole = random(49152), split = random(30000);
		Files.write(data.resolve(gid(1) + "D"), whole);
		Files.write(data.resolve(gid(2) + "D_1"), Arrays.copyOf(split, 20000));
		// The split version's 30000 bytes are stored as a 20000-byte part and a 10000-byte part.
		Files.write(data.resolve(gid(2) + "D_2"), Arrays.copyOfRange(split, 20000, 30000));
		Files.write(data.resolve(gid(3) + "D"), whole);
		x("INSERT INTO FILE (ID, SPACE_ID, PATH) VALUES (40, 4, 'l')");
		// version 44 is deleted and its BLOB is no longer on the server
		x("INSERT INTO VERSION (ID, FILE_ID, NUMBER, GLOBALID, SIZE, SPLITS, DELETED) VALUES (41, 40, 1, ?, 49152, NULL, FALSE), "
				+ "(42, 40, 2, ?, 30000, 2, FALSE), (43, 40, 3, ?, 1, NULL, TRUE), (44, 40, 4, ?, 1, NULL, TRUE)", gid(1), gid(2), gid(3), gid(4));
		new BackgroundLoader(community(4)).execute();

		// Versions 41 and 42 are not deleted, so both are downloaded; the split one arrives as a
		// single 30000-byte file.
		assertArrayEquals(whole, Files.readAllBytes(dir.resolve("blobs/v41")));
		assertArrayEquals(split, Files.readAllBytes(dir.resolve("blobs/v42")));
		assertFalse(Files.exists(data.resolve(gid(3) + "D")));
		// Versions 43 and 44 are both marked SERVERDELETED, whether or not their data was still on
		// the server.
		assertEquals(2L, q("SELECT COUNT(*) FROM VERSION WHERE FILE_ID = 40 AND SERVERDELETED AND ID > 42"));
	}

	@Test
	void deletionHandshake() throws Exception
	{
		// the user deletes the space: the server's space goes
		Path deleted = space(5, "d", 4);
		new Writer(community(5)).execute();
		// After the Writer runs, DELETED goes from 4 to 3 and the server folder is gone.
		assertFalse(Files.exists(deleted));
		assertEquals(3, q("SELECT DELETED FROM SPACE WHERE ID = 5"));
		// the server has removed the space (status 0x400): it will soon be deleted
		Files.writeString(space(6, "e", 0).resolve(".p1status"), "1024");
		new Reader(community(6)).execute();
		assertEquals(1, q("SELECT DELETED FROM SPACE WHERE ID = 6"));
		// the user confirmed a deletion the server has already done (status 4)
		Files.writeString(space(9, "f", 2).resolve(".p1status"), "4");
		new Writer(community(9)).execute();
		assertEquals(1, q("SELECT DELETED FROM SPACE WHERE ID = 9"));
	}

	@Test
	void aServerRestoredFromBackupIsRecoveredAndTheLostMessageSentAgain() throws Exception
	{
		Path server = space(7, "h", 0);
		Files.createDirectories(server.resolve("protolog"));
		// The live log holds two lines, ending at 0:132, which is the stored position set below.
		Files.writeString(server.resolve("protolog/last.log"), gid(1) + EMPTY + gid(2) + EMPTY);
		// the backup holds the first message only; history.log tells where it ends
		Files.createDirectories(server.resolve("protolog1"));
		Files.writeString(server.resolve("protolog1/last.log"), gid(1) + EMPTY);
		// The numbers 1, 0 and 66 in this entry reappear as RECOVERYNUMBER 1 and position 0:66
		// after the reader passes.
		Files.writeString(server.resolve("history.log"), "1 RESTORE 0 66 2026-01-01/00:00:00\n");
		x("UPDATE SPACE SET GLOBALPOSITION = '0:132' WHERE ID = 7");
		x("INSERT INTO OUTMSG (SPACE_ID, GLOBALID, HEADER, SENT) VALUES (7, ?, X'31', TRUE), (7, ?, X'32', TRUE)", gid(1), gid(2));
		CommunityData space = community(7);
		Reader reader = new Reader(space);
		reader.execute();
		reader.execute();
		assertEquals(1, q("SELECT RECOVERYNUMBER FROM SPACE WHERE ID = 7"));
		assertEquals("0:66", q("SELECT GLOBALPOSITION FROM SPACE WHERE ID = 7"));

		new Writer(space).execute();
		// The Writer resends the second message, so the backup log again holds both lines.
		assertEquals(gid(1) + EMPTY + gid(2) + EMPTY, Files.readString(server.resolve("protolog1/last.log")));
		assertEquals(0L, q("SELECT COUNT(*) FROM OUTMSG WHERE SPACE_ID = 7 AND RESTORE"));
	}

	static HTTP open(String user) throws Exception
	{
		// The handler for the URL is cast to HTTP and opened; the caller must close it.
		HTTP http = (HTTP) new P1TransactionLog().getHandler(url(user), null);
		http.open(null, true);
		return http;
	}

	@Test
	void useWinInetChoosesTheSessionAndBothWork() throws Exception
	{
		space(8, "s", 0);
		// A null value leaves UseWinInet unset, which yields InetHttpSession; FALSE yields
		// ApacheHttpSession.
		for (String use : new String[] { null, "FALSE" })
		{
			x("DELETE FROM SETTING");
			if (use != null)
				x("INSERT INTO SETTING VALUES ('UseWinInet', ?)", use);
			Settings.getInstance().refreshSettings();
			HTTP http = open("s");
			try
			{
				assertEquals(use == null ? InetHttpSession.class : ApacheHttpSession.class, http.session.getClass());
				http.appendToFile("notes.log", "by " + use + "\n");
				// The check uses endsWith because notes.log on the server keeps the line written
				// by the previous pass of the loop.
				assertTrue(http.readFile("notes.log", 0, 0).toString().endsWith("by " + use + "\n"));
			}
			finally
			{
				http.close(null, false);
			}
		}
	}

	@Test
	void readAndWriteLimitsSizeTheBlocks() throws Exception
	{
		Path server = space(10, "x", 0);
		// A write limit of 32 gives 32768-byte PUTs and a read limit of 10 gives a 10240-byte
		// read, so both values act as kilobytes.
		x("INSERT INTO SETTING VALUES ('sz_ReadLimit', '10'), ('sz_WriteLimit', '32')");
		Settings.getInstance().refreshSettings();
		byte[] data = random(60000);
		File back = dir.resolve("x.back").toFile();
		HTTP http = open("x");
		try
		{
			http.putFile(Files.write(dir.resolve("x.bin"), data).toFile(), "data/x", new WriterState(dir.resolve("x.state").toString()), 0, -1, 0);
			assertTrue(http.readFile("data/x", -1, true, back, http.new SizeValue(-1), http.new LengthValue(-1), -1, -1));
		}
		finally
		{
			http.close(null, false);
		}
		assertArrayEquals(data, Files.readAllBytes(server.resolve("data/x")));
		// the server's log: a PUT of the write limit, then one of the rest
		assertEquals(List.of("32768", "27232"), Files.readAllLines(Path.of(System.getenv("P1_SERVERS_RUN"), "p1http.log")).stream()
				.filter(l -> l.startsWith("PUT /p1/" + RUN + "x/data/x ")).map(l -> l.replaceAll(".*, (\\d+) bytes.*", "$1")).toList());
		assertEquals(10240, back.length());
	}

	@Test
	void aReadFromTheStartReplacesTheLocalFileAndEmptyProxySettingsSendNoCredentials() throws Exception
	{
		space(32, "o32", 0);
		x("INSERT INTO SETTING VALUES ('UseWinInet', 'FALSE'), ('sz_ProxyDomain', ''), ('sz_ProxyUser', '')");
		Settings.getInstance().refreshSettings();
		// The local file is longer than the new content, so a read that appended in place would
		// leave "new and longer".
		File local = Files.writeString(dir.resolve("o.txt"), "old and longer").toFile();
		HTTP http = open("o32");
		try
		{
			assertEquals(null, ((ApacheHttpSession) http.session).client.getState().getProxyCredentials(null, ""));
			http.appendToFile("o.txt", "new");
			http.readFile("o.txt", 0, false, local, http.new SizeValue(-1), http.new LengthValue(-1), -1, -1);
		}
		finally
		{
			http.close(null, false);
		}
		assertEquals("new", Files.readString(local.toPath()));
		// a cause without a message is no pool lock error
		assertFalse(new P1ConnectionFailedException(new java.io.IOException()).isPoolLockError());
	}

	@Test
	void anUploadAnsweredWithoutNextCodeFails() throws Exception
	{
		// a 200 that did not come from the space's server: no P1NextCode
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		// Drains the body and answers 200 with no body (length -1) and without the headers the
		// space's server adds.
		server.createContext("/", e -> { e.getRequestBody().readAllBytes(); e.sendResponseHeaders(200, -1); e.close(); });
		server.start();
		try
		{
			ApacheHttpSession session = new ApacheHttpSession();
			session.open(new org.apache.commons.httpclient.HttpURL("http://n:" + KEY + "@127.0.0.1:" + server.getAddress().getPort() + "/p1/"), Settings.getInstance());
			org.junit.jupiter.api.Assertions.assertThrows(P1HttpException.class, () -> session.put("/p1/n/f", "data", 0));
		}
		finally
		{
			server.stop(0);
		}
	}
}
