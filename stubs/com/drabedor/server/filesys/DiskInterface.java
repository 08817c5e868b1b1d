/*
 * Stand-in for the SMB file server's disk driver interface: the calls the server makes on the
 * driver of a shared disk device. Paths are relative to the share and separated by '\'.
 */
package com.drabedor.server.filesys;

import com.drabedor.server.SrvSession;
import com.drabedor.server.core.DeviceContext;
import com.drabedor.server.core.DeviceContextException;
import com.drabedor.util.NameValueList;

import java.io.FileNotFoundException;
import java.io.IOException;

public interface DiskInterface
{
	public DeviceContext createContext(NameValueList args) throws DeviceContextException;

	public void treeOpened(SrvSession sess, TreeConnection tree);

	public void treeClosed(SrvSession sess, TreeConnection tree);

	public boolean isReadOnly(SrvSession sess, DeviceContext ctx) throws IOException;

	/**
	 * @return 2 for a directory, 1 for a file, 0 when nothing has the name
	 */
	public int fileExists(SrvSession sess, TreeConnection tree, String name);

	public FileInfo getFileInformation(SrvSession sess, TreeConnection tree, String name) throws IOException;

	public void setFileInformation(SrvSession sess, TreeConnection tree, String name, FileInfo info) throws IOException;

	public SearchContext startSearch(SrvSession sess, TreeConnection tree, String path, int attrib) throws FileNotFoundException;

	public NetworkFile openFile(SrvSession sess, TreeConnection tree, FileOpenParams params) throws IOException;

	public NetworkFile createFile(SrvSession sess, TreeConnection tree, FileOpenParams params) throws IOException;

	public void closeFile(SrvSession sess, TreeConnection tree, NetworkFile file) throws IOException;

	public int readFile(SrvSession sess, TreeConnection tree, NetworkFile file, byte[] buf, int bufPos, int siz, long filePos) throws IOException;

	public int writeFile(SrvSession sess, TreeConnection tree, NetworkFile file, byte[] buf, int bufoff, int siz, long fileoff) throws IOException;

	/**
	 * @param typ 0 from the start, 1 from the current position, 2 from the end
	 */
	public long seekFile(SrvSession sess, TreeConnection tree, NetworkFile file, long pos, int typ) throws IOException;

	public void flushFile(SrvSession sess, TreeConnection tree, NetworkFile file) throws IOException;

	public void truncateFile(SrvSession sess, TreeConnection tree, NetworkFile file, long siz) throws IOException;

	public void createDirectory(SrvSession sess, TreeConnection tree, FileOpenParams params) throws IOException;

	public void deleteDirectory(SrvSession sess, TreeConnection tree, String dir) throws IOException;

	public void deleteFile(SrvSession sess, TreeConnection tree, String name) throws IOException;

	public void renameFile(SrvSession sess, TreeConnection tree, String oldName, String newName) throws IOException;
}
