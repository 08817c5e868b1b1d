/*
 * Stand-in for the SMB file server's file information record. Times are milliseconds since
 * 1970; setFileInformation applies only the modify time and attributes that were set.
 */
package com.drabedor.server.filesys;

public class FileInfo
{
	private String fileName;
	private String path;
	private String shortName;
	private long size;
	private long allocationSize;
	private int attributes;
	private int fileId = -1;
	private long accessDateTime;
	private long creationDateTime;
	private long modifyDateTime;
	private boolean hasAttributes;
	private boolean hasModifyDateTime;

	public FileInfo()
	{
	}

	public FileInfo(String name, long size, int attr)
	{
		setFileName(name);
		setFileSize(size);
		setFileAttributes(attr);
	}

	public void resetInfo()
	{
		fileName = path = shortName = null;
		size = allocationSize = accessDateTime = creationDateTime = modifyDateTime = 0;
		attributes = 0;
		fileId = -1;
		hasAttributes = hasModifyDateTime = false;
	}

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String name)
	{
		fileName = name;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getShortName()
	{
		return shortName;
	}

	public void setShortName(String name)
	{
		shortName = name;
	}

	public long getSize()
	{
		return size;
	}

	public void setFileSize(long size)
	{
		this.size = size;
	}

	public long getAllocationSize()
	{
		return allocationSize;
	}

	public void setAllocationSize(long size)
	{
		allocationSize = size;
	}

	public int getFileAttributes()
	{
		return attributes;
	}

	public void setFileAttributes(int attr)
	{
		attributes = attr;
		hasAttributes = true;
	}

	public boolean hasFileAttributes()
	{
		return hasAttributes;
	}

	public int getFileId()
	{
		return fileId;
	}

	public void setFileId(int id)
	{
		fileId = id;
	}

	public long getAccessDateTime()
	{
		return accessDateTime;
	}

	public void setAccessDateTime(long time)
	{
		accessDateTime = time;
	}

	public long getCreationDateTime()
	{
		return creationDateTime;
	}

	public void setCreationDateTime(long time)
	{
		creationDateTime = time;
	}

	public long getModifyDateTime()
	{
		return modifyDateTime;
	}

	public void setModifyDateTime(long time)
	{
		modifyDateTime = time;
		hasModifyDateTime = true;
	}

	public boolean hasModifyDateTime()
	{
		return hasModifyDateTime;
	}
}
