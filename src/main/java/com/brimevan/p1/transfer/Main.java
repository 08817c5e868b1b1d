/*
 * The start of the transfer service. main reads the switches from its arguments (-debug, -profile,
 * -logConnectionFailed, -logCommunication), sends its output to transfer.log in the working directory, registers the
 * URL schemes, makes the one connection pool, refreshes the settings and starts the housekeeping
 * threads. Every few seconds it then reloads the spaces from the database: a new space gets its
 * Reader, Writer and BackgroundLoader, a known one takes the fresh options and has its dead threads
 * restarted, a space no longer listed has its threads stopped. When the database asks the auto
 * processes to quit, every thread is stopped and waited for, and the pool is closed last.
 */
package com.brimevan.p1.transfer;

import com.brimevan.p1.DBConnectionPool;
import com.brimevan.p1.TimestampPrintStream;
import com.drabedor.smb.server.disk.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class Main
{
	// Switches, set from the arguments before any other class of the service is loaded
	static boolean debugOn = false;
	static boolean profile = false;
	static boolean logConnectionFailed = false;
	// Folder of the temporary files; null is the system's temporary folder
	static File TEMP_FILE_FOLDER = null;
	// Set by every ending thread: the main loop then looks at the spaces again at once
	static volatile boolean threadDied = false;

	// Milliseconds between two loads of the space list
	private static final int RELOAD_PERIOD = 5000;
	// Milliseconds to wait for the threads at shutdown
	private static final int STOP_TIMEOUT = 60000;

	// The running spaces by their id
	private static Hashtable communities = new Hashtable();
	// The housekeeping threads: FileDeleter, FileAutoCommit, NewFileAutoCommit, PBMessageTransfer
	private static CommunityThread helpers[] = new CommunityThread[4];
	private static volatile boolean shuttingDown = false;
	// False while the settings switch communication off (sz_ComStatus "offline", OnlineStatus "FALSE")
	private static boolean communicationOn = true;

	public static void main(String args[])
	{
		for (int i = 0; i < args.length; i++)
		{
			if (args[i].equals("-debug"))
				debugOn = true;
			else if (args[i].equals("-profile"))
				profile = true;
			else if (args[i].equals("-logConnectionFailed"))
				logConnectionFailed = true;
			else if (args[i].equals("-logCommunication"))
				Log.logCommunicationEnabled = true;
		}
		try
		{
			redirectOutputToFile("transfer.log");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		System.exit(run());
	}

	/**
	 * The marker file _log_without_timestamps.txt switches off the timestamps, as for the admin tool.
	 */
	private static void redirectOutputToFile(String outputFilename) throws Exception
	{
		PrintStream ps;
		if (new File("_log_without_timestamps.txt").exists())
			ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(outputFilename, true)), true);
		else
			ps = new TimestampPrintStream(new BufferedOutputStream(new FileOutputStream(outputFilename, true)), true);
		System.setErr(ps);
		System.setOut(ps);
	}

	/**
	 * Runs the service until the database asks it to quit; returns 0 when every thread ended, 1
	 * when some did not end in time.
	 */
	static int run()
	{
		System.out.println("Transfer service starting (debug " + debugOn + ", profile " + profile
			+ ", logConnectionFailed " + logConnectionFailed + ")");
		shuttingDown = false;
		MessageQueue.register("http", P1TransactionLog.class);
		MessageQueue.register("ftp", FTPMessageQueue.class);
		MessageQueue.register("dav", DavMessageQueue.class);
		MessageQueue.register("ftps", FtpsMessageQueue.class);

		new P1DBConnectionPool();
		P1API p1API = new P1API("Java_Main", "Java_Mainpbt.log");

		while (true)
		{
			try
			{
				if (p1API.autoProcessesQuitRequested())
					break;
			}
			catch (P1APIException e)
			{
				System.out.println("Main P1APIException caught:");
				e.printStackTrace();
			}
			refreshSettings();
			startHelperThreads();
			loadCommunities(p1API);
			DBConnectionPool.thePool.closeIdleConnections();

			// wait for the next load unless a thread has died
			for (int waited = 0; waited < RELOAD_PERIOD && !threadDied; waited += 1000)
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
				}
			}
			threadDied = false;
		}

		System.out.println("Quit requested: stopping the transfer threads");
		return shutdown();
	}

	private static void refreshSettings()
	{
		try
		{
			Settings.getInstance().refreshSettings();
		}
		catch (Exception e)
		{
			System.out.println("Main: settings not refreshed:");
			e.printStackTrace();
		}
	}

	/**
	 * Loads the spaces and brings the running ones in line with them. While communication is off
	 * no space is listed: all are stopped, and loaded again as new ones once it is back on.
	 */
	private static void loadCommunities(P1API p1API)
	{
		Settings settings = Settings.getInstance();
		if (communicationOn != (settings.commEnabled && settings.trayOnline))
		{
			communicationOn = !communicationOn;
			System.out.println("Communication " + (communicationOn ? "on: starting the spaces' threads"
				: "off (sz_ComStatus or OnlineStatus): stopping the spaces' threads"));
		}
		List list;
		try
		{
			list = communicationOn ? p1API.getCommunityList() : new Vector();
		}
		catch (Exception e)
		{
			System.out.println("Main: spaces not loaded:");
			e.printStackTrace();
			return;
		}

		Hashtable listed = new Hashtable();
		for (Iterator i = list.iterator(); i.hasNext(); )
		{
			CommunityData space = (CommunityData) i.next();
			Integer id = Integer.valueOf(space.id);
			CommunityData known = (CommunityData) communities.get(id);
			if (known == null)
			{
				space.printSpace("loaded");
				communities.put(id, space);
				known = space;
			}
			else
				known.setOptions(space);
			listed.put(id, known);
			startThreads(known);
		}

		// stop the spaces that are gone; drop them once their threads have ended
		for (Iterator i = new Vector(communities.values()).iterator(); i.hasNext(); )
		{
			CommunityData space = (CommunityData) i.next();
			if (!listed.containsKey(Integer.valueOf(space.id)))
			{
				if (space.readerEnabled || space.writerEnabled || space.loaderEnabled)
				{
					space.printSpace("removed: stopping its threads");
					space.terminate();
					startThreads(space);
				}
				if (isStopped(space))
					communities.remove(Integer.valueOf(space.id));
			}
		}
	}

	private static void startThreads(CommunityData space)
	{
		CommunityThread reader = space.reader, writer = space.writer, loader = space.loader;
		try
		{
			space.stopAndStart();
		}
		catch (Exception e)
		{
			space.printSpace("Main Exception caught:");
			e.printStackTrace();
		}
		if (space.reader != reader && space.reader != null)
			space.printSpace("started " + space.reader.getName());
		if (space.writer != writer && space.writer != null)
			space.printSpace("started " + space.writer.getName());
		if (space.loader != loader && space.loader != null)
			space.printSpace("started " + space.loader.getName());
	}

	private static boolean isStopped(CommunityData space)
	{
		synchronized (space)
		{
			return space.reader == null && space.writer == null && space.loader == null;
		}
	}

	/**
	 * Starts each housekeeping thread that is not running; not while shutting down.
	 */
	private static void startHelperThreads()
	{
		synchronized (helpers)
		{
			for (int i = 0; i < helpers.length && !shuttingDown; i++)
			{
				if (helpers[i] == null)
				{
					if (i == 0)
						helpers[i] = new FileDeleter();
					else if (i == 1)
						helpers[i] = new FileAutoCommit();
					else if (i == 2)
						helpers[i] = new NewFileAutoCommit();
					else
						helpers[i] = new PBMessageTransfer();
					helpers[i].start();
					System.out.println("started " + helpers[i].getName());
				}
			}
		}
	}

	/**
	 * Stops every thread, waits for them to end, then closes the connection pool.
	 */
	private static int shutdown()
	{
		shuttingDown = true;
		for (Iterator i = new Vector(communities.values()).iterator(); i.hasNext(); )
		{
			CommunityData space = (CommunityData) i.next();
			space.terminate();
			try
			{
				space.stopAndStart();
			}
			catch (Exception e)
			{
			}
		}
		synchronized (helpers)
		{
			for (int i = 0; i < helpers.length; i++)
				if (helpers[i] != null)
					helpers[i].stop();
		}

		long end = System.currentTimeMillis() + STOP_TIMEOUT;
		while (System.currentTimeMillis() < end && !allStopped())
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
			}
		}
		int result = 0;
		if (allStopped())
		{
			communities.clear();
			System.out.println("All transfer threads stopped");
		}
		else
		{
			System.out.println("Some transfer threads did not stop in time");
			result = 1;
		}

		DBConnectionPool.thePool.closeAll();
		System.out.println("Transfer service ended");
		return result;
	}

	private static boolean allStopped()
	{
		synchronized (helpers)
		{
			for (int i = 0; i < helpers.length; i++)
				if (helpers[i] != null)
					return false;
		}
		for (Iterator i = new Vector(communities.values()).iterator(); i.hasNext(); )
			if (!isStopped((CommunityData) i.next()))
				return false;
		return true;
	}

	/**
	 * Called once the last thread of a space has ended; the main loop drops the space when it is
	 * no longer listed and restarts its threads when it is.
	 */
	static void communityDied(CommunityData space)
	{
		space.printSpace("stopped");
	}

	/**
	 * Called by an ending housekeeping thread; the main loop starts it again unless shutting down.
	 */
	static void helperThreadDied(CommunityThread thread)
	{
		synchronized (helpers)
		{
			for (int i = 0; i < helpers.length; i++)
				if (helpers[i] == thread)
					helpers[i] = null;
		}
		System.out.println("stopped " + thread.getName());
	}

	/**
	 * Wakes the threads of every space; space is the one whose state changed, or null.
	 */
	static void wakeUpAll(CommunityData space)
	{
		for (Iterator i = new Vector(communities.values()).iterator(); i.hasNext(); )
			((CommunityData) i.next()).wakeUp();
	}
}
