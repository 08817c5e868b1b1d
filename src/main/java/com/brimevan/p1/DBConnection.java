/*
 * Wraps one JDBC connection belonging to a DBConnectionPool, opened through DriverManager when the
 * object is constructed. The query and update helpers each create a scroll-insensitive read-only
 * statement, run the SQL and close the statement, and any SQLException marks the connection as in
 * error so the pool closes it on release. begin, commit and rollback switch auto-commit off and
 * back on around a transaction. The pool maintains next and lastUsage for its free list and idle
 * checks.
 */
package com.brimevan.p1;

import com.brimevan.jdbc.PBStatement;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class defines a JDBC connection.
 */
public class DBConnection
{
	// The name of this connection
	private String name = null;
	// Optional connection pool this connection belongs to
	private DBConnectionPool pool = null;
	// Set when an error occurred on this connection
	private boolean errorOccurred = false;
	// The next free connection in the free list 
	public  DBConnection next = null;
	
	// The last time this connection was used 
	public long lastUsage = 0;
	
	// The JDBC connection
	protected Connection conn = null;

	/**
	 * Allocate a new database connection, use the default connection
	 * parameters.
	 *
	 * @name String value made of the prefix and the id number.
	 * @pool owner pool.
	 */
	public DBConnection(DBConnectionPool pool, String name)
		throws SQLException
	{
		this.pool = pool;
		this.name = name;
		// The connection is opened immediately, so a failure to connect propagates out of the
		// constructor.
		open();
	}

	/**
	 * Determine if this connection object is connected to a remote process.
	 *
	 * @return <B>true</B> when connected to a remote process,
	 *         <B>false</B> when not connected.
	 */
	public boolean isOpen()
	{
		return conn != null;
	}

	/**
	 * Returns the name of this connection.
	 *
	 * @return String value for this connection.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Open a connection to a back-end database process on the local/current machine.
	 */
	protected void open()
		throws SQLException
	{
		// The connection name is built into the connect options, so each pooled connection opens
		// under its own name.
		conn = DriverManager.getConnection(
				"jdbc:jdal://:;ConnectOptions=\\nP1Server\\pipc\\a" + name + ";DatabaseName=p1;NativeLib=P1PBVM",
				"administrator",
				"<DB_PASSWORD>");
	}

	/**
	 * Close the connection to the database.
	 */
	public void close()
		throws SQLException
	{
		if (conn != null)
		{
			// conn is cleared even when close throws, so isOpen reports false afterwards.
			try { conn.close(); } finally { conn = null; }
		}
	}

	/**
	 * Determine if an error occurred on this connection.
	 */
	public boolean inError()
	{
		return errorOccurred;
	}

	/**
	 * Notify this connection that an error occurred.
	 */
	public void errorOccurred()
	{
		this.errorOccurred = true;
	}
	/**
	 * This method runs a query in a PIPC session, using the query string
	 * provided.  The ResultSet is taken from the statement, so it stays
	 * valid after the statement has been closed.
	 *
	 * @return a valid ResultSet
	 * @exception SQLException if a database access error occurs
	 * @see PBStatement#executeQuery
	 */
	public ResultSet executeQuery(String sql)
		throws SQLException
	{
		ResultSet result = null;
		Statement stmt = null;

		try
		{
			// Statements are created and closed per call; nothing is cached between calls.
			stmt = conn.createStatement(
						ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_READ_ONLY);
			// takeResult must run before the finally block closes stmt, so that closing the
			// statement leaves the returned set usable.
			result = stmt.executeQuery(sql);
			// Take the result from the statement
			((PBStatement)stmt).takeResult();
		}
		catch (SQLException e)
		{
			if (result != null)
				result.close();
			// Any failure flags the connection, so the pool closes it on release instead of
			// reusing it.
			errorOccurred = true;
			throw e;
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}

		return result;
	}

	/**
	 * This method runs a query in a PIPC session that will not return data.
	 *
	 * @param sql - an SQL Data Manipulation Language (DML) statement,
	 *	such as INSERT, UPDATE or DELETE; or an SQL statement that returns
	 *	nothing, such as a DDL statement.
	 * @return either the row count for INSERT, UPDATE or DELETE; or 0
	 *  for SQL statements that return nothing
	 * @exception SQLException if a database access error occurs
	 * @see PBStatement#executeUpdate
	 */
	public int executeUpdate(String sql)
		throws SQLException
	{
		Statement stmt = null;

		try
		{
			stmt = conn.createStatement(
						ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_READ_ONLY);
			// The count is returned from inside try, and finally still closes the statement.
			return stmt.executeUpdate(sql);
		}
		catch (SQLException e)
		{
			errorOccurred = true;
			throw e;
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}
	}

	/**
	 * Prepare a statement on this connection, for callers outside its subclasses.
	 * @exception SQLException if a database access error occurs
	 */
	public PreparedStatement prepareStatement(String sql)
		throws SQLException
	{
		return conn.prepareStatement(sql);
	}

	/**
	 * Set transaction flag on this connection.
	 * @exception     SQLException if a database access error occurs.
	 */
	public void begin() throws SQLException 
	{
		conn.setAutoCommit(false);
	}

	/**
	 * Perform a commit operation on a connection.
	 * @exception     SQLException if a database access error occurs.
	 */
	public void commit() throws SQLException 
	{
		try
		{
			conn.commit();
			// Auto-commit is restored after the commit, leaving the connection in its default mode
			// for the next pool user.
			conn.setAutoCommit(true);
		}
		catch (SQLException e)
		{
			// A failed commit flags the connection, so the pool closes it on release instead of
			// handing it out with auto-commit still off.
			errorOccurred = true;
			throw e;
		}
	}
	
	/**
	 * Perform a rollback operation on a connection.
	 * @exception     SQLException if a database access error occurs.
	 */
	public void rollback() throws SQLException 
	{
		try
		{
			conn.rollback();
			// As in commit, auto-commit is switched back on after the rollback.
			conn.setAutoCommit(true);
		}
		catch (SQLException e)
		{
			// As in commit, a failure flags the connection.
			errorOccurred = true;
			throw e;
		}
	}

	/**
	 * Release this connection back to the pool of free connections.
	 * @exception     SQLException if a database access error occurs.
	 */
	public void release() throws SQLException
	{
		// The pool decides whether to keep this connection on the free list or close it.
		pool.release(this);
	}

	
}
