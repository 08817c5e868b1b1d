/*
 * Stand-in for the SMB file server's plain local-folder disk driver, which P1LoggingDiskDriver
 * uses when the P1 parts are absent: the share is the folder given by the LocalPath item, share
 * paths ('\'-separated) name the files below it.
 */
package com.drabedor.smb.server.disk;

import com.drabedor.server.SrvSession;
import com.drabedor.server.core.DeviceContext;
import com.drabedor.server.core.DeviceContextException;
import com.drabedor.server.filesys.DiskDeviceContext;
import com.drabedor.server.filesys.DiskInterface;
import com.drabedor.server.filesys.FileExistsException;
import com.drabedor.server.filesys.FileInfo;
import com.drabedor.server.filesys.FileOpenParams;
import com.drabedor.server.filesys.NetworkFile;
import com.drabedor.server.filesys.SearchContext;
import com.drabedor.server.filesys.TreeConnection;
import com.drabedor.util.NameValue;
import com.drabedor.util.NameValueList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class JavaFileDiskDriver implements DiskInterface
{
	/**
	 * An open local file or folder.
	 */
	static class JavaNetworkFile extends NetworkFile
	{
		File file;
		RandomAccessFile io;

		JavaNetworkFile(String name, File file, boolean readOnly) throws IOException
		{
			super(name);
			this.file = file;
			setFullName(name);
			setAttributes(attributes(file));
			setGrantedAccess(readOnly ? 0 : 2);
			if (!file.isDirectory())
				io = new RandomAccessFile(file, readOnly ? "r" : "rw");
			setClosed(false);
			setFileSize(file.length());
			setModifyDate(file.lastModified());
		}
	}

	/**
	 * The entries of one folder whose names match a pattern of '*' and '?'.
	 */
	static class JavaSearchContext extends SearchContext
	{
		ArrayList files = new ArrayList();
		int index = -1;

		public int getResumeId()
		{
			return index;
		}

		public boolean hasMoreFiles()
		{
			return index < files.size() - 1;
		}

		public boolean nextFileInfo(FileInfo info)
		{
			if (!hasMoreFiles())
				return false;
			index++;
			fillInfo((File) files.get(index), info);
			return true;
		}

		public String nextFileName()
		{
			if (!hasMoreFiles())
				return null;
			index++;
			return ((File) files.get(index)).getName();
		}

		public boolean restartAt(int resumeId)
		{
			if (resumeId < -1 || resumeId >= files.size())
				return false;
			index = resumeId;
			return true;
		}

		public boolean restartAt(FileInfo info)
		{
			for (int i = 0; i < files.size(); i++)
			{
				if (((File) files.get(i)).getName().equals(info.getFileName()))
				{
					index = i;
					return true;
				}
			}
			return false;
		}
	}

	public DeviceContext createContext(NameValueList args) throws DeviceContextException
	{
		NameValue path = args.findItem("LocalPath");
		if (path == null || !new File(path.getValue()).isDirectory())
			throw new DeviceContextException("LocalPath must name a folder");
		return new DiskDeviceContext(path.getValue());
	}

	public void treeOpened(SrvSession sess, TreeConnection tree)
	{
	}

	public void treeClosed(SrvSession sess, TreeConnection tree)
	{
	}

	public boolean isReadOnly(SrvSession sess, DeviceContext ctx) throws IOException
	{
		return !new File(ctx.getDeviceName()).canWrite();
	}

	/**
	 * The local file that a share path names.
	 */
	private static File localFile(TreeConnection tree, String name)
	{
		return new File(tree.getContext().getDeviceName(), name.replace('\\', File.separatorChar));
	}

	private static int attributes(File file)
	{
		return (file.isDirectory() ? 0x10 : 0) + (file.canWrite() ? 0 : 0x01);
	}

	static void fillInfo(File file, FileInfo info)
	{
		info.resetInfo();
		info.setFileName(file.getName());
		info.setFileSize(file.isDirectory() ? 0 : file.length());
		info.setAllocationSize(info.getSize());
		info.setFileAttributes(attributes(file));
		info.setModifyDateTime(file.lastModified());
		info.setFileId(file.getAbsolutePath().hashCode());
	}

	public int fileExists(SrvSession sess, TreeConnection tree, String name)
	{
		File file = localFile(tree, name);
		return file.isDirectory() ? 2 : file.exists() ? 1 : 0;
	}

	public FileInfo getFileInformation(SrvSession sess, TreeConnection tree, String name) throws IOException
	{
		File file = localFile(tree, name);
		if (!file.exists())
			return null;
		FileInfo info = new FileInfo();
		fillInfo(file, info);
		return info;
	}

	public void setFileInformation(SrvSession sess, TreeConnection tree, String name, FileInfo info) throws IOException
	{
		File file = localFile(tree, name);
		if (!file.exists())
			throw new FileNotFoundException(name);
		if (info.hasModifyDateTime())
			file.setLastModified(info.getModifyDateTime());
		if (info.hasFileAttributes())
			file.setWritable((info.getFileAttributes() & 0x01) == 0);
	}

	public SearchContext startSearch(SrvSession sess, TreeConnection tree, String path, int attrib) throws FileNotFoundException
	{
		int pos = path.lastIndexOf('\\');
		File dir = localFile(tree, path.substring(0, pos + 1));
		String[] names = dir.list();
		if (names == null)
			throw new FileNotFoundException(path);

		// The pattern as a regular expression: '*' any run of characters, '?' one character
		StringBuffer regex = new StringBuffer();
		String pattern = path.substring(pos + 1);
		for (int i = 0; i < pattern.length(); i++)
		{
			char c = pattern.charAt(i);
			if (c == '*')
				regex.append(".*");
			else if (c == '?')
				regex.append('.');
			else
				regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
		}

		JavaSearchContext search = new JavaSearchContext();
		java.util.Arrays.sort(names);
		for (int i = 0; i < names.length; i++)
		{
			if (names[i].matches(regex.toString()))
				search.files.add(new File(dir, names[i]));
		}
		return search;
	}

	public NetworkFile openFile(SrvSession sess, TreeConnection tree, FileOpenParams params) throws IOException
	{
		File file = localFile(tree, params.getPath());
		if (!file.exists())
			throw new FileNotFoundException(params.getPath());
		JavaNetworkFile netFile = new JavaNetworkFile(params.getPath(), file, params.isReadOnlyAccess());
		netFile.setDeleteOnClose(params.isDeleteOnClose());
		return netFile;
	}

	public NetworkFile createFile(SrvSession sess, TreeConnection tree, FileOpenParams params) throws IOException
	{
		File file = localFile(tree, params.getPath());
		if (!file.createNewFile())
			throw new FileExistsException(params.getPath());
		return openFile(sess, tree, params);
	}

	public void closeFile(SrvSession sess, TreeConnection tree, NetworkFile file) throws IOException
	{
		JavaNetworkFile netFile = (JavaNetworkFile) file;
		if (netFile.io != null)
			netFile.io.close();
		netFile.io = null;
		netFile.setClosed(true);
		if (netFile.hasDeleteOnClose())
			netFile.file.delete();
	}

	public int readFile(SrvSession sess, TreeConnection tree, NetworkFile file, byte[] buf, int bufPos, int siz, long filePos) throws IOException
	{
		RandomAccessFile io = ((JavaNetworkFile) file).io;
		if (io == null)
			throw new IOException("Not a file: " + file.getName());
		io.seek(filePos);
		int count = io.read(buf, bufPos, siz);
		// End of file reads as no data
		return count < 0 ? 0 : count;
	}

	public int writeFile(SrvSession sess, TreeConnection tree, NetworkFile file, byte[] buf, int bufoff, int siz, long fileoff) throws IOException
	{
		RandomAccessFile io = ((JavaNetworkFile) file).io;
		if (io == null || file.isReadOnly())
			throw new IOException("Not writable: " + file.getName());
		io.seek(fileoff);
		io.write(buf, bufoff, siz);
		file.setFileSize(io.length());
		return siz;
	}

	public long seekFile(SrvSession sess, TreeConnection tree, NetworkFile file, long pos, int typ) throws IOException
	{
		RandomAccessFile io = ((JavaNetworkFile) file).io;
		if (typ == 1)
			pos += io.getFilePointer();
		else if (typ == 2)
			pos += io.length();
		io.seek(pos);
		return pos;
	}

	public void flushFile(SrvSession sess, TreeConnection tree, NetworkFile file) throws IOException
	{
		RandomAccessFile io = ((JavaNetworkFile) file).io;
		if (io != null)
			io.getFD().sync();
	}

	public void truncateFile(SrvSession sess, TreeConnection tree, NetworkFile file, long siz) throws IOException
	{
		RandomAccessFile io = ((JavaNetworkFile) file).io;
		if (io == null || file.isReadOnly())
			throw new IOException("Not writable: " + file.getName());
		io.setLength(siz);
		file.setFileSize(siz);
	}

	public void createDirectory(SrvSession sess, TreeConnection tree, FileOpenParams params) throws IOException
	{
		if (!localFile(tree, params.getPath()).mkdir())
			throw new IOException("Cannot create folder: " + params.getPath());
	}

	public void deleteDirectory(SrvSession sess, TreeConnection tree, String dir) throws IOException
	{
		File file = localFile(tree, dir);
		if (!file.isDirectory() || !file.delete())
			throw new IOException("Cannot delete folder: " + dir);
	}

	public void deleteFile(SrvSession sess, TreeConnection tree, String name) throws IOException
	{
		File file = localFile(tree, name);
		if (!file.isFile())
			throw new FileNotFoundException(name);
		if (!file.delete())
			throw new IOException("Cannot delete file: " + name);
	}

	public void renameFile(SrvSession sess, TreeConnection tree, String oldName, String newName) throws IOException
	{
		File from = localFile(tree, oldName);
		File to = localFile(tree, newName);
		if (!from.exists())
			throw new FileNotFoundException(oldName);
		if (to.exists())
			throw new FileExistsException(newName);
		if (!from.renameTo(to))
			throw new IOException("Cannot rename " + oldName + " to " + newName);
	}
}
