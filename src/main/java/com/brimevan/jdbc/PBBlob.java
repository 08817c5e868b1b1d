/*
 * Holds a whole BLOB value as an in-memory byte array and serves reads from it with 1-based
 * positions; every write, search and truncate operation throws SQLException.
 */
package com.brimevan.jdbc;

import java.io.ByteArrayInputStream;
import java.sql.Blob;
import java.sql.SQLException;

public class PBBlob implements Blob
{

/**
 * The caller's array is stored as given, not copied; with a null array, length and the read
 * methods fail with NullPointerException.
 */
byte[] blobData = null;

	public PBBlob (byte[] bData)
	{
		blobData = bData;
	}

	public long length() throws SQLException
	{
		return(blobData.length);
	}

	public byte[] getBytes(long position, int length) throws SQLException
	{
		byte[] tmpBuf = new byte[length];

		// Positions are 1-based: position 1 with length 4 copies indexes 0 to 3 and needs
		// blobData.length of at least 4. Position 0, or a range running past the end, throws.
		if (position > 0 && (position + length -1) <= blobData.length)
			System.arraycopy (blobData, (int)(position-1), tmpBuf, 0, length);
		else
			throw new SQLException ("Out of range");

		return(tmpBuf);
	}

	public java.io.InputStream getBinaryStream() throws SQLException
	{
		return(new ByteArrayInputStream(blobData));
	}

	public long position(byte[] pattern, long start) throws SQLException
	{
		throw new SQLException ("PBBlob.position(): Method not implemented");
	}

	public long position(Blob pattern, long start) throws SQLException
	{
		// Reads the whole pattern Blob and delegates to the byte-array overload, which throws, so
		// this method throws as well.
		return(position(pattern.getBytes(1L, (int)pattern.length()), start));
	}

	public int setBytes(long position, byte[] bytes) throws SQLException
	{
		throw new SQLException ("PBBlob.setBytes(): Method not implemented");
	}

	public int setBytes(long position, byte[] bytes, int offset, int len) throws SQLException
	{
		throw new SQLException ("PBBlob.setBytes(): Method not implemented");
	}

	public java.io.OutputStream setBinaryStream(long position) throws SQLException
	{
		throw new SQLException ("PBBlob.setBinaryStream(): Method not implemented");
	}

	public void truncate(long len) throws SQLException
	{
		throw new SQLException ("PBBlob.truncate(): Method not implemented");
	}

	public void free() throws SQLException
	{
		throw new SQLException("PBBlob.free(): Method not implemented", "", 1);
	}

	public java.io.InputStream getBinaryStream(long position, long length) throws SQLException
	{
		throw new SQLException("PBBlob.getBinaryStream(): Method not implemented", "", 1);
	}

}
