/*
 * Runs Main::run on a single-thread executor over an H2 database seeded through H2's Shell, and
 * watches the names of live threads to see the space and helper threads start and stop as SPACE
 * and SETTING rows change. The Shell connects with AUTO_SERVER, so it can change the database
 * while Main holds it. quit() requests the stop and waits for Main's exit code.
 */
package com.brimevan.p1.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.SQLException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.h2.tools.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The transfer service's Main over the P1 database stand-in, seeded with H2's Shell; the ftp space
 * points at this machine, no server is needed for its threads to start.
 */
class MainTest
{
	@TempDir
	Path dir;
	/**
	 * There is a single thread, so the FileDeleter passes below run one after the other.
	 */
	ExecutorService service = Executors.newSingleThreadExecutor();
	Future<Integer> main;

	@BeforeEach
	void data()
	{
		System.setProperty("p1.data", dir.toString());
	}

	@AfterEach
	void end() throws Exception
	{
		// a failed test must not leave its Main running into the next one
		if (main != null && !main.isDone())
			quit();
		service.shutdownNow();
	}

	int quit() throws Exception
	{
		// MERGE sets the flag whether or not the row already exists.
		shell("MERGE INTO SETTING VALUES ('AutoProcessesQuitRequested', 'TRUE')");
		return main.get(60, TimeUnit.SECONDS);
	}

	void shell(String sql) throws SQLException
	{
		new Shell().runTool("-url", "jdbc:h2:" + dir.resolve("p1") + ";AUTO_SERVER=TRUE", "-user", "sa", "-sql", sql);
	}

	static boolean running(String name)
	{
		// Checks every live thread in the JVM by name.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(name) && t.isAlive());
	}

	static boolean await(boolean state, String... names) throws InterruptedException
	{
		// Polls up to 300 times at 100 ms, about 30 seconds, until every named thread is running
		// (state true) or gone (false). It returns false on timeout, so assertTrue fails.
		for (int i = 0; i < 300; i++)
		{
			boolean all = true;
			for (String name : names)
				all &= running(name) == state;
			if (all)
				return true;
			Thread.sleep(100);
		}
		return false;
	}

	@Test
	void startsTheSpaceAndHelpersAndStopsAllOnQuit() throws Exception
	{
		shell("RUNSCRIPT FROM 'classpath:p1db/p1.sql'; "
				+ "INSERT INTO SPACE (ID, TITLE, URL) VALUES (1, 'Docs', 'ftp://127.0.0.1/docs'); "
				+ "INSERT INTO SETTING VALUES ('UseWinInet', 'FALSE')");
		main = service.submit(Main::run);
		// Thread names are Reader_, Writer_ or Loader_ plus the space's TITLE, next to fixed
		// helper names.
		String threads[] = { "Reader_Docs", "Writer_Docs", "Loader_Docs",
				"FileDeleter", "FileAutoCommit", "NewFileAutoCommit", "PBMessageTransfer" };
		assertTrue(await(true, threads));
		assertTrue(!Settings.getInstance().useWinInet);

		// Zero is the exit code that Main returns on a requested quit.
		assertEquals(0, quit());
		for (String name : threads)
			assertTrue(!running(name), name);
	}

	@Test
	void aRemovedSpaceHasItsThreadsStopped() throws Exception
	{
		shell("RUNSCRIPT FROM 'classpath:p1db/p1.sql'; "
				+ "INSERT INTO SPACE (ID, TITLE, URL) VALUES (2, 'Gone', 'ftp://127.0.0.1/gone'); "
				+ "INSERT INTO SPACE (ID, TITLE, URL) VALUES (3, 'Kept', 'ftp://127.0.0.1/kept')");
		main = service.submit(Main::run);
		assertTrue(await(true, "Reader_Gone", "Writer_Gone", "Loader_Gone", "Reader_Kept"));

		shell("DELETE FROM SPACE WHERE ID = 2");
		// Removing the row stops only that space's threads, while Main keeps running.
		assertTrue(await(false, "Reader_Gone", "Writer_Gone", "Loader_Gone"));
		assertTrue(running("Reader_Kept") && !main.isDone());

		assertEquals(0, quit());
	}

	@Test
	void communicationSwitchedOffStopsTheSpacesUntilItIsBackOn() throws Exception
	{
		shell("RUNSCRIPT FROM 'classpath:p1db/p1.sql'; "
				+ "INSERT INTO SPACE (ID, TITLE, URL) VALUES (4, 'Net', 'ftp://127.0.0.1/net'); "
				+ "INSERT INTO SETTING VALUES ('sz_ComStatus', 'offline')");
		main = service.submit(Main::run);
		assertTrue(await(true, "FileDeleter", "FileAutoCommit", "NewFileAutoCommit", "PBMessageTransfer"));
		// The pause makes sure the missing space threads are not just slow to start.
		Thread.sleep(2000);
		assertTrue(!running("Reader_Net") && !running("Writer_Net") && !running("Loader_Net"));

		shell("DELETE FROM SETTING WHERE NAME = 'sz_ComStatus'");
		assertTrue(await(true, "Reader_Net", "Writer_Net", "Loader_Net"));

		// OnlineStatus FALSE also stops the space threads, but the helper threads keep running.
		shell("INSERT INTO SETTING VALUES ('OnlineStatus', 'FALSE')");
		assertTrue(await(false, "Reader_Net", "Writer_Net", "Loader_Net"));
		assertTrue(running("FileAutoCommit"));
		assertEquals(0, quit());
	}

	@Test
	void aFileThatCannotBeDeletedWaitsForTheNextRunWithoutHoldingUpTheOthers() throws Exception
	{
		// a folder that is not empty can't be deleted
		java.io.File stuck = dir.resolve("stuck").toFile(), temp = dir.resolve("hdr1.tmp").toFile();
		new java.io.File(stuck, "in").mkdirs();
		temp.createNewFile();
		FileDeleter.scheduleFileForDeletion(stuck);
		FileDeleter.scheduleFileForDeletion(temp);
		// debugOn is set only while the FileDeleter is built.
		Main.debugOn = true;
		FileDeleter deleter = new FileDeleter();
		Main.debugOn = false;
		service.submit(deleter::execute).get(10, TimeUnit.SECONDS);
		service.submit(deleter::execute).get(10, TimeUnit.SECONDS);
		// After two passes the temp file is gone while the non-empty folder remains, so the entry
		// that could not be deleted did not stop the other.
		assertTrue(!temp.exists() && stuck.exists());
	}
}
