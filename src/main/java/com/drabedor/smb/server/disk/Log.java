/*
 * The program's log: trace, info and error lines go to standard output, which the programs
 * redirect to their log files. A traced Throwable prints its stack trace. The two switches turn
 * on the logging of the server communication and of its exceptions.
 */
package com.drabedor.smb.server.disk;

public class Log
{
	// Log every request and reply of the server communication
	public static boolean logCommunicationEnabled = false;
	// Log the communication exceptions as they are
	public static boolean logCommunicationExceptionEnabled = false;

	public static void trace(String source, Object msg)
	{
		System.out.println("[trace] " + source + ": " + msg);
		if (msg instanceof Throwable)
			((Throwable) msg).printStackTrace(System.out);
	}

	public static void info(String source, String msg)
	{
		System.out.println("[info] " + source + ": " + msg);
	}

	public static void error(String source, String msg)
	{
		System.out.println("[error] " + source + ": " + msg);
	}

	/**
	 * Quotes a file name for the log, null-safe.
	 */
	public static String filename(String name)
	{
		return name == null ? "null" : "\"" + name + "\"";
	}
}
