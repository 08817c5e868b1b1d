/*
 * The prepared statement of the jDAL command path (a connection whose session does not use the
 * Native* classes). Nothing is compiled on the server: each setter stores its value as the user
 * value "jdal_param<n>" of the statement's own jDALNamedValues, and execute, executeQuery and
 * executeUpdate hand the SQL text and those values to jDALStatement, so the values go out ahead of
 * the jdal_* items of the command. How a '?' of the SQL finds its value is the server's business.
 * Values stay set between executions until clearParameters or close.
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
import java.util.Calendar;

public class jDALPreparedStatement extends jDALStatement implements PreparedStatement
{
	private String sql;
	private jDALNamedValues params = new jDALNamedValues();

	public jDALPreparedStatement(jDALConnection connection, String sql, int type, int concurrency)
		throws SQLException
	{
		super(connection, type, concurrency);
		this.sql = sql;
	}

	// Stores the item as the value of parameter parameterIndex (1-based); the scale goes with the
	// name and is read by the session as the length of a stream value.
	private void setParameter(int parameterIndex, int scale, jDALFieldItem item)
	{
		params.setUserValue("jdal_param" + parameterIndex, scale, item);
	}

	// A value stored with the given type in place of the one jDALFieldItem would choose.
	private void setParameter(int parameterIndex, int scale, Object x, int objtype)
	{
		jDALFieldItem item = jDALFieldItem.newjDALFieldItem();
		item.object = x;
		item.objtype = x == null ? 0 : objtype;
		setParameter(parameterIndex, scale, item);
	}

	public boolean execute() throws SQLException
	{
		return execute(sql, params);
	}

	public ResultSet executeQuery() throws SQLException
	{
		return executeQuery(sql, params);
	}

	public int executeUpdate() throws SQLException
	{
		return executeUpdate(sql, params);
	}

	public void clearParameters() throws SQLException
	{
		params.resetUserValues();
	}

	public void close() throws SQLException
	{
		params.free();
		super.close();
	}

	public ResultSetMetaData getMetaData() throws SQLException
	{
		// Known only once a query has left its result set here.
		return result == null ? null : result.getMetaData();
	}

	public void setObject(int parameterIndex, Object x) throws SQLException
	{
		// initFromObject throws for a type it cannot send, so nothing is stored then.
		setParameter(parameterIndex, -1, jDALFieldItem.newjDALFieldItem(x));
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException { setObject(parameterIndex, x); }
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException { setObject(parameterIndex, x); }
	public void setNull(int parameterIndex, int sqlType) throws SQLException { setObject(parameterIndex, null); }
	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException { setObject(parameterIndex, null); }
	public void setBoolean(int parameterIndex, boolean x) throws SQLException { setObject(parameterIndex, Boolean.valueOf(x)); }
	public void setByte(int parameterIndex, byte x) throws SQLException { setObject(parameterIndex, Byte.valueOf(x)); }
	public void setShort(int parameterIndex, short x) throws SQLException { setObject(parameterIndex, Short.valueOf(x)); }
	public void setInt(int parameterIndex, int x) throws SQLException { setObject(parameterIndex, Integer.valueOf(x)); }
	// A Long item goes out whole as A_BIGINT.
	public void setLong(int parameterIndex, long x) throws SQLException { setParameter(parameterIndex, -1, Long.valueOf(x), jDALSession.A_BIGINT); }
	public void setFloat(int parameterIndex, float x) throws SQLException { setObject(parameterIndex, Float.valueOf(x)); }
	public void setDouble(int parameterIndex, double x) throws SQLException { setObject(parameterIndex, Double.valueOf(x)); }
	public void setBigDecimal(int parameterIndex, java.math.BigDecimal x) throws SQLException { setObject(parameterIndex, x); }
	public void setString(int parameterIndex, String x) throws SQLException { setObject(parameterIndex, x); }
	public void setNString(int parameterIndex, String x) throws SQLException { setObject(parameterIndex, x); }
	public void setBytes(int parameterIndex, byte[] x) throws SQLException { setObject(parameterIndex, x); }
	public void setDate(int parameterIndex, Date x) throws SQLException { setObject(parameterIndex, x); }
	public void setTime(int parameterIndex, Time x) throws SQLException { setObject(parameterIndex, x); }
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException { setObject(parameterIndex, x); }

	// Streams, readers and LOBs are read to their end when the statement is sent; an ASCII stream
	// goes as A_LONGCHAR, other streams as A_LONGBIN, readers and CLOBs as Unicode.
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException { setParameter(parameterIndex, length, x, jDALSession.A_LONGCHAR); }
	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException { setParameter(parameterIndex, (int)length, x, jDALSession.A_LONGCHAR); }
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException { setParameter(parameterIndex, 0, x, jDALSession.A_LONGCHAR); }
	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException { setParameter(parameterIndex, length, x, jDALSession.A_LONGBIN); }
	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException { setParameter(parameterIndex, (int)length, x, jDALSession.A_LONGBIN); }
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException { setParameter(parameterIndex, 0, x, jDALSession.A_LONGBIN); }
	public void setBlob(int parameterIndex, Blob x) throws SQLException { setParameter(parameterIndex, 0, x, jDALSession.A_LONGBIN); }
	public void setBlob(int parameterIndex, InputStream x, long length) throws SQLException { setBinaryStream(parameterIndex, x, length); }
	public void setBlob(int parameterIndex, InputStream x) throws SQLException { setBinaryStream(parameterIndex, x); }
	public void setCharacterStream(int parameterIndex, Reader x, int length) throws SQLException { setParameter(parameterIndex, length, x, jDALSession.A_LONGUNI); }
	public void setCharacterStream(int parameterIndex, Reader x, long length) throws SQLException { setParameter(parameterIndex, (int)length, x, jDALSession.A_LONGUNI); }
	public void setCharacterStream(int parameterIndex, Reader x) throws SQLException { setParameter(parameterIndex, 0, x, jDALSession.A_LONGUNI); }
	public void setNCharacterStream(int parameterIndex, Reader x, long length) throws SQLException { setCharacterStream(parameterIndex, x, length); }
	public void setNCharacterStream(int parameterIndex, Reader x) throws SQLException { setCharacterStream(parameterIndex, x); }
	public void setClob(int parameterIndex, Clob x) throws SQLException { setParameter(parameterIndex, 0, x, jDALSession.A_LONGUNI); }
	public void setClob(int parameterIndex, Reader x, long length) throws SQLException { setCharacterStream(parameterIndex, x, length); }
	public void setClob(int parameterIndex, Reader x) throws SQLException { setCharacterStream(parameterIndex, x); }
	public void setNClob(int parameterIndex, NClob x) throws SQLException { setClob(parameterIndex, x); }
	public void setNClob(int parameterIndex, Reader x, long length) throws SQLException { setCharacterStream(parameterIndex, x, length); }
	public void setNClob(int parameterIndex, Reader x) throws SQLException { setCharacterStream(parameterIndex, x); }

	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException { throw new SQLException("jDALPreparedStatement.setUnicodeStream(): Method depricated", "", 1003); }

	////////////////////////////////////////////////////////////////////////
	// Not implemented
	////////////////////////////////////////////////////////////////////////

	public void addBatch() throws SQLException { throw new SQLException("jDALPreparedStatement.addBatch(): Method not implemented", "", 1); }
	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException { throw new SQLException("jDALPreparedStatement.setDate(): Method not implemented", "", 1); }
	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException { throw new SQLException("jDALPreparedStatement.setTime(): Method not implemented", "", 1); }
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException { throw new SQLException("jDALPreparedStatement.setTimestamp(): Method not implemented", "", 1); }
	public void setRef(int parameterIndex, Ref x) throws SQLException { throw new SQLException("jDALPreparedStatement.setRef(): Method not implemented", "", 1); }
	public void setArray(int parameterIndex, Array x) throws SQLException { throw new SQLException("jDALPreparedStatement.setArray(): Method not implemented", "", 1); }
	public void setURL(int parameterIndex, URL x) throws SQLException { throw new SQLException("jDALPreparedStatement.setURL(): Method not implemented", "", 1); }
	public void setRowId(int parameterIndex, RowId x) throws SQLException { throw new SQLException("jDALPreparedStatement.setRowId(): Method not implemented", "", 1); }
	public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException { throw new SQLException("jDALPreparedStatement.setSQLXML(): Method not implemented", "", 1); }
	public ParameterMetaData getParameterMetaData() throws SQLException { throw new SQLException("jDALPreparedStatement.getParameterMetaData(): Method not implemented", "", 1); }
}
