/*
 * Implements a JDBC connection on top of a jDALSession. The constructor parses host, port, path
 * and name=value options from the URL pieces the driver passes in. Statements are then built by
 * native or non-native statement classes, whichever the session reports. A static 20-slot array
 * keeps closed connections that were marked cacheable, and jDALDriver.connect hands them out again
 * through getConnection when URL, user and password match exactly. Commit and rollback go through
 * the jDALCmd built in the constructor, while setAutoCommit talks to the session directly in
 * native mode. Many optional JDBC methods either throw an SQLException with
 * ERROR_METHOD_NOT_IMPLEMENTED or return null, zero or false.
 */
package com.brimevan.jdbc;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

public class jDALConnection implements Connection {
	
	/**
	 * Fixed capacity of the static cache; once every slot is in use, close() evicts an entry
	 * instead of growing the array.
	 */
	private static int CACHE_SIZE = 20;
	/**
	 * Shared by every instance of the class; a null slot is free.
	 */
	private static jDALConnection[] cache = new jDALConnection[CACHE_SIZE];
	
	/**
	 * Scans linearly for an entry whose url, serverUser and serverPassword all equal the
	 * arguments. The slot is cleared before the entry is returned, so that object is not handed
	 * out again from the cache. A null result means the caller must construct a new connection.
	 */
	public static jDALConnection getConnection(String url, String serverUser, String serverPassword) {
		synchronized (cache) {
			for (int i = 0; i < CACHE_SIZE; i++) {
				if (cache[i] != null && url.equals(cache[i].url) && serverUser.equals(cache[i].serverUser) && serverPassword.equals(cache[i].serverPassword)) {
					jDALConnection dalConn = cache[i];
					cache[i] = null;
					return dalConn;
				}
			}
		}
		return null;
	}

	/**
	 * Counter behind nextCursor(); close() also uses it modulo CACHE_SIZE to pick which cache slot
	 * to evict.
	 */
	public int			nextCursor = 0; 
	public jDALSession 	session;
	private Driver 		driver;
	private String		url;
	public String		serverHost = "";
	public String		serverName = "";
	public int			serverPort = 0;
	public String		serverPath = "";
	public String		serverUser = "";
	public String 		serverPassword = "";
	/**
	 * Filled from a JDALPASSWORD or PASSWORD option, separate from serverPassword, which comes
	 * from the driver's properties.
	 */
	public String		jdalPassword = "";
	/**
	 * null means no native library; NATIVELIB sets it, and so does any unrecognised bare option
	 * name in the '?' form.
	 */
	public String 		nativeLib = null;

	public String		connectionAlias = "";
	public String		connectOptions = "";
	public String 		databaseName = "";
	/**
	 * Default page size; the ITEMSPERPAGE option replaces it only with a positive value.
	 */
	public int 			itemsPerPage = 1000;
	
	public boolean		useUnicode = true;
	public boolean		autoCloseCursor = true;
	public boolean		keepAlive = true;
	/**
	 * Set only from the CACHEABLE option; when true, close() parks the connection in the cache
	 * instead of destroying its session.
	 */
	private boolean		mayCache = false;
	private String		catalog;
	private int			isolation;
	private int			holdability = jDALResultSet.HOLD_CURSORS_OVER_COMMIT;
	public boolean		autoCommit = true;
	public boolean		readOnly = false;

	public jDALCmd jdalCmd;
	
	public boolean useNativeClasses() {
		return session.useNativeClasses();
	}

	/**
	 * The order of steps matters here. Options are read from serverPath first, because the
	 * NATIVELIB value decides both the default server name and port and whether a non-numeric port
	 * is an error. The session and jDALCmd are created only after the fields are set, since both
	 * receive this connection.
	 */
	public jDALConnection(String serverHost, boolean useUnicode, String serverUser, String serverPassword, String serverPath, String url, Driver driver) throws SQLException {
		String cookie = null;
		
		this.serverUser = serverUser;
		this.serverPassword = serverPassword;

		// A '?' takes precedence over ';', so "/db?a=1;b=2" splits at '?' with '&' as separator
		// and gives "a" the value "1;b=2".
		int pos = serverPath.indexOf('?');
		if (pos == -1) {
			pos = serverPath.indexOf(';');
		}
		
		if (pos != -1) {
			// parse parameters in path...
			char delim = ';';
			if (serverPath.charAt(pos) == '?') {
				delim = '&';
			}
			this.serverPath = serverPath.substring(0, pos);
			String params = serverPath.substring(pos + 1);
			
			// Each pass cuts one pair off the front of params, and the loop ends after the pair
			// that has no delimiter after it, so "a=1&b=2" takes two passes; a pair without '='
			// gets an empty value.
			do {
				pos = params.indexOf(delim);
				String nvpair;
				String name;
				String value;
				if (pos == -1) {
					nvpair = params;
				} else {
					nvpair = params.substring(0,pos);
					params = params.substring(pos + 1);
				}
				int eq = nvpair.indexOf('=');
				if (eq == -1) {
					value = "";
				} else {
					value = nvpair.substring(eq + 1);
					nvpair = nvpair.substring(0,eq);
				}

				name = nvpair;
				// Names are compared case-insensitively by upper-casing them; values keep their
				// case.
				if (name.toUpperCase().equals("JDALPASSWORD") || name.toUpperCase().equals("PASSWORD")) {
					this.jdalPassword = new String(value);
				} else if (name.toUpperCase().equals("NATIVELIB")) {
					this.nativeLib = new String(value);
				} else if (name.toUpperCase().equals("CONNECTIONALIAS")) {
					this.connectionAlias = new String(value);
				} else if (name.toUpperCase().equals("CONNECTOPTIONS")) {
					this.connectOptions = new String(value);
				} else if (name.toUpperCase().equals("DATABASENAME")) {
					this.databaseName = new String(value);
				} else if (name.toUpperCase().equals("CACHEABLE")) {
					// new Boolean yields true only for "true" in any case, so any other text,
					// including an empty value, turns the flag off.
					this.mayCache = (new Boolean(value)).booleanValue();
				} else if (name.toUpperCase().equals("ITEMSPERPAGE")) {
					// A non-numeric value makes new Integer throw NumberFormatException out of the
					// constructor; zero or negative values leave the default of 1000.
					Integer items = new Integer(value);
					if (items.intValue() > 0) {
						this.itemsPerPage = items.intValue();
					}
				} else if (name.toUpperCase().equals("AUTOCLOSECURSOR")) {
					this.autoCloseCursor = (new Boolean(value)).booleanValue();
				} else if (name.toUpperCase().equals("USEUNICODE")) {
					this.useUnicode = (new Boolean(value)).booleanValue();
				} else if (name.toUpperCase().equals("KEEPALIVE")) {
					this.keepAlive = (new Boolean(value)).booleanValue();
				} else if (name.toUpperCase().equals("COOKIE")) {
					// The value becomes a "pb-id=" cookie that is passed to the jDALSession built
					// below.
					cookie = "pb-id=" + new String(value);
				} else if (delim == '&') {
					this.nativeLib = name;
				}
			} while(pos != -1);
			
			// support jdbc specific url options...
			if (this.serverPath.equals("/")) {
				this.serverPath = "";
			}
			// Example: "/sales?cacheable=true" with no DATABASENAME gives databaseName "sales" and
			// an empty serverPath; a path containing '.' is kept as serverPath instead.
			if (delim == '&' && this.databaseName.equals("")) {
				String dbname = this.serverPath;
				if (dbname.length() > 0 && dbname.charAt(0) == '/') {
					dbname = dbname.substring(1);
				}
				if (dbname.indexOf('.') == -1 && dbname.indexOf('.') == -1) {
					this.databaseName = dbname;
					this.serverPath = "";
				}
			}
		} else {
			// no parameters in path - but make sure path is not something like "/"...
			this.serverPath = serverPath;
			// Same normalisation as in the parameter branch: a lone "/" means no path.
			if (this.serverPath.equals("/")) {
				this.serverPath = "";
			}
		}
		
		// An empty host leaves serverHost, serverName and serverPort at their defaults of "", ""
		// and 0.
		if (serverHost.length() > 0) {
			// Example: "srv:5000" gives serverHost "srv", serverName "5000" and serverPort 5000;
			// without ':' the fixed defaults below apply, chosen by whether a native library was
			// named.
			pos = serverHost.indexOf(':');
			if (pos == -1) {
				this.serverHost = serverHost;
				if (nativeLib == null) {
					this.serverName = "47120";
					this.serverPort = 47114;
				} else {
					this.serverName = "PrimeServer";
					this.serverPort = 47114;
				}
			} else {
				this.serverHost = serverHost.substring(0, pos);
				this.serverName = serverHost.substring(pos + 1);
				try {
					Integer port = new Integer(this.serverName);
					this.serverPort = port.intValue();
				} catch (NumberFormatException nfe) {
					// With a native library, the text after ':' stays as serverName and serverPort
					// stays 0.
					if (nativeLib == null) {
						// only non native access requires a numeric port...
						throw new SQLException("jDALConnection.jDALConnection(): " + "Invalid port in URL: " + nfe.getMessage(), "", jDALException.ERROR_INVALID_PORT_IN_URL);						
					}
				}
			}
		}
		
		// The session built from nativeLib fixes native or non-native mode, which
		// useNativeClasses() and every statement factory below depend on.
		session = new jDALSession(this, nativeLib, cookie);
		jdalCmd = new jDALCmd(this);
		if (jdalCmd == null) {
			session.cookie = null;
		}
		
		// url is kept so that getConnection can match this connection after it has been cached.
		this.url = url;
		this.driver = driver;
	}

	public void clearWarnings() throws SQLException {
		return;			
	}

	/**
	 * A cacheable connection keeps its session open and goes into the first free slot. When all 20
	 * slots are taken, it replaces the slot at nextCursor % CACHE_SIZE (nextCursor 45 picks slot
	 * 5), and the displaced connection is closed with mayCache cleared so that its session is
	 * destroyed. Non-cacheable connections destroy their session. A connection already in the cache
	 * stays in its slot.
	 */
	public void close() {
		synchronized (cache) {
			if (mayCache) {
				for (int i = 0; i < CACHE_SIZE; i++) {
					if (cache[i] == this) {
						return;
					}
				}
				for (int i = 0; i < CACHE_SIZE; i++) {
					if (cache[i] == null) {
						cache[i] = this;
						return;
					}
				}
				jDALConnection dalConn = cache[nextCursor % CACHE_SIZE];
				cache[nextCursor % CACHE_SIZE] = this;
				dalConn.mayCache = false;
				dalConn.close();
				return;
			}
		}

		if ((session != null)) {
			session.destroy();
		}
	}
	
	/**
	 * Empties the cache and destroys each cached session; jDALDriver.finalize calls it.
	 */
	public static void closeall() {
		synchronized (cache) {
			for (int i = 0; i < CACHE_SIZE; i++) {
				if (cache[i] != null) {
					jDALConnection dalConn = cache[i];
					dalConn.mayCache = false; // so close() destroys the session instead of caching it
					dalConn.close();
					cache[i] = null;
				} 
			}
		}
	}

	/**
	 * Pre-increments, so the first name returned is "jdal#c1"; names are unique only within one
	 * connection, since the counter is an instance field.
	 */
	public String nextCursor() {
		nextCursor++;
		return "jdal#c" + nextCursor;
	}
	
	/**
	 * Because close() caches cacheable connections, finalizing one puts it back into the static
	 * cache rather than destroying its session.
	 */
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	/**
	 * commitCmd(true) commits; rollback() passes false to the same command object.
	 */
	public void commit() throws SQLException {
		jdalCmd.commitCmd(true);
	}

	public Statement createStatement() throws SQLException {
		return (createStatement(jDALResultSet.TYPE_FORWARD_ONLY, jDALResultSet.CONCUR_READ_ONLY));
	}

	public void disableAutoClose() throws SQLException {
		return;		
	}

	public boolean getAutoCommit() throws SQLException {
		return (autoCommit);
	}

	public String getCatalog() throws SQLException {
		return (catalog);
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		return (new jDALDatabaseMetaData(this));
	}

	public int getTransactionIsolation() throws SQLException {
		return (isolation);
	}

	public final String getURL() {
		return (url);
	}

	public final String getUser() {
		return (serverUser);
	}

	public SQLWarning getWarnings() throws SQLException {
		return (null); 
	}

	public boolean isClosed() throws SQLException {
		// Both isClosed and isValid depend only on the session's state.
		return (session.isClosed());
	}

	public boolean isReadOnly() throws SQLException {
		return (readOnly);
	}

	public String nativeSQL(String sql) throws SQLException {
		return (sql);
	}

	public CallableStatement prepareCall(String sql) throws SQLException {
		throw new SQLException("jDALConnection.prepareCall(): " + "Method not implemented.", "", jDALException.ERROR_METHOD_NOT_IMPLEMENTED);
	}

	public PreparedStatement prepareStatement(String sql)	throws SQLException {
		return (prepareStatement(sql, jDALResultSet.TYPE_FORWARD_ONLY, jDALResultSet.CONCUR_READ_ONLY));
	}

	/**
	 * Same as prepareStatement(String), but asks for a scroll-insensitive, read-only result set.
	 */
	public PreparedStatement prepareScrollableStatement(String sql) throws SQLException {
		return (prepareStatement(sql, jDALResultSet.TYPE_SCROLL_INSENSITIVE, jDALResultSet.CONCUR_READ_ONLY));
	}
	
	public void rollback() throws SQLException {
		jdalCmd.commitCmd(false);
	}

	/**
	 * In native mode, the command is sent on a session opened and closed around it while holding
	 * this connection's lock, and the finally block closes the session even when execCommand
	 * fails. The field is updated only afterwards, so if handleException throws, autoCommit keeps
	 * its old value.
	 */
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		if (session.useNativeClasses()) {
			jDALSession jdalSession = session;
			synchronized (this) {
				try {
					jdalSession.open();
					jdalSession.execCommand(null, autoCommit ? 17 : 18);
				} catch (Exception e) {
					jDALCmd.handleException(e);
				} finally {
					jdalSession.close();
				}
			}
		}
		this.autoCommit = autoCommit;
	}

	/**
	 * The catalog is only stored; this class never sends the catalog, read-only flag or isolation
	 * level to the server.
	 */
	public void setCatalog(String catalog) throws SQLException {
		this.catalog = catalog;
	}

	public void setReadOnly(boolean readOnly) throws SQLException {
		this.readOnly = readOnly;
	}

	public void setTransactionIsolation(int isolation) throws SQLException {
		this.isolation = isolation;
	}

	/**
	 * The statement class is chosen on each call from the session's mode, and both classes receive
	 * this connection.
	 */
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException	{
		if (session.useNativeClasses()) {
			return (new NativeStatement(this, resultSetType, resultSetConcurrency, false, null));
		} else {
			return (new jDALStatement(this, resultSetType, resultSetConcurrency));
		}
	}
	
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		if (session.useNativeClasses()) {
			return (new NativePreparedStatement(this, sql, resultSetType, resultSetConcurrency, false, null));
		} else {
			return (new jDALPreparedStatement(this, sql, resultSetType, resultSetConcurrency));
		}
	}

	public CallableStatement prepareCall(String name, int resultSetType, int resultSetConcurrency) throws SQLException {
		throw new SQLException("jDALConnection.prepareCall(): " + "Method not implemented.", "", jDALException.ERROR_METHOD_NOT_IMPLEMENTED);
	}

	public Map getTypeMap() throws SQLException {
		throw new SQLException("jDALConnection.getTypeMap(): " + "Method not implemented.", "", jDALException.ERROR_METHOD_NOT_IMPLEMENTED);
	}

	public void setTypeMap(Map map) throws SQLException {
		throw new SQLException("jdalConnection.getTypeMap(): " + "Method not implemented.", "", jDALException.ERROR_METHOD_NOT_IMPLEMENTED);
	}

	public void setHoldability(int holdability) throws SQLException {
		this.holdability = holdability;
	}

	public int getHoldability() throws SQLException {
		return (holdability);
	}

	public Savepoint setSavepoint() throws SQLException {
		throw new SQLException("jDALConnection.setSavepoint(): " + "Method not implemented", "", jDALException.ERROR_METHOD_NOT_IMPLEMENTED);
	}

	public Savepoint setSavepoint(String name) throws SQLException {
		throw new SQLException("jDALConnection.setSavepoint(): " + "Method not implemented", "", jDALException.ERROR_METHOD_NOT_IMPLEMENTED);
	}

	public void rollback(Savepoint savepoint) throws SQLException {
		throw new SQLException("jDALConnection.rollback(): " + "Method not implemented", "", jDALException.ERROR_METHOD_NOT_IMPLEMENTED);
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		throw new SQLException("jDALConnection.releaseSavepoint(): " + "Method not implemented", "", jDALException.ERROR_METHOD_NOT_IMPLEMENTED);
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		throw new SQLException("jDALConnection.createStatement(): " + "Method not implemented", "", jDALException.ERROR_METHOD_NOT_IMPLEMENTED);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		throw new SQLException("jDALConnection.prepareStatement(): " + "Method not implemented", "", jDALException.ERROR_METHOD_NOT_IMPLEMENTED);
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException	{
		throw new SQLException("jDALConnection.prepareCall(): " + "Method not implemented", "", jDALException.ERROR_METHOD_NOT_IMPLEMENTED);
	}

	/**
	 * Generated keys are supported only on the native path; any value other than
	 * RETURN_GENERATED_KEYS builds a statement that does not return them.
	 */
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		if (session.useNativeClasses()) {
			boolean returnGeneratedKeys = false;
			if (autoGeneratedKeys == jDALStatement.RETURN_GENERATED_KEYS) {
				returnGeneratedKeys = true;
			}
			return (new NativePreparedStatement(this, sql, jDALResultSet.TYPE_FORWARD_ONLY, jDALResultSet.CONCUR_READ_ONLY, returnGeneratedKeys, null));
		} else {
			throw new SQLException("jDALConnection.prepareStatement(): " + "Method not implemented", "", jDALException.ERROR_METHOD_NOT_IMPLEMENTED);
		}
	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		throw new SQLException("jDALConnection.prepareStatement(): " + "Method not implemented", "", jDALException.ERROR_METHOD_NOT_IMPLEMENTED);
	}

	/**
	 * Passing columnNames also turns on key return in the native statement.
	 */
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		if (session.useNativeClasses()) {
			return (new NativePreparedStatement(this, sql, jDALResultSet.TYPE_FORWARD_ONLY, jDALResultSet.CONCUR_READ_ONLY, true, columnNames));
		} else {
			throw new SQLException("jDALConnection.prepareStatement(): " + "Method not implemented", "", jDALException.ERROR_METHOD_NOT_IMPLEMENTED);
		}
	}
	
	// Java 1.6 methods, not supported
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		// These return null rather than throwing, so callers must check the result.
		return null;
	}

	public Blob createBlob() throws SQLException {
		return null;
	}

	public Clob createClob() throws SQLException {
		return null;
	}

	public NClob createNClob() throws SQLException {
		return null;
	}

	public SQLXML createSQLXML() throws SQLException {
		return null;
	}

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return null;
	}

	/**
	 * The timeout is ignored; the connection counts as valid exactly when the session is not
	 * closed.
	 */
	public boolean isValid(int timeout) throws SQLException {
		return !isClosed();
	}

	public Properties getClientInfo() throws SQLException {
		return null;
	}

	public String getClientInfo(String name) throws SQLException {
		return null;
	}

	public void setClientInfo(Properties properties)
			throws SQLClientInfoException {}

	public void setClientInfo(String name, String value)
			throws SQLClientInfoException {}

	/**
	 * Reports no wrapped interface for any class, and unwrap below returns null.
	 */
	public boolean isWrapperFor(Class iface) throws SQLException {
		return false;
	}

	public Object unwrap(Class iface) throws SQLException {
		return null;
	}

	// Java 1.7 methods, not supported
	public void abort(Executor executor) throws SQLException {
	}
	
	/**
	 * In JDBC, 0 means no timeout; setNetworkTimeout below ignores its arguments.
	 */
	public int getNetworkTimeout() throws SQLException {
		return 0;
	}

	public String getSchema() throws SQLException {
		return null;
	}

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
	}
	
	public void setSchema(String schema) throws SQLException {
	}

	
}
