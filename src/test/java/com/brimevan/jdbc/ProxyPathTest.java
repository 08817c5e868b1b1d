/*
 * Drives the jDAL driver through plain java.sql calls against a ProxyServer that is started once
 * for the class on a free port, with its database files in a JUnit temporary folder named by the
 * p1.data property. Each test opens its own connection through connect, which appends driver
 * options such as ItemsPerPage or UseUnicode to the shared URL. The tests then check updates,
 * queries, paging, transactions, error codes and text encoding as the caller sees them. Some tests
 * write rows straight into the H2 files with the H2 Shell tool so that the proxy reads them. The
 * database is shared by the whole class, so each test writes settings under names of its own.
 */
package com.brimevan.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.h2.tools.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pbas.ProxyServer;

/**
 * The driver's PBAS proxy path (jdbc:jdal://host:port/...) through java.sql, against the proxy
 * stand-in over the P1 database stand-in.
 */
class ProxyPathTest
{
	/**
	 * Static, so one temporary folder, and with it one database, is shared by every test of the
	 * class.
	 */
	@TempDir
	static Path dir;
	static ProxyServer proxy;
	/**
	 * The base URL without options: connect appends options after DatabaseName, and the metadata
	 * test compares it as it stands.
	 */
	static String url;

	@BeforeAll
	static void start() throws Exception
	{
		// Points the database files at the temporary folder, the same folder the Shell calls reach
		// through dir.resolve("p1").
		System.setProperty("p1.data", dir.toString());
		// Port 0 lets the system choose a free port, and getPort then gives the bound port for the
		// URL.
		proxy = new ProxyServer(0);
		// run is handed to a new thread so that the test thread goes on to connect.
		new Thread(proxy).start();
		url = "jdbc:jdal://127.0.0.1:" + proxy.getPort() + "/;DatabaseName=p1";
		// Loading the class lets DriverManager find the driver for jdbc:jdal URLs.
		Class.forName("com.brimevan.jdbc.jDALDriver");
	}

	@AfterAll
	static void stop() throws Exception
	{
		proxy.close();
	}

	static Connection connect(String options) throws SQLException
	{
		return DriverManager.getConnection(url + options, "administrator", "");
	}

	/**
	 * Reads one setting through a prepared call with a varchar-cast parameter and returns sz_Value
	 * of the first row, or null when no row comes back, as happens for a name never set.
	 */
	static String setting(Connection c, String name) throws SQLException
	{
		PreparedStatement ps = c.prepareStatement("tmp_result := P1Messages:c_GetSetting((varchar) ?)");
		ps.setString(1, name);
		ResultSet rs = ps.executeQuery();
		String value = rs.next() ? rs.getString("sz_Value") : null;
		// Only the statement is closed, and the caller's connection stays open.
		ps.close();
		return value;
	}

	@Test
	void loginOpensTheConnectionAndItsMetadata() throws Exception
	{
		Connection c = connect("");
		assertFalse(c.isClosed());
		DatabaseMetaData md = c.getMetaData();
		// connect("") adds no options, so the reported URL equals the base URL.
		assertEquals(url, md.getURL());
		assertEquals("administrator", md.getUserName());
		c.close();
		assertTrue(c.isClosed());
	}

	@Test
	void statementUpdatesWithItsCountAndQueries() throws Exception
	{
		Connection c = connect("");
		Statement st = c.createStatement();
		assertEquals(1, st.executeUpdate("P1Messages:v_SetSetting('Greeting', 'hello')"));
		ResultSet rs = st.executeQuery("tmp_result := P1Messages:c_GetSetting('Greeting')");
		assertTrue(rs.next());
		assertEquals("hello", rs.getString("sz_Value"));
		assertFalse(rs.next());
		c.close();
	}

	@Test
	void preparedStatementTakesItsParametersInOrder() throws Exception
	{
		Connection c = connect("");
		PreparedStatement ps = c.prepareStatement("P1Messages:v_SetSetting((varchar) ?, (varchar) ?)");
		ps.setString(1, "Colour");
		ps.setString(2, "blue");
		assertEquals(1, ps.executeUpdate());
		assertEquals("blue", setting(c, "Colour"));
		// Parameter 1 keeps Colour from the earlier execution, and only the value is replaced.
		ps.setString(2, "green");
		ps.executeUpdate();
		assertEquals("green", setting(c, "Colour"));
		c.close();
	}

	@Test
	void queryIsReadByColumnNameOverSeveralPages() throws Exception
	{
		// 16 columns and 40 items a page: 2 rows a page
		Connection c = connect(";ItemsPerPage=40");
		// Seven SPACE rows go straight into the H2 files, and AUTO_SERVER lets the Shell open the
		// database while the proxy holds it.
		new Shell().runTool("-url", "jdbc:h2:" + dir.resolve("p1") + ";AUTO_SERVER=TRUE", "-user", "sa", "-sql",
				"INSERT INTO SPACE (ID, TITLE, URL) SELECT X, 'Space ' || X, 'ftp://127.0.0.1/s' || X FROM SYSTEM_RANGE(1, 7)");
		Statement st = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		ResultSet rs = st.executeQuery("tmp_result := P1Messages:c_getCommunityData()");
		for (int id = 1; id <= 7; id++)
		{
			assertTrue(rs.next());
			assertEquals(id, rs.getInt("ID"));
			assertEquals("Space " + id, rs.getString("Title"));
			// A column without a value reads as null, and wasNull reports it.
			assertNull(rs.getString("LocalFileServerCache"));
			assertTrue(rs.wasNull());
		}
		assertFalse(rs.next());
		// At 2 rows a page, rows 1–2, 3–4, 5–6 and 7 take four pages.
		assertEquals(4, ((jDALResultSet) rs).getPageCount());
		c.close();
	}

	@Test
	void rollbackDropsAndCommitKeepsTheWork() throws Exception
	{
		Connection c = connect("");
		// With auto-commit off, each update waits for rollback or commit.
		c.setAutoCommit(false);
		Statement st = c.createStatement();
		st.executeUpdate("P1Messages:v_SetSetting('Mode', 'first')");
		c.rollback();
		// After the rollback no Mode row exists, so setting returns null.
		assertNull(setting(c, "Mode"));
		st.executeUpdate("P1Messages:v_SetSetting('Mode', 'second')");
		c.commit();
		// A second connection sees the committed value, which shows that the commit reached the
		// database.
		Connection other = connect("");
		assertEquals("second", setting(other, "Mode"));
		other.close();
		c.close();
	}

	@Test
	void closingAResultSetClosesItsCursor() throws Exception
	{
		// the proxy keeps a cursor until the driver closes it
		Connection c = connect(";ItemsPerPage=1;AutoCloseCursor=false");
		Statement st = c.createStatement();
		st.executeUpdate("P1Messages:v_SetSetting('Cursor', 'open')");
		ResultSet rs = st.executeQuery("tmp_result := P1Messages:c_GetSetting('Cursor')");
		assertTrue(rs.next());
		rs.close();
		// After close, next returns false instead of throwing.
		assertFalse(rs.next());
		// The connection still serves new statements after the cursor is closed.
		assertEquals("open", setting(c, "Cursor"));
		c.close();
	}

	@Test
	void failingStatementReachesTheCallerAsSQLException() throws Exception
	{
		Connection c = connect("");
		Statement st = c.createStatement();
		SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("tmp_result := P1Messages:c_noSuchProcedure()"));
		// The proxy's error text reaches getMessage unchanged.
		assertEquals("Unknown procedure P1Messages:c_noSuchProcedure", e.getMessage());
		// the connection goes on
		assertEquals(1, st.executeUpdate("P1Messages:v_SetSetting('After', 'error')"));
		c.close();
	}

	@Test
	void failingUpdateGivesTheDatabaseErrorCode() throws Exception
	{
		Connection c = connect("");
		PreparedStatement ps = c.prepareStatement("P1Messages:v_SetSetting((varchar) ?, (varchar) ?)");
		// A null name makes writing the setting fail inside the database.
		ps.setNull(1, Types.VARCHAR);
		ps.setString(2, "x");
		// H2: NULL not allowed for column NAME
		assertEquals(23502, assertThrows(SQLException.class, ps::executeUpdate).getErrorCode());
		c.close();
	}

	@Test
	void textWithoutUnicodeIsCountedInBytes() throws Exception
	{
		// UseUnicode=false sends text as default-charset bytes, more than its characters here
		Connection c = connect(";UseUnicode=false");
		PreparedStatement ps = c.prepareStatement("P1Messages:v_SetSetting((varchar) ?, (varchar) ?)");
		ps.setString(1, "Welcome");
		ps.setString(2, "Gr\u00fc\u00dfe \u20ac");
		ps.executeUpdate();
		// The value is read back on the same connection, so both directions use the same encoding.
		assertEquals("Gr\u00fc\u00dfe \u20ac", setting(c, "Welcome"));
		c.close();
	}

	@Test
	void loginWithoutDatabaseNameFails()
	{
		// The URL has no DatabaseName, so the login is refused. The message is passed to
		// assertTrue so that it shows on failure.
		SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:jdal://127.0.0.1:" + proxy.getPort() + "/", "administrator", ""));
		assertTrue(e.getMessage().startsWith("Login failed"), e.getMessage());
	}

	@Test
	void noProxyOnThePortIsAnSQLException() throws Exception
	{
		// Closing right after binding leaves a port with nothing listening, so the connect fails.
		ProxyServer gone = new ProxyServer(0);
		gone.close();
		SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:jdal://127.0.0.1:" + gone.getPort() + "/;DatabaseName=p1", "administrator", ""));
		assertEquals(4, e.getErrorCode());
	}

	@Test
	void nonNumericPortIsRejected()
	{
		// A port made of letters is refused with error code 1001.
		assertEquals(1001, assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:jdal://127.0.0.1:proxy/;DatabaseName=p1", "administrator", "")).getErrorCode());
	}

	@Test
	void removedRowLeavesTheRowCount() throws Exception
	{
		Connection c = connect("");
		Statement st = c.createStatement();
		st.executeUpdate("P1Messages:v_SetSetting('Row', 'one')");
		jDALResultSet rs = (jDALResultSet) st.executeQuery("tmp_result := P1Messages:c_GetSetting('Row')");
		assertTrue(rs.next());
		// removeRow on the only row brings the row count from 1 to 0.
		rs.removeRow();
		assertEquals(0, rs.getRowCount());
		c.close();
	}

	@Test
	void cacheableConnectionClosedTwiceIsHandedOutOnce() throws Exception
	{
		// Closing the same cacheable connection twice must not return it to the cache twice, or a
		// and b below would be the same object.
		Connection c = connect(";Cacheable=true");
		c.close();
		c.close();
		Connection a = connect(";Cacheable=true");
		Connection b = connect(";Cacheable=true");
		assertNotSame(a, b);
		a.close();
		b.close();
		// Ends the cached connections this test leaves behind.
		jDALConnection.closeall();
	}

	@Test
	void longAndStreamValuesCrossTheProxy() throws Exception
	{
		Connection c = connect(";UseUnicode=false");
		PreparedStatement ps = c.prepareStatement("P1Messages:v_SetSetting((varchar) ?, (varchar) ?)");
		ps.setString(1, "Big");
		// A long beyond int range arrives as its decimal text.
		ps.setObject(2, 5000000000L);
		ps.executeUpdate();
		assertEquals("5000000000", setting(c, "Big"));
		ps.setString(1, "Read");
		// Reader and ASCII stream values are read to their end and stored as text.
		ps.setCharacterStream(2, new java.io.StringReader("from a reader"));
		ps.executeUpdate();
		assertEquals("from a reader", setting(c, "Read"));
		ps.setString(1, "Ascii");
		ps.setAsciiStream(2, new java.io.ByteArrayInputStream("ascii".getBytes()));
		ps.executeUpdate();
		assertEquals("ascii", setting(c, "Ascii"));
		// text over 32767 bytes goes with a 4-byte length
		ResultSet rs = c.createStatement().executeQuery("tmp_result := P1Messages:c_GetSetting('Read')" + " ".repeat(40000));
		assertTrue(rs.next());
		assertEquals("from a reader", rs.getString("sz_Value"));
		// a reply item over 32767 bytes (the space goes again: another case counts the spaces)
		String h2 = "jdbc:h2:" + dir.resolve("p1") + ";AUTO_SERVER=TRUE";
		// Space 60 gets a 40000-byte header, which is past 32767, written directly into H2.
		new Shell().runTool("-url", h2, "-user", "sa", "-sql", "INSERT INTO SPACE (ID, TITLE, URL) VALUES (60, 'L', 'ftp://h/l'); "
				+ "INSERT INTO OUTMSG (ID, SPACE_ID, HEADER) VALUES (60, 60, STRINGTOUTF8(REPEAT('h', 40000)))");
		rs = c.createStatement().executeQuery("tmp_result := P1Messages:c_getLocalMessageHeaderBLOB(60)");
		assertTrue(rs.next());
		assertEquals("h".repeat(40000), new String(rs.getBytes("vb_LocalMessageHeaderBLOB")));
		// The message is deleted before the space that its SPACE_ID names.
		new Shell().runTool("-url", h2, "-user", "sa", "-sql", "DELETE FROM OUTMSG WHERE ID = 60; DELETE FROM SPACE WHERE ID = 60");
		c.close();
	}
}
