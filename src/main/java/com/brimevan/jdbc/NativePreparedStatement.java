/*
 * Binds parameter values to a statement that the server session compiles once, then runs it,
 * reusing the result loading inherited from NativeStatement. The constructor compiles the SQL and
 * keeps the server handle in code. Every setter then forwards its value to the session with that
 * handle and the 1-based parameter index, so binding has a target only after compile has returned
 * a handle. execute stops any pending reply and closes the previous result before run sends the
 * execute command; loadResult then turns the first reply item into a result set or an update
 * count.
 */
package com.brimevan.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

public class NativePreparedStatement extends NativeStatement implements PreparedStatement
{
	public NativePreparedStatement() throws SQLException
	{
	}

	/**
	 * Compilation happens here, so a compile failure surfaces from construction; a non-null
	 * ColList makes compile append a RETURNING clause for those columns.
	 */
	public NativePreparedStatement ( jDALConnection c, String sql, int rsType, int rsConcurency, boolean GetRetSeq, String[] ColList ) throws SQLException
	{
		super(c, rsType, rsConcurency, GetRetSeq, ColList);

		compile(sql);
	}

	public void clearParameters() throws SQLException
	{
        // Holding the connection lock keeps the handle parameter and the command that follows it
        // from interleaving with other threads' calls on the same connection.
        synchronized (conn)
        {
            try
            {

		// Parameter slot 1 carries the compiled handle, so the clear command applies to this
		// statement's bindings only.
		api.sendParameter (1, code, null);
		api.execCommand (null, 13); // Clear Parameters
                }
            catch (Exception e)
            {
                jDALCmd.handleException(e);
            }
        }
	}

	public boolean execute() throws SQLException
	{
	    // close last result
		cancel();
	    // cancel runs first so that a previous execution whose reply items are still pending is
	    // stopped through stopExec, and its current item freed, before run reads the new reply.
	    closeResult();

		// execute
		run();

		// get the first result
		return(loadResult());
	}

	public ResultSet executeQuery() throws SQLException
	{
	    // The boolean from execute is discarded; the caller receives whatever result set
	    // loadResult stored.
	    execute();
		return(getResultSet());
	}

	public int executeUpdate() throws SQLException
	{
		// The read-only check comes before anything is sent to the server, so nothing executes on
		// a read-only connection.
		if (conn.readOnly) throw new SQLException ("Statement is readonly", "", 0);

		execute();

		int rc = getUpdateCount();

		// loadResult sets updateCount to -1 when the reply has no items left; that case is
		// reported as 0 rows, e.g. a statement with no count item returns 0, not -1.
		if (rc == -1) rc = 0;

		return(rc);
	}

	public void setAsciiStream(int parameterIndex, java.io.InputStream x, int length) throws SQLException
	{
		// Stream values go through setLongObject with the caller's declared length; the ASCII,
		// binary and character variants differ only in the type code they pass.
		api.setLongObject (x, jDALSession.A_LONGCHAR, length, code, parameterIndex);
	}

	public void setBigDecimal(int parameterIndex, java.math.BigDecimal x) throws SQLException
	{
		// Forwards to the four-argument setObject with type code Types.OTHER and scale -1, the same pair
		// that the other wrapper setters and setObject(int,Object) use.
		setObject (parameterIndex, x, Types.OTHER, -1);
	}

	public void setBinaryStream(int parameterIndex, java.io.InputStream x, int length) throws SQLException
	{
		api.setLongObject (x, jDALSession.A_LONGBIN, length, code, parameterIndex);
	}

	public void setBoolean (int parameterIndex, boolean x) throws SQLException
	{
		setObject(parameterIndex, new Boolean(x), Types.OTHER, -1);
	}

	public void setByte (int parameterIndex, byte x) throws SQLException {
	    setObject (parameterIndex, new Byte(x), Types.OTHER, -1);
	}

	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
	    setObject (parameterIndex, x, Types.OTHER, -1);
	}

	public void setDate(int parameterIndex, Date x) throws SQLException {
	    // A null Calendar is passed; the Calendar overload below makes the same call with the
	    // caller's calendar.
	    api.setDate (x, null, code, parameterIndex, 0);
	}

	public void setDouble(int parameterIndex, double x) throws SQLException {
	    setObject (parameterIndex, new Double(x), Types.OTHER, -1);
	}

	public void setFloat(int parameterIndex, float x) throws SQLException {
	    setObject (parameterIndex, new Float(x), Types.OTHER, -1);
	}

	public void setInt(int parameterIndex, int x) throws SQLException {
	    // Unlike setLong or setDouble, an int goes straight to api.setInt instead of through
	    // setObject.
	    api.setInt (x, jDALSession.A_INTEGER, code, parameterIndex, 0);
	}

	public void setLong(int parameterIndex, long x) throws SQLException {
	    setObject (parameterIndex, new Long(x), Types.OTHER, -1);
	}

	public void setNull(int parameterIndex, int sqlType) throws SQLException
	{
	    // The JDBC type is mapped with sqlToBrimeVanType before it is sent, so callers pass
	    // java.sql.Types values.
	    api.setNull (code, parameterIndex, sqlToBrimeVanType(sqlType));
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException
	{
		// A null value becomes setNull with the mapped target type, so api.setObject only ever
		// receives non-null values, e.g. setObject(2, null, Types.INTEGER) sends a null of the
		// mapped INTEGER type.
		if (x == null)
			api.setNull (code, parameterIndex, sqlToBrimeVanType(targetSqlType));
		else
			api.setObject(x, scale, code, parameterIndex, sqlToBrimeVanType(targetSqlType));
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException
	{
		// Scale 0 is used here, whereas the one- and four-argument routes through setObject use
		// -1.
		setObject(parameterIndex, x, targetSqlType, 0);
	}

	public void setObject(int parameterIndex, Object x) throws SQLException
	{
		setObject(parameterIndex, x, Types.OTHER, -1);
	}

	public void setShort(int parameterIndex, short x) throws SQLException
	{
		api.setShort (x, code, parameterIndex, 0);
	}

	public void setString(int parameterIndex, String x) throws SQLException
	{
		api.setString (x, code, parameterIndex, 0);
	}

	public void setTime(int parameterIndex, Time x) throws SQLException
	{
		api.setTime (x, null, code, parameterIndex, 0);
	}

	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException
	{
		api.setTimestamp (x, null, code, parameterIndex, 0);
	}

	public void setUnicodeStream(int parameterIndex, java.io.InputStream x, int length) throws SQLException
	{
		// Always throws, with vendor code 1003, without reading the stream.
		throw new SQLException ("NativePreparedStatement.setUnicodeStream(): Method depricated", "", 1003);
	}

//********************************************************************************************************************

	public void addBatch() throws SQLException
	{
		throw new SQLException ("NativePreparedStatement.setBinaryStream(): Method not implemented", "", 1);
	}

	public void setCharacterStream(int parameterIndex, java.io.Reader reader, int length) throws SQLException
	{
		api.setLongObject (reader, jDALSession.A_LONGUNI, length, code, parameterIndex);
	}

	public void setRef(int i, Ref x) throws SQLException
	{
		throw new SQLException ("NativePreparedStatement.setBinaryStream(): Method not implemented", "", 1);
	}

	public void setBlob(int parameterIndex, Blob x) throws SQLException
	{
		// Blob and Clob values are passed with length 0 and the same type codes as the binary and
		// character stream setters.
		api.setLongObject (x, jDALSession.A_LONGBIN, 0, code, parameterIndex);
	}

	public void setClob(int parameterIndex, Clob x) throws SQLException
	{
		api.setLongObject (x, jDALSession.A_LONGUNI, 0, code, parameterIndex);
	}

	public void setArray(int i, Array x) throws SQLException
	{
		throw new SQLException ("NativePreparedStatement.setBinaryStream(): Method not implemented", "", 1);
	}

	public ResultSetMetaData getMetaData() throws SQLException
	{
	    // Known only once an execution has left its result set in result; null before that.
	    ResultSetMetaData RSMD =  result == null ? null : result.getMetaData();
	    return(RSMD);
	}

	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException
	{
		api.setDate (x, cal, code, parameterIndex, 0);
	}

	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException
	{
		api.setTime (x, cal, code, parameterIndex, 0);
	}

	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException
	{
		api.setTimestamp (x, cal, code, parameterIndex, 0);
	}

	public void setNull(int paramIndex, int sqlType, String typeName) throws SQLException
	{
		// typeName is ignored, so only the JDBC type reaches setNull.
		setNull (paramIndex, sqlType);
	}

	public void setURL(int parameterIndex, URL x) throws SQLException
	{
		throw new SQLException ("NativePreparedStatement.setURL(): Method not implemented", "", 1);

	}

	public ParameterMetaData getParameterMetaData() throws SQLException
	{
		throw new SQLException ("NativePreparedStatement.getParameterMetaData(): Method not implemented", "", 1);

	}

	// JDBC 4.0 methods, not supported
	public void setRowId(int parameterIndex, RowId x) throws SQLException { throw new SQLException("NativePreparedStatement.setRowId(): Method not implemented", "", 1); }
	public void setNString(int parameterIndex, String value) throws SQLException { throw new SQLException("NativePreparedStatement.setNString(): Method not implemented", "", 1); }
	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException { throw new SQLException("NativePreparedStatement.setNCharacterStream(): Method not implemented", "", 1); }
	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException { throw new SQLException("NativePreparedStatement.setNCharacterStream(): Method not implemented", "", 1); }
	public void setNClob(int parameterIndex, NClob value) throws SQLException { throw new SQLException("NativePreparedStatement.setNClob(): Method not implemented", "", 1); }
	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException { throw new SQLException("NativePreparedStatement.setNClob(): Method not implemented", "", 1); }
	public void setNClob(int parameterIndex, Reader reader) throws SQLException { throw new SQLException("NativePreparedStatement.setNClob(): Method not implemented", "", 1); }
	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException { throw new SQLException("NativePreparedStatement.setClob(): Method not implemented", "", 1); }
	public void setClob(int parameterIndex, Reader reader) throws SQLException { throw new SQLException("NativePreparedStatement.setClob(): Method not implemented", "", 1); }
	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException { throw new SQLException("NativePreparedStatement.setBlob(): Method not implemented", "", 1); }
	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException { throw new SQLException("NativePreparedStatement.setBlob(): Method not implemented", "", 1); }
	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException { throw new SQLException("NativePreparedStatement.setAsciiStream(): Method not implemented", "", 1); }
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException { throw new SQLException("NativePreparedStatement.setAsciiStream(): Method not implemented", "", 1); }
	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException { throw new SQLException("NativePreparedStatement.setBinaryStream(): Method not implemented", "", 1); }
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException { throw new SQLException("NativePreparedStatement.setBinaryStream(): Method not implemented", "", 1); }
	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException { throw new SQLException("NativePreparedStatement.setCharacterStream(): Method not implemented", "", 1); }
	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException { throw new SQLException("NativePreparedStatement.setCharacterStream(): Method not implemented", "", 1); }
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException { throw new SQLException("NativePreparedStatement.setSQLXML(): Method not implemented", "", 1); }

}
