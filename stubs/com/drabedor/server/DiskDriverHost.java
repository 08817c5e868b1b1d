/*
 * Stands in for the SMB file server's part in running a disk driver: it loads the driver class by
 * name, creates its context with LocalPath, opens the tree and runs the one DiskInterface call named
 * on the command line, printing the result or the exception. The driver's own output (its traces)
 * goes to fileserver.log in the working directory, as the server sends it to its log.
 *
 *   DiskDriverHost <driver class> <LocalPath> list <path with wildcard>
 *                                             info <path>
 *                                             read <path> <local file>
 *                                             write <path> <local file>
 *                                             mkdir|rmdir|delete <path>
 *                                             rename <from> <to>
 *                                             volume | disk
 *
 * Paths are share paths: '\' separated, starting with '\'.
 */
package com.drabedor.server;

import com.brimevan.p1.transfer.DavMessageQueue;
import com.brimevan.p1.transfer.FTPMessageQueue;
import com.brimevan.p1.transfer.MessageQueue;
import com.brimevan.p1.transfer.P1TransactionLog;
import com.drabedor.server.core.DeviceContext;
import com.drabedor.server.filesys.DiskDeviceContext;
import com.drabedor.server.filesys.DiskInterface;
import com.drabedor.server.filesys.DiskSizeInterface;
import com.drabedor.server.filesys.DiskVolumeInterface;
import com.drabedor.server.filesys.FileInfo;
import com.drabedor.server.filesys.FileOpenParams;
import com.drabedor.server.filesys.NetworkFile;
import com.drabedor.server.filesys.SearchContext;
import com.drabedor.server.filesys.SrvDiskInfo;
import com.drabedor.server.filesys.TreeConnection;
import com.drabedor.util.NameValue;
import com.drabedor.util.NameValueList;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DiskDriverHost
{
	private static PrintStream out = System.out;
	private static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static void main(String[] args) throws Exception
	{
		if (args.length < 3)
		{
			out.println("usage: DiskDriverHost <driver class> <LocalPath> <command> [arguments]");
			System.exit(2);
		}
		PrintStream log = new PrintStream(new FileOutputStream("fileserver.log", true), true);
		System.setOut(log);
		System.setErr(log);

		// The transfer service shares the server's JVM and registers the URL schemes at its start
		// (Main.run); the driver's BLOB fetch looks its queue up there.
		MessageQueue.register("http", P1TransactionLog.class);
		MessageQueue.register("ftp", FTPMessageQueue.class);
		MessageQueue.register("dav", DavMessageQueue.class);

		int rc = 0;
		try
		{
			DiskInterface driver = (DiskInterface) Class.forName(args[0]).getDeclaredConstructor().newInstance();
			NameValueList config = new NameValueList();
			config.addItem(new NameValue("LocalPath", args[1]));
			DeviceContext ctx = driver.createContext(config);
			SrvSession sess = new SrvSession();
			TreeConnection tree = new TreeConnection(ctx);
			driver.treeOpened(sess, tree);
			try
			{
				run(driver, sess, tree, args);
			}
			finally
			{
				driver.treeClosed(sess, tree);
			}
		}
		catch (Exception e)
		{
			out.println("error: " + e);
			rc = 1;
		}
		System.exit(rc);
	}

	private static void run(DiskInterface driver, SrvSession sess, TreeConnection tree, String[] args) throws Exception
	{
		String cmd = args[2];
		String path = args.length > 3 ? args[3] : null;
		if (cmd.equals("list"))
		{
			SearchContext search = driver.startSearch(sess, tree, path, 0x17);
			FileInfo info = new FileInfo();
			while (search != null && search.nextFileInfo(info))
				print(info);
		}
		else if (cmd.equals("info"))
		{
			int exists = driver.fileExists(sess, tree, path);
			out.println(exists == 2 ? "folder" : exists == 1 ? "file" : "not found");
			if (exists > 0)
				print(driver.getFileInformation(sess, tree, path));
		}
		else if (cmd.equals("read"))
		{
			NetworkFile file = driver.openFile(sess, tree, new FileOpenParams(path, 0, true, false));
			RandomAccessFile local = new RandomAccessFile(args[4], "rw");
			local.setLength(0);
			byte[] buf = new byte[65536];
			long pos = 0;
			int len;
			try
			{
				while ((len = driver.readFile(sess, tree, file, buf, 0, buf.length, pos)) > 0)
				{
					local.write(buf, 0, len);
					pos += len;
				}
			}
			finally
			{
				local.close();
				driver.closeFile(sess, tree, file);
			}
			out.println("read " + pos + " bytes of " + path + " into " + args[4]);
		}
		else if (cmd.equals("write"))
		{
			RandomAccessFile local = new RandomAccessFile(args[4], "r");
			FileOpenParams params = new FileOpenParams(path, 0, false, false);
			boolean exists = driver.fileExists(sess, tree, path) == 1;
			long oldSize = exists ? driver.getFileInformation(sess, tree, path).getSize() : 0;
			NetworkFile file = exists ? driver.openFile(sess, tree, params) : driver.createFile(sess, tree, params);
			byte[] buf = new byte[65536];
			long pos = 0;
			int len;
			try
			{
				while ((len = local.read(buf)) > 0)
				{
					driver.writeFile(sess, tree, file, buf, 0, len, pos);
					pos += len;
				}
				if (pos < oldSize)
					driver.truncateFile(sess, tree, file, pos);
			}
			finally
			{
				local.close();
				driver.closeFile(sess, tree, file);
			}
			out.println((exists ? "wrote " : "created ") + path + ": " + pos + " bytes");
		}
		else if (cmd.equals("mkdir"))
		{
			driver.createDirectory(sess, tree, new FileOpenParams(path, 0x10, false, false));
			out.println("created folder " + path);
		}
		else if (cmd.equals("rmdir"))
		{
			driver.deleteDirectory(sess, tree, path);
			out.println("removed folder " + path);
		}
		else if (cmd.equals("delete"))
		{
			driver.deleteFile(sess, tree, path);
			out.println("deleted " + path);
		}
		else if (cmd.equals("rename"))
		{
			driver.renameFile(sess, tree, path, args[4]);
			out.println("renamed " + path + " to " + args[4]);
		}
		else if (cmd.equals("volume"))
		{
			if (driver instanceof DiskVolumeInterface)
				out.println("volume label: " + ((DiskVolumeInterface) driver).getVolumeInformation((DiskDeviceContext) tree.getContext()).getVolumeLabel());
			else
				out.println("no volume information from " + driver.getClass().getName());
		}
		else if (cmd.equals("disk"))
		{
			if (driver instanceof DiskSizeInterface)
			{
				SrvDiskInfo disk = new SrvDiskInfo();
				((DiskSizeInterface) driver).getDiskInformation((DiskDeviceContext) tree.getContext(), disk);
				long unit = disk.getBlockSize() * disk.getBlocksPerAllocationUnit();
				out.println("units of " + unit + " bytes: " + disk.getFreeUnits() + " free of " + disk.getTotalUnits()
					+ " (" + disk.getFreeUnits() * unit + " of " + disk.getTotalUnits() * unit + " bytes)");
			}
			else
				out.println("no disk size information from " + driver.getClass().getName());
		}
		else
			throw new IllegalArgumentException("unknown command " + cmd);
	}

	private static void print(FileInfo info)
	{
		if (info == null)
		{
			out.println("no information");
			return;
		}
		int attr = info.getFileAttributes();
		out.println(((attr & 0x10) != 0 ? "d" : "-") + ((attr & 0x01) != 0 ? "r" : "w") + " "
			+ String.format("%10d", info.getSize()) + "  " + df.format(new Date(info.getModifyDateTime())) + "  "
			+ info.getFileName());
	}
}
