/*
 * Stand-in for the SMB file server's parameters of a file open or create request.
 */
package com.drabedor.server.filesys;

public class FileOpenParams
{
	private String path;
	private int attributes;
	private boolean readOnlyAccess;
	private boolean deleteOnClose;

	public FileOpenParams(String path, int attributes, boolean readOnlyAccess, boolean deleteOnClose)
	{
		this.path = path;
		this.attributes = attributes;
		this.readOnlyAccess = readOnlyAccess;
		this.deleteOnClose = deleteOnClose;
	}

	public String getPath()
	{
		return path;
	}

	public int getAttributes()
	{
		return attributes;
	}

	public boolean isReadOnlyAccess()
	{
		return readOnlyAccess;
	}

	public boolean isDeleteOnClose()
	{
		return deleteOnClose;
	}
}
