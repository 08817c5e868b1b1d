/*
 * Runs the ftp, dav and ftps transfer jobs of spaces end to end against live servers whose
 * credentials, port and folders come from environment variables. A test builds the remote space
 * with server, writes SPACE, OUTMSG, FILE and VERSION rows with shell into an H2 database in a
 * fresh temporary folder, loads the space through P1API and starts the chosen Reader, Writer or
 * Loader threads with start. await then polls the database and wakes the threads until the
 * expected value appears. The checks look at the server folders and at the database. After each
 * test, stop terminates every started space and waits for its threads to clear.
 */
package com.brimevan.p1.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.h2.tools.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The transfer threads of ftp and dav spaces as Main joins them (CommunityData from the database
 * stand-in, stopAndStart), against the servers that .ci/servers starts with the settings of
 * .ci/servers.env. Each test enables only the threads of its job and wakes them instead of waiting
 * their intervals.
 */
class FtpDavJobsTest
{
	/**
	 * Credentials for every url built here, read once from the environment.
	 */
	static final String USER = System.getenv("P1_TEST_USER"), PASSWORD = System.getenv("P1_TEST_PASSWORD");
	/**
	 * A depot name unique to each run, the current time in base 36, so that runs do not meet each
	 * other's server folders.
	 */
	static final String DEPOT = "jobs" + Long.toString(System.currentTimeMillis(), 36);
	/**
	 * 230 copies of an 11-character phrase make 2530 characters, which is used wherever a message
	 * is uploaded in parts.
	 */
	static final String SPLIT = "split text ".repeat(230);

	/**
	 * A new folder for each test, so each test gets an empty database.
	 */
	@TempDir
	Path dir;
	/**
	 * The spaces this test started, for stop to end.
	 */
	List<CommunityData> spaces = new ArrayList<CommunityData>();

	@BeforeEach
	void pool()
	{
		// Set before the pool is made, so the pool uses this test's database.
		System.setProperty("p1.data", dir.toString());
		new P1DBConnectionPool();
		MessageQueue.register("ftp", FTPMessageQueue.class);
		MessageQueue.register("dav", DavMessageQueue.class);
	}

	@AfterEach
	void stop() throws Exception
	{
		for (CommunityData space : spaces)
		{
			// terminate comes first, then stopAndStart on the threads. The loop waits up to 300 ×
			// 100 ms = 30 s for all three thread fields to be null.
			space.terminate();
			space.stopAndStart();
			for (int i = 0; i < 300 && (space.reader != null || space.writer != null || space.loader != null); i++)
				Thread.sleep(100);
		}
	}

	static String url(String kind, String space)
	{
		return kind + "://" + USER + ":" + PASSWORD + "@127.0.0.1" + (kind.equals("dav") ? ":" + System.getenv("P1_DAV_PORT") : "")
				+ "/" + DEPOT + "/" + space;
	}

	static Path folder(String kind, String space)
	{
		// The server's own folder for the same space, under P1_DAV_DIR or P1_FTP_HOME, so that
		// tests can check uploaded files directly.
		return Path.of(System.getenv(kind.equals("dav") ? "P1_DAV_DIR" : "P1_FTP_HOME"), DEPOT, space);
	}

	/**
	 * Makes the space on the server as the admin tool does (restored from backup when restoredAs
	 * is not 0), then puts the files given (remote name, content) into it.
	 */
	static void server(String kind, String space, int restoredAs, String... files) throws Exception
	{
		String url = url(kind, space);
		MessageQueue queue = MessageQueue.getMessageQueue(url, null);
		// The depot is made through a handler on the url's parent, and the space through a second
		// handler on the full url.
		Handler handler = queue.getHandler(url.substring(0, url.lastIndexOf('/')), null);
		handler.open(null, false);
		queue.createDepot(handler);
		handler.close(null, false);
		handler = queue.getHandler(url, null);
		handler.open(null, false);
		// restoredAs 0 makes a plain space; otherwise createRestoredSpace makes the restored
		// layout, which the backup tests ask for with 1.
		if (restoredAs == 0)
			queue.createSpace(handler);
		else
			queue.createRestoredSpace(handler, restoredAs);
		// files holds pairs of a remote name followed by its content. Each pair is written to a
		// temp file, uploaded with putFile, and the temp file is deleted.
		for (int i = 0; i < files.length; i += 2)
		{
			File file = File.createTempFile("put", null);
			Files.writeString(file.toPath(), files[i + 1]);
			handler.putFile(file, files[i], null, 0, -1, 0);
			file.delete();
		}
		handler.close(null, false);
	}

	void shell(String sql) throws Exception
	{
		// AUTO_SERVER lets the Shell open the database while the pool or Main holds it.
		new Shell().runTool("-url", "jdbc:h2:" + dir.resolve("p1") + ";AUTO_SERVER=TRUE", "-user", "sa", "-sql", sql);
	}

	String value(String sql) throws Exception
	{
		// Opens a fresh connection for each query. The result is the first column of the first row
		// as text, so SQL NULL becomes the string "null" and no row gives Java null.
		try (Connection c = DriverManager.getConnection("jdbc:h2:" + dir.resolve("p1") + ";AUTO_SERVER=TRUE", "sa", ""))
		{
			ResultSet rs = c.createStatement().executeQuery(sql);
			return rs.next() ? String.valueOf(rs.getObject(1)) : null;
		}
	}

	/** A space row; the tables are created on the first one. */
	void space(int id, String url, String columns, String values) throws Exception
	{
		// columns and values begin with a comma when given: space(1, url, ", DELETED", ", 4")
		// inserts (ID, TITLE, URL, DELETED) VALUES (1, 'S1', '<url>', 4).
		shell("RUNSCRIPT FROM 'classpath:p1db/p1.sql'; INSERT INTO SPACE (ID, TITLE, URL" + columns + ") VALUES (" + id + ", 'S" + id
				+ "', '" + url + "'" + values + ")");
	}

	/** An outgoing message of version v with its content (splits -1: whole); returns its header. */
	String outgoing(int space, int v, String content, int splits, boolean sent) throws Exception
	{
		// The content goes to the file c<v> named in DBBLOB, and DATAPATH names out<v> in the same
		// folder.
		Files.writeString(dir.resolve("c" + v), content);
		// A sent row gets a 31-character GLOBALID built from v (v=81 gives
		// 0123456789ABCDEF810123456789ABC, as the restore test expects in the log). An unsent row
		// gets NULL, which the Writer fills.
		shell("INSERT INTO OUTMSG (SPACE_ID, VERSION_ID, HEADER, DBBLOB, DATAPATH, SPLITS, FILESIZE, SENT, GLOBALID) VALUES (" + space + ", "
				+ v + ", CAST('Path: v" + v + "' AS VARBINARY), '" + dir.resolve("c" + v) + "', '" + dir.resolve("out" + v) + "', " + splits
				+ ", " + content.length() + ", " + sent + ", " + (sent ? "'0123456789ABCDEF" + v + "0123456789ABC'" : "NULL") + ")");
		return "Path: v" + v;
	}

	/** Starts the threads named (R, W, L) of the space as Main does. */
	CommunityData start(int id, String threads) throws Exception
	{
		// Picks the loaded space with this id, and the letters decide which threads stopAndStart
		// runs.
		for (Object row : new P1API("test", "test").getCommunityList())
		{
			CommunityData space = (CommunityData) row;
			if (space.id == id)
			{
				space.readerEnabled = threads.contains("R");
				space.writerEnabled = threads.contains("W");
				space.loaderEnabled = threads.contains("L");
				space.stopAndStart();
				spaces.add(space);
				return space;
			}
		}
		throw new AssertionError("space " + id + " not loaded");
	}

	/** Wakes the space's threads until the query gives the value expected (30 s at most). */
	void await(CommunityData space, String expected, String sql) throws Exception
	{
		// Up to 150 rounds of 200 ms. wakeUp makes the threads act at once instead of after their
		// interval, and the last assertEquals shows the query on failure.
		for (int i = 0; i < 150 && !expected.equals(value(sql)); i++)
		{
			space.wakeUp();
			Thread.sleep(200);
		}
		assertEquals(expected, value(sql), sql);
	}

	/** The Reader's header temp files in the working directory. */
	static List<String> headerFiles()
	{
		// The path is relative to the working directory. list gives null when the folder is
		// absent, and that counts as no files.
		String[] names = new File("transtmp").list();
		List<String> list = new ArrayList<String>(Arrays.asList(names == null ? new String[0] : names));
		java.util.Collections.sort(list);
		return list;
	}

	static String read(Path file) throws Exception
	{
		// ISO-8859-1 maps each byte to one char, so any content reads back without decoding
		// errors.
		return Files.readString(file, java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	@ParameterizedTest
	@ValueSource(strings = { "ftp", "dav" })
	void writerUploadsAMessageWholeAndOneInSplitsThenMarksThemSent(String kind) throws Exception
	{
		Path pipe = Path.of("\\\\.\\pipe\\tdMsgPipe");
		// The pipe's size before the run marks where this test's progress messages begin.
		long piped = Files.exists(pipe) ? Files.size(pipe) : 0;
		server(kind, "w", 0);
		space(1, url(kind, "w"), "", "");
		String header = outgoing(1, 71, "whole text", -1, false);
		outgoing(1, 72, SPLIT, 3, false);
		await(start(1, "W"), "0", "SELECT COUNT(*) FROM OUTMSG WHERE NOT SENT");

		String whole = value("SELECT GLOBALID FROM OUTMSG WHERE VERSION_ID = 71"), split = value("SELECT GLOBALID FROM OUTMSG WHERE VERSION_ID = 72");
		// The data subfolder is characters 16–18 of the global id, just as
		// 0123456789ABCDEF111WHOLE0000000 lies under data/111 in the loader test.
		Path data = folder(kind, "w").resolve("data").resolve(whole.substring(16, 19));
		assertEquals("whole text", read(data.resolve(whole)));
		// The split upload leaves parts _1 to _3, which joined give the original text.
		assertEquals(SPLIT, read(data.resolve(split + "_1")) + read(data.resolve(split + "_2")) + read(data.resolve(split + "_3")));
		// Each message has its own log file, 0M then 1M. The whole message's entry ends with its
		// global id, ';' and the header that outgoing returned.
		assertEquals("1.0,WD," + whole + ";" + header, read(folder(kind, "w").resolve("log/0L/0M")));
		assertTrue(read(folder(kind, "w").resolve("log/0L/1M")).startsWith("1.0,WD," + split + ";"));
		// the split upload ends with its "done" progress message (Writer: state 4)
		assertTrue(read(pipe).substring((int) piped).contains("4,72,"));
	}

	@ParameterizedTest
	@ValueSource(strings = { "ftp", "dav" })
	void readerFetchesWhatAnotherSpaceUploadedAndItsHeaderFilesAreDeleted(String kind) throws Exception
	{
		// Header files that exist before the test are left out of the final check.
		List<String> before = headerFiles();
		server(kind, "r", 0);
		space(1, url(kind, "r"), "", "");
		// Both spaces use the same server space, so space 2's Reader sees what space 1's Writer
		// uploads.
		space(2, url(kind, "r"), "", "");
		String header = outgoing(1, 71, "whole text", -1, false);
		outgoing(1, 72, SPLIT, 3, false);
		start(1, "W");
		CommunityData reader = start(2, "R");
		await(reader, "2", "SELECT GLOBALPOSITION FROM SPACE WHERE ID = 2");

		// ORDER BY ID with the first row gives the first message received, the whole one.
		assertEquals(value("SELECT GLOBALID FROM OUTMSG WHERE VERSION_ID = 71"), value("SELECT GLOBALID FROM INMSG WHERE SPACE_ID = 2 ORDER BY ID"));
		assertEquals(header, value("SELECT UTF8TOSTRING(HEADER) FROM INMSG WHERE SPACE_ID = 2 ORDER BY ID"));
		assertEquals("2", value("SELECT COUNT(*) FROM INMSG WHERE SPACE_ID = 2 AND HASDATA"));
		// Run directly: afterwards no header file added by this test may remain.
		new FileDeleter().execute();
		List<String> left = headerFiles();
		left.removeAll(before);
		assertEquals(List.of(), left);
	}

	@ParameterizedTest
	@ValueSource(strings = { "ftp", "dav" })
	void loaderDownloadsTheMissingBlobsAndDeletesThoseOfDeletedVersions(String kind) throws Exception
	{
		// Characters 16–18 are 111, so these files lie under data/111/. The split parts "first
		// part," and "second part" are 11 + 11 = 22 characters, matching its SIZE.
		String whole = "0123456789ABCDEF111WHOLE0000000", split = "0123456789ABCDEF111SPLIT0000000", gone = "0123456789ABCDEF111GONE00000000";
		server(kind, "l", 0, "data/111/" + whole, "whole text", "data/111/" + split + "_1", "first part,", "data/111/" + split + "_2",
				"second part", "data/111/" + gone, "deleted text");
		space(1, url(kind, "l"), "", "");
		shell("INSERT INTO FILE (ID, SPACE_ID, PATH) VALUES (1, 1, 'a'); INSERT INTO VERSION (FILE_ID, NUMBER, GLOBALID, SIZE, SPLITS, DELETED) VALUES "
				+ "(1, 1, '" + whole + "', 10, NULL, FALSE), (1, 2, '" + split + "', 22, 2, FALSE), (1, 3, '" + gone + "', 12, NULL, TRUE)");
		// Done when no undeleted version lacks a BLOBPATH and no deleted version is still on the
		// server. AND binds before OR.
		await(start(1, "L"), "0", "SELECT COUNT(*) FROM VERSION WHERE BLOBPATH IS NULL AND NOT DELETED OR DELETED AND NOT SERVERDELETED");

		assertEquals("whole text", read(Path.of(value("SELECT BLOBPATH FROM VERSION WHERE NUMBER = 1"))));
		assertEquals("first part,second part", read(Path.of(value("SELECT BLOBPATH FROM VERSION WHERE NUMBER = 2"))));
		// The deleted version's file is removed from the server while the others stay.
		assertFalse(Files.exists(folder(kind, "l").resolve("data/111/" + gone)));
		assertTrue(Files.exists(folder(kind, "l").resolve("data/111/" + whole)));
	}

	@ParameterizedTest
	@ValueSource(strings = { "ftp", "dav" })
	void writerDeletesTheSpaceOnTheServerWhenTheDatabaseAsks(String kind) throws Exception
	{
		server(kind, "d", 0);
		// client wants to delete (4) becomes client knows (3); confirmed marked (2) becomes marked (1)
		String from = kind.equals("ftp") ? "4" : "2", to = kind.equals("ftp") ? "3" : "1";
		space(1, url(kind, "d"), ", DELETED", ", " + from);
		// ftp and dav move through different DELETED codes, but both end with the folder renamed
		// with _deleted.
		await(start(1, "W"), to, "SELECT DELETED FROM SPACE");
		assertTrue(Files.isDirectory(folder(kind, "d_deleted")));
		assertFalse(Files.exists(folder(kind, "d")));
	}

	@Test
	void aServerRestoredFromBackupGetsTheSentMessagesAgainAndIsReadFromItsStart() throws Exception
	{
		// the server is back with log1/ and history.log "1 RESTORE 0 0 ..."; the space had read 2 messages of log/
		server("ftp", "b", 1);
		// The space had read as far as 2. An await of 1 below shows that reading started again in
		// log1/.
		space(1, url("ftp", "b"), ", GLOBALPOSITION", ", '2'");
		String header = outgoing(1, 81, "sent before", -1, true);
		await(start(1, "RW"), "1", "SELECT GLOBALPOSITION FROM SPACE");

		assertEquals("1", value("SELECT RECOVERYNUMBER FROM SPACE"));
		assertEquals("false", value("SELECT RESTORE FROM OUTMSG"));
		// The message sent again keeps the global id that outgoing built for v=81.
		assertEquals("1.0,WD,0123456789ABCDEF810123456789ABC;" + header, read(folder("ftp", "b").resolve("log1/0L/0M")));
	}

	@Test
	void aMissingServerFolderSetsTheFolderMissingStatus() throws Exception
	{
		space(1, url("ftp", "missing"), "", "");
		// server is not called, so the folder does not exist. The test name gives 4 as the
		// folder-missing status.
		await(start(1, "R"), "4", "SELECT STATUS FROM SPACE");
	}

	@Test
	void aWrongPasswordTakesTheSpaceOffline() throws Exception
	{
		// Only the password in the url changes, and ONLINE 0 marks the space offline.
		space(1, url("ftp", "w").replace(":" + PASSWORD + "@", ":wrong@"), "", "");
		await(start(1, "R"), "0", "SELECT ONLINE FROM SPACE");
	}

	@Test
	void aBlobMissingOnTheServerIsGivenUpAfterFiveTries() throws Exception
	{
		server("ftp", "m", 0);
		space(1, url("ftp", "m"), "", "");
		// No file with this global id is put on the server, so each download try fails.
		shell("INSERT INTO FILE (ID, SPACE_ID, PATH) VALUES (1, 1, 'a'); INSERT INTO VERSION (FILE_ID, NUMBER, GLOBALID, SIZE) VALUES (1, 1, '0123456789ABCDEF111NONE00000000', 5)");
		await(start(1, "L"), "true", "SELECT SERVERDELETED FROM VERSION");
		// Giving up also leaves a notice with this key.
		assertEquals("Version.OnServerDeleted", value("SELECT MSGKEY FROM NOTICE"));
		assertEquals("null", value("SELECT BLOBPATH FROM VERSION"));
	}

	@Test
	void ftpsSpacesSendReadAndLoadThroughMain() throws Exception
	{
		// an ftps space is the home of its account: its layout starts empty there
		Path home = Path.of(System.getenv("P1_FTP_HOME"));
		for (String sub : new String[] { "protolog", "messages", "data" })
			if (Files.exists(home.resolve(sub)))
				try (java.util.stream.Stream<Path> files = Files.walk(home.resolve(sub)))
				{
					// Reverse order deletes files before the folders that hold them.
					files.sorted(java.util.Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
				}
		String url = "ftps://" + USER + ":" + PASSWORD + "@127.0.0.1/" + DEPOT + "/s";
		space(1, url, "", "");
		space(2, url, "", "");
		Files.writeString(dir.resolve("small"), "a small file");
		Files.writeString(dir.resolve("big"), SPLIT.repeat(6));
		// SplitSize 1000 makes big (6 × 2530 = 15180 characters) go in parts, seen as D_1 below,
		// while small goes whole.
		shell("INSERT INTO SETTING VALUES ('SplitSize', '1000'); INSERT INTO FILE (SPACE_ID, PATH, WORKCOPY) VALUES (1, 'small', '"
				+ dir.resolve("small") + "'), (1, 'big', '" + dir.resolve("big") + "')");
		// the test holds the database open: Main's process reaches it through this one's H2 server
		Connection c = DriverManager.getConnection("jdbc:h2:" + dir.resolve("p1") + ";AUTO_SERVER=TRUE", "sa", "");
		Process main = MessageQueueMainTest.start(dir, "com.brimevan.p1.transfer.Main", "-logCommunication");
		try
		{
			String loaded = "SELECT COUNT(*) FROM VERSION V JOIN FILE F ON F.ID = V.FILE_ID WHERE F.SPACE_ID = 2 AND V.BLOBPATH IS NOT NULL";
			// Up to 150 s: READNOW is set each second so that Main reads at once, until space 2
			// holds both blobs.
			for (int i = 0; i < 150 && !"2".equals(value(loaded)); i++)
			{
				c.createStatement().executeUpdate("UPDATE SPACE SET READNOW = 1");
				Thread.sleep(1000);
			}
			assertEquals("2", value(loaded));

			assertEquals("2", value("SELECT COUNT(*) FROM OUTMSG WHERE SENT"));
			String small = value("SELECT GLOBALID FROM OUTMSG ORDER BY ID"), big = value("SELECT GLOBALID FROM OUTMSG ORDER BY ID DESC");
			assertTrue(Files.exists(home.resolve("messages/" + small + "M")) && Files.exists(home.resolve("data/" + small + "D")));
			assertTrue(Files.exists(home.resolve("messages/" + big + "M")) && Files.exists(home.resolve("data/" + big + "D_1")));
			String log = read(home.resolve("protolog/last.log"));
			// Each log line names the M and D files of one message, in the order they were sent.
			assertEquals(small + "M," + small + "D\n" + big + "M," + big + "D\n", log);
			assertEquals("2", value("SELECT COUNT(*) FROM INMSG WHERE SPACE_ID = 2"));
			// GLOBALPOSITION ends at the whole log's length after "0:", so space 2 read the log to
			// its end.
			assertEquals("0:" + log.length(), value("SELECT GLOBALPOSITION FROM SPACE WHERE ID = 2"));
			String blob = "SELECT V.BLOBPATH FROM VERSION V JOIN FILE F ON F.ID = V.FILE_ID WHERE F.SPACE_ID = 2 AND F.PATH = ";
			assertEquals("a small file", read(Path.of(value(blob + "'small'"))));
			assertEquals(SPLIT.repeat(6), read(Path.of(value(blob + "'big'"))));

			// This setting asks Main to quit, and it must exit with 0 within 60 s.
			shell("MERGE INTO SETTING VALUES ('AutoProcessesQuitRequested', 'TRUE')");
			assertTrue(main.waitFor(60, java.util.concurrent.TimeUnit.SECONDS));
			assertEquals(0, main.exitValue());
		}
		finally
		{
			// In finally, so that Main is ended even when an assertion fails.
			main.destroy();
			c.close();
		}
	}

	@Test
	void ftpWritesIntoTheFolderAskedAfterAReconnectAndMakesEveryMissingLevelFromTheSpace() throws Exception
	{
		server("ftp", "f", 0);
		File file = File.createTempFile("put", null);
		Handler handler = MessageQueue.getMessageQueue(url("ftp", "f"), null).getHandler(url("ftp", "f"), null);
		handler.open(null, false);
		handler.putFile(file, "data/111/x", null, 0, -1, 0);
		handler.close(null, false);
		// Reopened after close, so the later relative paths are taken from the space and not from
		// data/111/ where the last put left the server.
		handler.open(null, false);
		handler.putFile(file, "data/111/y", null, 0, -1, 0);
		// the server is in data/111/ now
		handler.createDirectory("a/");
		handler.putFile(file, "b/c/z", null, 0, -1, 0);
		handler.close(null, false);
		file.delete();
		// Each path must exist under the space folder itself.
		for (String name : new String[] { "data/111/y", "a", "b/c/z" })
			assertTrue(Files.exists(folder("ftp", "f").resolve(name)), name);
	}

	@Test
	void davMakesEveryMissingLevelAndReportsAReadErrorWithoutMessageWhileUploading() throws Exception
	{
		// Putting b/c/z on dav makes the missing levels b and c first.
		server("dav", "f", 0, "b/c/z", "made");
		assertEquals("made", read(folder("dav", "f").resolve("b/c/z")));
		// read throws each time, so the upload fails while reading its source, and setStart and
		// rewind do nothing.
		class Failing extends java.io.InputStream implements com.brimevan.p1.RewindableInputStream
		{
			public int read() throws java.io.IOException { throw new java.io.IOException(); }
			public void setStart(int start) {}
			public void rewind() {}
		}
		Handler handler = MessageQueue.getMessageQueue(url("dav", "f"), null).getHandler(url("dav", "f"), null);
		handler.open(null, false);
		// The IOException has no message, yet the failure still comes out as P1UnhandledException.
		org.junit.jupiter.api.Assertions.assertThrows(P1UnhandledException.class, () -> handler.putFile(new Failing(), 5, "e", null, 0, -1, 0));
		handler.close(null, false);
	}

	@Test
	void anInterruptDoesNotWaitForTheCopyThatHoldsTheHandler() throws Exception
	{
		// getStream runs under the handler's lock, as getFile's copy does
		Handler handler = new Handler()
		{
			public void openHandler(boolean retry) {}
			public void closeHandler(boolean error) {}
			public void appendToFile(String url, String contents) {}
			public void renameFile(String from, String to) {}
			public void deleteFile(String file) {}
			protected java.io.InputStream getStream(String file, long start, int length, SizeValue size)
			{
				// A second thread interrupts the handler while this thread holds the lock. join
				// waits at most 5 s, so a blocked interrupt cannot hang the test.
				Thread t = new Thread(this::interrupt);
				t.start();
				try { t.join(5000); } catch (InterruptedException e) {}
				return new java.io.ByteArrayInputStream(new byte[10]);
			}
		};
		// readFile must throw after the interrupt, even though getStream still returns 10 bytes.
		org.junit.jupiter.api.Assertions.assertThrows(P1UnhandledException.class,
				() -> handler.readFile("f", 0, false, dir.resolve("f").toFile(), null, null, 0, -1));
	}

	@Test
	void aBlobMissingOrWithoutDataOnTheServerIsNotTakenForDownloaded() throws Exception
	{
		// both have a partial download of an earlier run; the second's server file is still empty
		String none = "0123456789ABCDEF111NONE00000000", empty = "0123456789ABCDEF111EMPTY0000000";
		server("ftp", "n", 0, "data/111/" + empty, "");
		space(1, url("ftp", "n"), "", "");
		shell("INSERT INTO FILE (ID, SPACE_ID, PATH) VALUES (1, 1, 'a'); INSERT INTO VERSION (ID, FILE_ID, NUMBER, GLOBALID, SIZE) VALUES "
				+ "(1, 1, 1, '" + none + "', 5), (2, 1, 2, '" + empty + "', 5)");
		// Each partial file holds 3 bytes of a 5-byte blob.
		Path partial = Files.createDirectories(dir.resolve("blobs")).resolve("v2.download");
		Files.writeString(dir.resolve("blobs/v1.download"), "par");
		Files.writeString(partial, "par");
		CommunityData space = start(1, "L");
		await(space, "true", "SELECT SERVERDELETED FROM VERSION WHERE ID = 1");
		// The missing blob is marked deleted on the server and gets no BLOBPATH.
		assertEquals("null", value("SELECT BLOBPATH FROM VERSION WHERE ID = 1"));
		// the loader truncates the partial file when it asks the server for the second
		for (int i = 0; i < 150 && Files.exists(partial) && Files.size(partial) > 0; i++)
		{
			space.wakeUp();
			Thread.sleep(200);
		}
		// An empty server file gives no BLOBPATH either.
		assertEquals("null", value("SELECT BLOBPATH FROM VERSION WHERE ID = 2"));
	}

	@Test
	void aBlobWhoseCopyFailsIsNotSent() throws Exception
	{
		// the process's memory file opens but fails to read
		server("ftp", "c", 0);
		space(1, url("ftp", "c"), "", "");
		// DBBLOB names /proc/self/mem as the source to copy.
		shell("INSERT INTO OUTMSG (SPACE_ID, VERSION_ID, HEADER, DBBLOB, DATAPATH, SPLITS, FILESIZE) VALUES (1, 91, CAST('Path: v91' AS VARBINARY), "
				+ "'/proc/self/mem', '" + dir.resolve("out91") + "', -1, 5)");
		CommunityData space = start(1, "W");
		// Waits up to 30 s for out91.tmp or out91. out91 itself must not appear.
		for (int i = 0; i < 150 && !Files.exists(dir.resolve("out91.tmp")) && !Files.exists(dir.resolve("out91")); i++)
		{
			space.wakeUp();
			Thread.sleep(200);
		}
		assertFalse(Files.exists(dir.resolve("out91")));
		assertEquals("false", value("SELECT SENT FROM OUTMSG"));
	}

	@Test
	void aHistoryFileWithAnEmptyLineStillHasItsRestoreRead() throws Exception
	{
		server("ftp", "e", 1);
		Path history = folder("ftp", "e").resolve("history.log");
		// A blank first line goes before the restore history that server wrote for restoredAs 1.
		Files.writeString(history, "\n" + read(history));
		space(1, url("ftp", "e"), ", GLOBALPOSITION", ", '2'");
		// RECOVERYNUMBER 1 shows that the restore line was read despite the blank line.
		await(start(1, "R"), "1", "SELECT RECOVERYNUMBER FROM SPACE");
	}
}
