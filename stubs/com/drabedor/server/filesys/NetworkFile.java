/*
 * Stand-in for the SMB file server's open file or directory, as the server and its drivers see
 * it. Attribute 0x10 marks a directory; granted access 0 is read-only, 2 read/write.
 */
package com.drabedor.server.filesys;

public class NetworkFile
{
	private String name;
	private String fullName;
	private int fileId = -1;
	private int attributes;
	private int grantedAccess;
	private boolean deleteOnClose;
	private boolean closed = true;
	private long fileSize;
	private long modifyDate;

	public NetworkFile(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public String getFullName()
	{
		return fullName;
	}

	public void setFullName(String fullName)
	{
		this.fullName = fullName;
	}

	public int getFileId()
	{
		return fileId;
	}

	public void setFileId(int id)
	{
		fileId = id;
	}

	public void setAttributes(int attr)
	{
		attributes = attr;
	}

	public boolean isDirectory()
	{
		return (attributes & 0x10) != 0;
	}

	public void setGrantedAccess(int access)
	{
		grantedAccess = access;
	}

	public boolean isReadOnly()
	{
		return grantedAccess == 0;
	}

	public boolean hasDeleteOnClose()
	{
		return deleteOnClose;
	}

	public void setDeleteOnClose(boolean del)
	{
		deleteOnClose = del;
	}

	public void setClosed(boolean closed)
	{
		this.closed = closed;
	}

	public void setFileSize(long size)
	{
		fileSize = size;
	}

	public void setModifyDate(long date)
	{
		modifyDate = date;
	}
}
