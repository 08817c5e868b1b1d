/*
 * Checks the P1 database layer through a pooled P1DBConnection: its prepared pbt statements, its
 * executeQuery and executeUpdate calls on P1Messages procedures, and begin, commit and rollback.
 * The shell helper seeds rows by opening the same H2 file from outside the pool. Class setup
 * points the p1.data property at the temporary folder, builds the pool and takes the connection
 * the tests share, and teardown hands it back. The tests therefore share one database and one set
 * of prepared statements, and those that seed spaces use separate ids 1 to 4.
 */
package com.brimevan.p1.transfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brimevan.p1.DBConnectionPool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.tools.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The P1 database stand-in through the program's own P1DBConnectionPool/P1DBConnection, seeded
 * with H2's Shell as the README shows.
 */
class P1DatabaseTest
{
	/**
	 * Static, so JUnit makes a single folder for the whole class; it holds the H2 file p1 and the
	 * header and upload files the tests write.
	 */
	@TempDir
	static Path dir;
	/**
	 * Prepared statements keep their parameters from one execution to the next, so each use below
	 * calls clearParameters before setting new ones.
	 */
	static P1DBConnection conn;

	@BeforeAll
	static void open() throws Exception
	{
		// Set before the pool exists so that its connections and the shell helper, which opens
		// dir/p1, work on the same database.
		System.setProperty("p1.data", dir.toString());
		// Built only for its effect: the tests reach the pool through the static
		// DBConnectionPool.thePool.
		new P1DBConnectionPool();
		// opening prepares every statement; a failing prepare throws here
		conn = (P1DBConnection) DBConnectionPool.thePool.get();
	}

	@AfterAll
	static void close() throws SQLException
	{
		DBConnectionPool.thePool.release(conn);
	}

	static void shell(String sql) throws SQLException
	{
		// AUTO_SERVER=TRUE lets this second H2 connection open the database file while the pool's
		// connections hold it; with -sql the Shell runs the statements as user sa and returns.
		new Shell().runTool("-url", "jdbc:h2:" + dir.resolve("p1") + ";AUTO_SERVER=TRUE", "-user", "sa", "-sql", sql);
	}

	@Test
	void settingAndSpaceComeBackByColumnName() throws Exception
	{
		shell("INSERT INTO SETTING VALUES ('UseWinInet', 'FALSE'); "
				+ "INSERT INTO SPACE (ID, TITLE, URL, READINTERVAL) VALUES (1, 'Docs', 'ftp://127.0.0.1/docs', 60)");
		conn.pbtGetSetting.clearParameters();
		conn.pbtGetSetting.setString(1, "UseWinInet");
		ResultSet rs = conn.pbtGetSetting.executeQuery();
		assertTrue(rs.next());
		assertEquals("FALSE", rs.getString("sz_Value"));
		rs.close();

		// The statement takes no parameters; the row gives URL as ConnectionStr and READINTERVAL
		// as Interval, so the seeded 60 comes back as Interval 60.
		rs = conn.pbtGetCommunityData.executeQuery();
		assertTrue(rs.next());
		assertEquals(1, rs.getInt("ID"));
		assertEquals("Docs", rs.getString("Title"));
		assertEquals("ftp://127.0.0.1/docs", rs.getString("ConnectionStr"));
		assertEquals(60, rs.getInt("Interval"));
		// getInt gives 0 for SQL NULL, so wasNull is what shows the recovery number was never set.
		rs.getInt("n_RecoveryNumber");
		assertTrue(rs.wasNull());
		rs.close();
	}

	@Test
	void serverMessagePositionIsTheGlobalPosition() throws Exception
	{
		shell("INSERT INTO SPACE (ID, TITLE, URL) VALUES (2, 'In', 'ftp://127.0.0.1/in')");
		File header = dir.resolve("hdr1.tmp").toFile();
		// The path of this header file, not its content, is bound as parameter 2.
		Files.writeString(header.toPath(), "Path: a.txt\nVersion: 1\n");
		conn.pbtProcessServerMessage.clearParameters();
		// Parameters in order: space id 2, header file path, global id g-7, position "8", and a
		// flag set to true.
		conn.pbtProcessServerMessage.setInt(1, 2);
		conn.pbtProcessServerMessage.setString(2, header.getPath());
		conn.pbtProcessServerMessage.setString(3, "g-7");
		conn.pbtProcessServerMessage.setString(4, "8");
		conn.pbtProcessServerMessage.setBoolean(5, true);
		conn.pbtProcessServerMessage.execute();

		// The position read back comes from parameter 4: sz_GlobalMessageId holds "8", not the g-7
		// passed as parameter 3.
		conn.pbtGetLastGlobalPosition.clearParameters();
		conn.pbtGetLastGlobalPosition.setInt(1, 2);
		ResultSet rs = conn.pbtGetLastGlobalPosition.executeQuery();
		assertTrue(rs.next());
		assertEquals("8", rs.getString("sz_GlobalMessageId"));
		rs.close();
	}

	/**
	 * Every call passes global id g-1, which the row echoes; the test fails if no row comes back
	 * at all, even for an empty queue.
	 */
	ResultSet nextMessage(int space) throws SQLException
	{
		conn.pbtGetNextMessage.clearParameters();
		conn.pbtGetNextMessage.setInt(1, space);
		conn.pbtGetNextMessage.setString(2, "g-1");
		ResultSet rs = conn.pbtGetNextMessage.executeQuery();
		assertTrue(rs.next());
		return rs;
	}

	@Test
	void outgoingMessageIsHandedOutUntilSent() throws Exception
	{
		// HEADER is an H2 hex literal that must come back byte for byte as sz_HeaderBlob; SPLITS
		// is left unset.
		shell("INSERT INTO SPACE (ID, TITLE, URL) VALUES (3, 'Out', 'ftp://127.0.0.1/out'); "
				+ "INSERT INTO OUTMSG (ID, SPACE_ID, HEADER, DBBLOB, FILESIZE) VALUES (30, 3, X'414243', '/tmp/none', 3)");
		ResultSet rs = nextMessage(3);
		assertEquals(30, rs.getInt("n_LocalMessageId"));
		assertEquals("g-1", rs.getString("sz_GlobalMessageId"));
		assertArrayEquals("ABC".getBytes(), rs.getBytes("sz_HeaderBlob"));
		// An unsplit message reports split count -1, the same value passed back when marking it
		// sent.
		assertEquals(-1, rs.getInt("n_SplitCount"));
		rs.close();

		conn.pbtMarkLocalMessageAsSent.clearParameters();
		conn.pbtMarkLocalMessageAsSent.setInt(1, 30);
		conn.pbtMarkLocalMessageAsSent.setString(2, "g-1");
		conn.pbtMarkLocalMessageAsSent.setInt(3, -1);
		conn.pbtMarkLocalMessageAsSent.execute();

		// the empty queue answers a row whose id is NULL
		rs = nextMessage(3);
		rs.getInt("n_LocalMessageId");
		assertTrue(rs.wasNull());
		rs.close();
	}

	@Test
	void splitBlobComesBackInParts() throws Exception
	{
		File data = dir.resolve("upload").toFile();
		// Ten bytes, cut into three parts by the SPLITS value seeded next.
		Files.writeString(data.toPath(), "0123456789");
		shell("INSERT INTO SPACE (ID, TITLE, URL) VALUES (4, 'Split', 'ftp://127.0.0.1/split'); "
				+ "INSERT INTO OUTMSG (SPACE_ID, DATAPATH, SPLITS) VALUES (4, '" + data + "', 3)");
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		// Parts 1 to 3 come back as files named after the data file plus ".1", ".2" and ".3"; part
		// 4, one past the split count, gives a NULL path.
		for (int i = 1; i <= 4; i++)
		{
			conn.pbtGetNextBlobSplit.clearParameters();
			conn.pbtGetNextBlobSplit.setInt(1, 4);
			conn.pbtGetNextBlobSplit.setString(2, data.getPath());
			conn.pbtGetNextBlobSplit.setInt(3, i);
			conn.pbtGetNextBlobSplit.setBoolean(4, false);
			ResultSet rs = conn.pbtGetNextBlobSplit.executeQuery();
			assertTrue(rs.next());
			String part = rs.getString("sz_splitBlobPath");
			if (i == 4)
				assertNull(part);
			else
			{
				assertEquals(data + "." + i, part);
				joined.write(Files.readAllBytes(Path.of(part)));
			}
			rs.close();
		}
		assertEquals("0123456789", joined.toString());
	}

	@Test
	void failingStatementsThrowSQLException() throws Exception
	{
		// A call to a procedure that does not exist surfaces as SQLException whose message names
		// it.
		SQLException e = assertThrows(SQLException.class, () -> conn.executeQuery("tmp_result := P1Messages:c_noSuchProcedure()"));
		assertTrue(e.getMessage().contains("c_noSuchProcedure"), e.getMessage());

		conn.pbtProcessServerMessage.clearParameters();
		conn.pbtProcessServerMessage.setInt(1, 1);
		// Space 1 exists but the header file does not; the error message must name missing.tmp.
		conn.pbtProcessServerMessage.setString(2, dir.resolve("missing.tmp").toString());
		conn.pbtProcessServerMessage.setString(3, "g-9");
		conn.pbtProcessServerMessage.setString(4, "9");
		conn.pbtProcessServerMessage.setBoolean(5, false);
		e = assertThrows(SQLException.class, () -> conn.pbtProcessServerMessage.execute());
		assertTrue(e.getMessage().contains("missing.tmp"), e.getMessage());
	}

	/**
	 * Returns null when the call gives no row, which is how an unset setting shows.
	 */
	String setting(String name) throws SQLException
	{
		ResultSet rs = conn.executeQuery("tmp_result := P1Messages:c_GetSetting('" + name + "')");
		String value = rs.next() ? rs.getString("sz_Value") : null;
		rs.close();
		return value;
	}

	@Test
	void rollbackUndoesAnUpdateAndCommitKeepsIt() throws Exception
	{
		conn.begin();
		conn.executeUpdate("P1Messages:v_SetSetting('sz_ReadLimit', '5')");
		// Inside the transaction the same connection already sees the uncommitted value.
		assertEquals("5", setting("sz_ReadLimit"));
		conn.rollback();
		assertNull(setting("sz_ReadLimit"));

		conn.begin();
		conn.executeUpdate("P1Messages:v_SetSetting('sz_ReadLimit', '6')");
		conn.commit();
		assertEquals("6", setting("sz_ReadLimit"));
	}

	@Test
	void statementBeforeItsRunAndAfterItsConnection() throws Exception
	{
		// a prepared statement not yet run (or run without rows) has no result set to describe
		assertNull(conn.pbtMarkLocalMessageAsSent.getMetaData());
		// the session is the connection's: a statement closed after it has nothing left to close
		Connection c = DriverManager.getConnection("jdbc:jdal://:;ConnectOptions=\\nP1Server\\pipc\\aJdbc;DatabaseName=p1;NativeLib=P1PBVM", "administrator", "");
		Statement st = c.createStatement();
		c.close();
		// Passes as long as closing the statement after its connection throws nothing.
		st.close();
	}

	@Test
	void failedCommitAndClosedConnectionLeaveThePool() throws Exception
	{
		DBConnectionPool pool = DBConnectionPool.thePool;
		// A second pooled connection, so the abort below ends this one and not the shared
		// connection.
		P1DBConnection c = (P1DBConnection) pool.get();
		c.begin();
		// Gives c uncommitted changes, which the CONTAINS_UNCOMMITTED filter of the abort picks
		// out.
		c.executeUpdate("P1Messages:v_SetSetting('sz_WriteLimit', '7')");
		// the database ends the session before its commit
		shell("CALL ABORT_SESSION((SELECT SESSION_ID FROM INFORMATION_SCHEMA.SESSIONS WHERE CONTAINS_UNCOMMITTED))");
		assertThrows(SQLException.class, () -> c.commit());
		assertTrue(c.inError());

		c.close();
		// Releasing the closed, failed connection drops it instead of returning it, so poolSize
		// shrinks by one.
		int size = pool.poolSize;
		pool.release(c);
		assertEquals(size - 1, pool.poolSize);
	}

	@Test
	void longAndReaderObjectsAreBoundWholeAndAFailingStreamThrows() throws Exception
	{
		// The (varchar) casts make both parameters text, whatever Java type is bound.
		java.sql.PreparedStatement ps = conn.prepareStatement("P1Messages:v_SetSetting((varchar) ?, (varchar) ?)");
		ps.setString(1, "sz_Big");
		// 5000000000 is above Integer.MAX_VALUE (2147483647), so the stored text shows the long
		// was bound whole and not cut to an int.
		ps.setObject(2, 5000000000L);
		ps.execute();
		assertEquals("5000000000", setting("sz_Big"));
		ps.setString(1, "sz_Read");
		ps.setObject(2, new java.io.StringReader("from a reader"));
		ps.execute();
		assertEquals("from a reader", setting("sz_Read"));
		// the stream gives "part", then fails
		java.io.InputStream broken = new java.io.SequenceInputStream(new java.io.ByteArrayInputStream("part".getBytes()), new java.io.PipedInputStream());
		// The PipedInputStream is never connected, so reading past the four bytes throws
		// IOException before 10 bytes are read; setAsciiStream reports it as SQLException.
		assertThrows(SQLException.class, () -> ps.setAsciiStream(2, broken, 10));
		ps.close();
	}

	@Test
	void proxySettingOneEnablesTheProxy() throws Exception
	{
		// MERGE inserts the row or overwrites an existing sz_ProxyEnabled.
		shell("MERGE INTO SETTING VALUES ('sz_ProxyEnabled', '1')");
		// The settings are read again from the database, and the stored "1" turns proxyEnabled on.
		Settings.getInstance().refreshSettings();
		assertTrue(Settings.getInstance().proxyEnabled);
	}
}
