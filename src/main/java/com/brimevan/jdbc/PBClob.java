/*
 * Holds a whole CLOB value as an in-memory String and serves reads from it with 1-based positions;
 * every modify, search and truncate operation throws SQLException.
 */
package com.brimevan.jdbc;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.sql.Clob;
import java.sql.SQLException;

public class PBClob implements Clob
{
String clobData = null;

	public PBClob (String cData)
	{
		clobData = cData;
	}

	public long length() throws SQLException
	{
		// Length counts the String's UTF-16 chars.
		return(clobData.length());
	}

	public String getSubString(long position, int length) throws SQLException
	{
		// Converts the 1-based position to String indexes: position 3 with length 2 returns the
		// chars at indexes 2 and 3. An out-of-range request surfaces from substring as
		// StringIndexOutOfBoundsException instead of SQLException.
		return(clobData.substring((int)position-1, (int)position+length-1));
	}

	public java.io.Reader getCharacterStream() throws SQLException
	{
		return(new StringReader(clobData));
	}

	public java.io.InputStream getAsciiStream() throws SQLException
	{
		// getBytes uses the platform default charset, so the stream holds the text in that
		// encoding.
		return(new ByteArrayInputStream(clobData.getBytes()));
	}

	public long position(String pattern, long start) throws SQLException
	{
		throw new SQLException ("PBClob.position(): Method not implemented");
	}

	public long position(Clob pattern, long start) throws SQLException
	{
		// Reads the whole pattern Clob and delegates to the String overload, which throws, so this
		// method throws as well.
		return(position(pattern.getSubString(1L, (int)pattern.length()), start));
	}

	public int setString(long position, String str) throws SQLException
	{
		throw new SQLException ("PBClob.setString(): Method not implemented");
	}

	public int setString(long position, String str, int offset, int len) throws SQLException
	{
		throw new SQLException ("PBClob.setString(): Method not implemented");
	}

	public java.io.OutputStream setAsciiStream(long position) throws SQLException
	{
		throw new SQLException ("PBClob.setAsciiStream(): Method not implemented");
	}

	public java.io.Writer setCharacterStream(long position) throws SQLException
	{
		throw new SQLException ("PBClob.setCharacterStream(): Method not implemented");
	}

	public void truncate(long len) throws SQLException
	{
		throw new SQLException ("PBClob.truncate(): Method not implemented");
	}


	

	public void free() throws SQLException
	{
		throw new SQLException("PBClob.free(): Method not implemented", "", 1);
	}

	public java.io.Reader getCharacterStream(long position, long length) throws SQLException
	{
		throw new SQLException("PBClob.getCharacterStream(): Method not implemented", "", 1);
	}

}
