package com.brimevan.p1;

/**
 * This class only defines a static field holding the database name.
 */
public class DBName
{
	// The name of the database
	public static String dbName = "p1";
}
