/*
 * Gives a caller a unit of work over pooled connections. begin takes a connection from
 * DBConnectionPool.thePool and turns off auto-commit, setOK marks the work as good, and complete
 * commits or rolls back and returns the connection. Between begin and complete, queries and
 * updates run on that held connection; outside a transaction each call borrows a connection just
 * for that call. isOK is reset on every begin, so a transaction rolls back unless setOK is called.
 */
package com.brimevan.p1;

import com.brimevan.jdbc.PBResultSet;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This class defines the database access methods for JDBC connection(s)
 * in a specific instance. 
 */
public class DBAccess
{
	// The current  connection
	protected DBConnection conn = null;
	// Database state, when true a COMMIT is called, ROLLBACK is called otherwise
	private boolean isOK = false;

	
	/**
	 * Begin a transaction, if already in a transaction then
	 * a SQLException is raised.  Starting a transaction 
	 * will fetch a connection also if not already allocated.
	 * @exception     SQLException if a database access error occurs.
	 */
	public void begin() throws SQLException 
	{
		if (conn == null)
		{
			// get() waits until the pool can hand out a connection.
			conn = DBConnectionPool.thePool.get();
			isOK = false;
			conn.begin();
		}
		else throw new SQLException("Transaction already running");
	}

	/**
	 * This method sets the transaction state to OK, it will
	 * cause a COMMIT at the complete() operation.  If the 
	 * state is NOT set to OK a call to complete() will perform
	 * a ROLLBACK operation.
	 */
	public void setOK()
	{
		isOK = true;
	}

	/**
	 * This method terminates the transaction by performing a COMMIT or a
	 * ROLLBACK. The state set using setOK() will determine the behavior.
	 * @exception     SQLException if a database access error occurs.
	 */
	public void complete() throws SQLException 
	{
		if (conn != null)
		{
			// The connection is released and the field cleared in finally, so it returns to the
			// pool even when commit or rollback throws, and begin can be called again.
			try
			{
				if (isOK)
					conn.commit();
				else conn.rollback();
			}
			finally
			{ 
				conn.release();
				conn = null;
			}
		}
	}

	/**
	 * This method is the same as complete().
	 * @exception     SQLException if a database access error occurs.
	 */
	public void release() throws SQLException
	{
		complete();
	}
	
	/**
	 * This method performs a SELECT SQL operation on the external datastore.
	 * @param sql the SQL statement to execute.
	 * @return ResultSet the rows returned by the query.
	 * @exception SQLException if a database access error occurs.
	 */
	public ResultSet executeQuery(String sql)
		throws java.sql.SQLException
	{
		DBConnection tempConnection = null;
		ResultSet res = null;
		
		// Outside a transaction a connection is borrowed and given back in finally; inside one the
		// held connection is used and kept.
		if (conn == null)
			tempConnection = DBConnectionPool.thePool.get();
		else tempConnection = conn;
		try
		{
			res = tempConnection.executeQuery(sql);
		}
		finally
		{
			if (conn == null)
				tempConnection.release();
		}
		
		return res;
	}
	/**
	 * This method performs a INSERT/UPDATE/DELETE SQL operation on
	 * the external datastore.
	 *
	 * @param sql the SQL statement to execute.
	 * @return        The number of affected rows.
	 * @exception     SQLException if a database access error occurs.
	 */
	public int executeUpdate(String sql) 
		throws java.sql.SQLException
	{
		DBConnection tempConnection = null;
		int dbUpdate = 0;
	
		// The same borrow-or-reuse rule as executeQuery applies, so an update inside a transaction
		// is committed or rolled back by complete.
		if (conn == null)
			tempConnection = DBConnectionPool.thePool.get();
		else tempConnection = conn;
		try
		{
			dbUpdate = tempConnection.executeUpdate(sql);
		}
		finally
		{
			if (conn == null)
				tempConnection.release();
		}
		
		return dbUpdate;
	}

	/**
	 * This method releases the given resultset and returns the number
	 * of rows that were returned.
	 * @param resultSet The PBResultSet (or subclass) to release.
	 * @exception     SQLException if a database access error occurs.
	 */
	public int getNumberOfRows(ResultSet resultSet) throws SQLException
	{
		int rows = 0;
		
		try
		{
			// For a jDALResultSet with pages still pending, getRowCount asks the server for the
			// total instead of fetching the rows. The set is closed in finally whether or not
			// counting succeeds.
			rows = ((PBResultSet)resultSet).getRowCount();
		}
		finally
		{
			resultSet.close();
		}

		return rows;
	}
}
