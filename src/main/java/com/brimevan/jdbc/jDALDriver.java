/*
 * Registers itself with DriverManager and turns URLs whose characters 5 to 9 read "jdal:" into
 * jDALConnection objects. connect splits the rest of the URL into an optional host part introduced
 * by "//" and a path part carrying the options. It then reuses a cached connection with the same
 * URL, user and password, and constructs a new one only when none exists.
 */
package com.brimevan.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class jDALDriver implements Driver {

	/**
	 * Every instance registers itself, so the static block below registers one driver when the
	 * class loads; a failed registration is only printed.
	 */
	public jDALDriver() throws SQLException {
		DriverManager.registerDriver(this);
	}

	public static jDALDriver d;
	static {
		try {
			d = new jDALDriver();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * When the driver object is finalized, all cached connections are closed and their sessions
	 * destroyed.
	 */
	protected void finalize() throws Throwable {
		jDALConnection.closeall();
		super.finalize();
	}
	
	/**
	 * Checks only the four characters at positions 5 to 8, as in "jdbc:jdal:x"; URLs shorter than
	 * ten characters are rejected.
	 */
	public boolean acceptsURL(String url) throws SQLException {
		if (url.length() < 10) {
			return false;
		}
		return (url.substring(5, 9).equals("jdal"));
	}

	public Connection connect(String url, Properties info) throws SQLException {
		String serverHost;
		String serverPath;
		boolean useUnicode = false;
		
		if (url.length() < 10) {
			return null;
		}
			
		if (!url.substring(5, 10).equals("jdal:")) {
			return null;
		}
		
		if (url.startsWith("//", 10)) {
			// contains the optional hostname/ip in url ...
			int nextSlash = url.indexOf('/', 12);
			int nextSemicolon = url.indexOf(';', 12);
			int serverEnd;
			if (nextSlash == -1) {
				if (nextSemicolon == -1) {
					serverEnd = url.length();
				} else {
					serverEnd = nextSemicolon;
				}
			} else {
				if (nextSemicolon == -1) {
					serverEnd =  nextSlash;
				} else {
					serverEnd = ((nextSlash < nextSemicolon) ? nextSlash : nextSemicolon);
				}
			}
			serverHost = url.substring(12, serverEnd);
			serverPath = url.substring(serverEnd);
		} else {
			serverHost = "";
			serverPath = url.substring(10);
		}
		
		// The cache is searched with the full URL text, so a cached connection is reused only for
		// the identical URL and credentials.
		jDALConnection dalConn = jDALConnection.getConnection(url, info.getProperty("user"), info.getProperty("password"));
		if (dalConn != null) {
				return dalConn;
		}
		return (new jDALConnection(serverHost, useUnicode, info.getProperty("user"), info.getProperty("password"), serverPath, url, this));		
	}

	public int getMajorVersion() {
		return 0;
	}

	public int getMinorVersion() {
		return 9;
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		return new DriverPropertyInfo[0];
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException("jDALDriver.getParentLogger(): Method not implemented", "", 1);
	}

}
