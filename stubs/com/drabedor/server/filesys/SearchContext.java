/*
 * Stand-in for the SMB file server's folder search in progress, which a driver's startSearch
 * hands back and the server steps through.
 */
package com.drabedor.server.filesys;

public abstract class SearchContext
{
	protected SearchContext()
	{
	}

	public abstract int getResumeId();

	public abstract boolean hasMoreFiles();

	public abstract boolean nextFileInfo(FileInfo info);

	public abstract String nextFileName();

	public abstract boolean restartAt(int resumeId);

	public abstract boolean restartAt(FileInfo info);
}
