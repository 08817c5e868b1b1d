/*
 * Runs SQL on a jDAL connection. Queries become a jDALResultSet that opens a server cursor and is
 * kept in result, while other statements go through executeUpdateCmd and leave their count in
 * updateCount. The previous result set is closed through closeResult before each new query.
 * Cancelling does nothing, and loadResult never finds a further result.
 */
package com.brimevan.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class jDALStatement extends PBStatement implements Statement
{
	////////////////////////////////////////////////////////////////////////
	// Statement implementation
	////////////////////////////////////////////////////////////////////////

	// Cancelling is not supported; nothing is done.
	public void cancel() throws SQLException
	{
	}

	// Reset the current stored result, do not complete lazy fetch if
	// needed. Since the current jDAL implementation does not keep an internal
	// stream for results then there is no need to do anything here.
	public void takeResult()
	{
		// Only the reference is cleared; the result set itself stays open and belongs to whoever
		// holds it.
		result = null;
	}

    // Internal helper to complete a lazy fetch.
	protected boolean loadResult() throws SQLException
	{
		// No further results ever follow, so the update count becomes -1 and false is returned.
		updateCount = -1;
		return false;
	}
	
	/**
	 * Execute the SQL statement given; do not follow braces as escaped SQL.
	 *
	 * @param sql - to execute
	 * @param args name/value pair to use for parameter substitution
	 * @return true if the statement produced a resultset, false otherwise
	 * @exception SQLException if a database access error occurs
	 * @see PBStatement#execute
	 */
	public boolean execute(String sql, jDALNamedValues args)
		throws SQLException
	{
		// The start of the trimmed SQL, upper-cased, decides the path: SELECT or DESCRI produce a
		// result set, and anything else, shorter SQL too, is run as an update.
		String upperSql = sql.trim().toUpperCase();

		if (upperSql.startsWith("SELECT") || upperSql.startsWith("DESCRI"))
		{
			// Get rid of any previous resultsets
			closeResult();
			
			result = new jDALResultSet(
							conn,
							maxRows,
							sql,
							args,
							type,
							concurrency);
			return true;
		}

		// On the update path the count from executeUpdateCmd is stored, and false reports that no
		// result set was produced.
		updateCount = conn.jdalCmd.executeUpdateCmd(
						 conn.autoCommit,
						 sql,
						 args);
		return false;
	}
	
	/**
	 * Execute the SQL statement given; do not follow braces as escaped SQL.
	 *
	 * @param sql - to execute
	 * @return true if the statement produced a resultset, false otherwise
	 * @exception SQLException if a database access error occurs
	 * @see PBStatement#execute
	 */
	public boolean execute(String sql)
		throws SQLException
	{
		return execute(sql, (jDALNamedValues)null);
	}
	
	/**
	 * This method runs a query in a PIPC session, using the query string
	 * provided.  The ResultSet is normally valid for the life of this
	 * Statement, however it will be closed when the next query or update
	 * operation is performed.
	 *
	 * @return a valid ResultSet
	 * @exception SQLException if a database access error occurs
	 * @see PBStatement#executeQuery
	 */
	public ResultSet executeQuery(String sql, jDALNamedValues args)
		throws SQLException
	{
		// get rid of any previous resultsets
		closeResult();

		// Unlike execute, this method does not inspect the SQL, so any statement is run as a query
		// and the new set replaces result.
		return (result = new jDALResultSet(
								conn,
								maxRows,
								sql,
								args,
								type,
								concurrency));
	}

	/**
	 * This method runs a query in a PIPC session, using the query string
	 * provided.  The ResultSet is normally valid for the life of this
	 * Statement, however it will be closed when the next query or update
	 * operation is performed.
	 *
	 * @return a valid ResultSet
	 * @exception SQLException if a database access error occurs
	 * @see PBStatement#executeQuery
	 */
	public ResultSet executeQuery(String sql)
		throws SQLException
	{
		return executeQuery(sql, null);
	}

	/**
	 * This method runs a query in a PIPC session that will not return data.
	 *
	 * @param sql - an SQL Data Manipulation Language (DML) statement,
	 *	such as INSERT, UPDATE or DELETE; or an SQL statement that returns
	 *	nothing, such as a DDL statement.
	 * @param args name/value pair to use for parameter substitution
	 * @return either the row count for INSERT, UPDATE or DELETE; or 0
	 *  for SQL statements that return nothing
	 * @exception SQLException if a database access error occurs
	 * @see PBStatement#executeUpdate
	 */
	public int executeUpdate(String sql, jDALNamedValues args)
		throws SQLException
	{
		// On a read-only connection nothing is sent to the server and 0 is returned, leaving
		// updateCount unchanged.
		if (conn.readOnly)
			return 0;

		updateCount = conn.jdalCmd.executeUpdateCmd(
						 conn.autoCommit,
						 sql,
						 args);
		return updateCount;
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
		return executeUpdate(sql, (jDALNamedValues)null);
	}

	public jDALStatement(jDALConnection connection,
						 int type,
						 int concurrency)
		throws SQLException
	{
		super(connection, type, concurrency);
	}

}
