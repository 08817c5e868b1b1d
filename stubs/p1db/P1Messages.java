/*
 * Stand-in for the P1 database server (P1Server): module P1Messages, the procedures the transfer
 * service calls (P1DBConnection's prepared statements and P1API's literal ones), with their
 * arguments in the order the callers pass them. Each works on the tables of p1.sql and, where the
 * database handles files, on the files: BLOBs under <p1.data>/blobs, prepared uploads under
 * <p1.data>/out. Compression is gzip; nothing is encrypted.
 */
package p1db;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.sql.Types;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class P1Messages
{
	/** Split size for auto-committed files when setting SplitSize is absent (25 MiB). */
	private static final int SPLIT_SIZE = 25 * 1024 * 1024;

	private static final String MESSAGE = "SELECT M.ID AS \"n_LocalMessageId\", M.VERSION_ID AS \"n_LocalVersionId\", "
			+ "M.GLOBALID AS \"sz_GlobalMessageId\", M.HEADER AS \"sz_HeaderBlob\", M.DATAPATH AS \"sz_DataBlobPath\", "
			+ "M.SPLITS AS \"n_SplitCount\", M.COMPRESS AS \"b_ShouldCompress\", M.FILESIZE AS \"n_FileSize\", "
			+ "M.DBBLOB AS \"sz_dbBlobPath\" FROM OUTMSG M WHERE M.ID = (SELECT MIN(ID) FROM OUTMSG WHERE SPACE_ID = ? AND ";

	// ---- helpers

	/** A result of one row with one column. */
	private static Result one(String name, int type, Object value)
	{
		Result r = new Result(new String[] { name }, new int[] { type });
		r.rows.add(new Object[] { value });
		return r;
	}

	/** Adds a row of NULLs to an empty result. */
	private static Result orNullRow(Result r)
	{
		if (r.rows.isEmpty())
			r.rows.add(new Object[r.names.length]);
		return r;
	}

	private static String setting(Call c, String name) throws SQLException
	{
		Result r = c.query("SELECT VAL FROM SETTING WHERE NAME = ?", name);
		return r.rows.isEmpty() ? null : (String) r.rows.get(0)[0];
	}

	/** The COMPRESSED flag of a version of the space; an error when there is none. */
	private static boolean versionCompressed(Call c, int versionId, int spaceId) throws SQLException
	{
		Result r = c.query("SELECT V.COMPRESSED FROM VERSION V JOIN FILE F ON F.ID = V.FILE_ID WHERE V.ID = ? AND F.SPACE_ID = ?", versionId, spaceId);
		if (r.rows.isEmpty())
			throw new SQLException(c.name + ": no version " + versionId + " in space " + spaceId);
		return (Boolean) r.rows.get(0)[0];
	}

	private static void copy(InputStream in, OutputStream out, long count) throws IOException
	{
		byte[] buf = new byte[65536];
		int n;
		while (count > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, count))) > 0)
		{
			out.write(buf, 0, n);
			count -= n;
		}
	}

	/** Decompresses a gzip file. */
	private static void gunzip(File from, File to) throws IOException
	{
		try (InputStream in = new GZIPInputStream(new FileInputStream(from)); OutputStream out = new FileOutputStream(to))
		{
			copy(in, out, Long.MAX_VALUE);
		}
	}

	private static void move(File from, File to) throws SQLException
	{
		try
		{
			Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException e)
		{
			throw new SQLException("Cannot move " + from + " to " + to + ": " + e);
		}
	}

	/** The ID of a file of the space, created when missing. */
	private static int fileId(Call c, int spaceId, String path) throws SQLException
	{
		Result r = c.query("SELECT ID FROM FILE WHERE SPACE_ID = ? AND PATH = ?", spaceId, path);
		if (!r.rows.isEmpty())
			return (Integer) r.rows.get(0)[0];
		return c.insert("INSERT INTO FILE (SPACE_ID, PATH) VALUES (?, ?)", spaceId, path);
	}

	/** The ID (or null) and the number (or 0) of the newest version of a file. */
	private static Object[] lastVersion(Call c, int fileId) throws SQLException
	{
		Result r = c.query("SELECT ID, NUMBER FROM VERSION WHERE FILE_ID = ? ORDER BY NUMBER DESC LIMIT 1", fileId);
		return r.rows.isEmpty() ? new Object[] { null, 0 } : r.rows.get(0);
	}

	// ---- settings

	public Result c_GetSetting(Call c) throws SQLException
	{
		return c.query("SELECT VAL AS \"sz_Value\" FROM SETTING WHERE NAME = ?", c.s(1));
	}

	public void v_SetSetting(Call c) throws SQLException
	{
		c.update("MERGE INTO SETTING (NAME, VAL) KEY (NAME) VALUES (?, ?)", c.s(1), c.s(2));
	}

	/** True while setting AutoProcessesQuitRequested is TRUE. */
	public Result c_autoProcessesQuitRequested(Call c) throws SQLException
	{
		return one("b_AutoProcessesQuitRequested", Types.BOOLEAN, "TRUE".equalsIgnoreCase(setting(c, "AutoProcessesQuitRequested")));
	}

	// ---- session

	public void v_setDebugLog(Call c) throws SQLException
	{
		c.session.setDebugLog(c.s(1));
	}

	public void v_startProfiling(Call c)
	{
		c.session.profileStart = System.nanoTime();
		c.session.profileCalls = 0;
	}

	/** Writes the time and the number of calls since v_startProfiling to the debug log (or stdout). */
	public void v_stopProfiling(Call c) throws SQLException
	{
		String line = c.s(1) + ": " + (System.nanoTime() - c.session.profileStart) / 1000000 + " ms, " + c.session.profileCalls + " calls";
		if (!c.session.log(line))
			System.out.println("P1 profile " + line);
	}

	public void v_displayInfoMessage(Call c) throws SQLException
	{
		c.update("INSERT INTO NOTICE (MSGKEY, SPACE_ID, SHOWCANCEL, SECONDS) VALUES (?, ?, ?, ?)", c.s(1), c.i(2), c.b(3), c.i(4));
		System.out.println("P1 notice: " + c.s(1) + " (space " + c.i(2) + ", " + c.i(4) + ")");
	}

	// ---- spaces

	public Result c_getCommunityData(Call c) throws SQLException
	{
		return c.query("SELECT ID AS \"ID\", TITLE AS \"Title\", URL AS \"ConnectionStr\", MESSAGEKEY AS \"vb_CommunityMessageKey\", "
				+ "READNOW AS \"SingleMessageTransfer\", CACHE AS \"LocalFileServerCache\", RECOVERYNUMBER AS \"n_RecoveryNumber\", "
				+ "RECOVERYPOSITION AS \"sz_recoveryPosition\", RECOVERYREQUIRED AS \"b_RecoveryRequired\", "
				+ "GLOBALPOSITION AS \"sz_GlobalPosition\", READINTERVAL AS \"Interval\", DELETED AS \"n_Deleted\", "
				+ "STATUS AS \"n_Status\", ONLINE AS \"n_Online\", CAST((SELECT COUNT(*) FROM VERSION V JOIN FILE F ON F.ID = V.FILE_ID "
				+ "WHERE F.SPACE_ID = S.ID AND V.GLOBALID IS NOT NULL AND V.BLOBPATH IS NULL AND NOT V.DELETED AND NOT V.SERVERDELETED) AS INT) AS \"n_BlobsToDownload\", "
				+ "NEWSYNC AS \"n_SynchronizationStatus\" FROM SPACE S ORDER BY ID");
	}

	public Result c_getGlobalPosition(Call c) throws SQLException
	{
		return c.query("SELECT GLOBALPOSITION AS \"sz_GlobalMessageId\" FROM SPACE WHERE ID = ?", c.i(1));
	}

	public Result c_getSingleMesgTransferStatus(Call c) throws SQLException
	{
		return c.query("SELECT READNOW AS \"n_TransferStatus\" FROM SPACE WHERE ID = ?", c.i(1));
	}

	public void v_resetSingleMessageTransfer(Call c) throws SQLException
	{
		c.update("UPDATE SPACE SET READNOW = ? WHERE ID = ?", c.i(2), c.i(1));
	}

	public void v_setLastGlobalMessageId(Call c) throws SQLException
	{
		c.update("UPDATE SPACE SET LASTGLOBALID = ? WHERE ID = ?", c.s(2), c.i(1));
	}

	public void v_setCommunicationTimeStamp(Call c) throws SQLException
	{
		c.update("UPDATE SPACE SET LASTCONTACT = CURRENT_TIMESTAMP, LASTCONTACTOK = ? WHERE ID = ?", c.b(2), c.i(1));
	}

	public void v_setReadInterval(Call c) throws SQLException
	{
		c.update("UPDATE SPACE SET READINTERVAL = ? WHERE ID = ?", c.i(2), c.i(1));
	}

	public void v_setOnline(Call c) throws SQLException
	{
		c.update("UPDATE SPACE SET ONLINE = ? WHERE ID = ?", c.i(2), c.i(1));
	}

	public void v_setServerStorageInfo(Call c) throws SQLException
	{
		c.update("UPDATE SPACE SET VOLUMEMAX = ?, VOLUMEUSED = ?, TRAFFICMAX = ?, TRAFFICUSED = ? WHERE ID = ?", c.s(2), c.s(3), c.s(4), c.s(5), c.i(1));
	}

	public void v_setSpaceStatus(Call c) throws SQLException
	{
		c.update("UPDATE SPACE SET STATUS = ? WHERE ID = ?", c.i(2), c.i(1));
	}

	/** Moves the deletion state from (2nd argument) to (3rd) when the space is in that state. */
	public void v_setSpaceDeleted(Call c) throws SQLException
	{
		c.update("UPDATE SPACE SET DELETED = ? WHERE ID = ? AND DELETED = ?", c.i(3), c.i(1), c.i(2));
	}

	public void v_setRestoreState(Call c) throws SQLException
	{
		c.update("UPDATE SPACE SET RESTORESTATE = ?, RESTOREURL = ? WHERE ID = ?", c.i(2), c.s(3), c.i(1));
	}

	// ---- recovery and restore

	/**
	 * (space, recovery number, recovery position, position): stores them, sets "recovery
	 * required" and marks every sent message as to be restored until the server shows it.
	 */
	public void v_setRestoreRequired(Call c) throws SQLException
	{
		c.update("UPDATE SPACE SET RECOVERYNUMBER = ?, RECOVERYPOSITION = ?, RECOVERYREQUIRED = TRUE, GLOBALPOSITION = ? WHERE ID = ?",
				c.i(2), c.s(3), c.s(4), c.i(1));
		c.update("UPDATE OUTMSG SET RESTORE = TRUE WHERE SPACE_ID = ? AND SENT", c.i(1));
	}

	/** (space, global id, next position): the server still has that message. */
	public void v_markAsRecovered(Call c) throws SQLException
	{
		c.update("UPDATE OUTMSG SET RESTORE = FALSE WHERE SPACE_ID = ? AND GLOBALID = ?", c.i(1), c.s(2));
		c.update("UPDATE SPACE SET GLOBALPOSITION = ? WHERE ID = ?", c.s(3), c.i(1));
	}

	public Result c_isRestoreRequired(Call c) throws SQLException
	{
		return c.query("SELECT EXISTS (SELECT 1 FROM OUTMSG WHERE SPACE_ID = ? AND RESTORE) AS \"b_Required\"", c.i(1));
	}

	public Result c_getNextRestoreMessage(Call c) throws SQLException
	{
		return orNullRow(c.query(MESSAGE + "RESTORE)", c.i(1)));
	}

	// ---- outgoing messages

	/** (space, fresh global id): the oldest unsent message, which keeps the global id it gets first. */
	public Result c_getNextMessage(Call c) throws SQLException
	{
		c.update("UPDATE OUTMSG SET GLOBALID = ? WHERE ID = (SELECT MIN(ID) FROM OUTMSG WHERE SPACE_ID = ? AND NOT SENT) AND GLOBALID IS NULL",
				c.s(2), c.i(1));
		return orNullRow(c.query(MESSAGE + "NOT SENT AND GLOBALID IS NOT NULL)", c.i(1)));
	}

	public Result c_getNextLocalMessageId(Call c) throws SQLException
	{
		return c.query("SELECT MIN(ID) AS \"n_LocalMessageId\" FROM OUTMSG WHERE SPACE_ID = ? AND NOT SENT", c.i(1));
	}

	public Result c_getLocalMessageHeaderBLOB(Call c) throws SQLException
	{
		return c.query("SELECT HEADER AS \"vb_LocalMessageHeaderBLOB\" FROM OUTMSG WHERE ID = ?", c.i(1));
	}

	public Result c_getLocalMessageDataBLOBPath(Call c) throws SQLException
	{
		return c.query("SELECT DATAPATH AS \"sz_LocalMessageDataBLOBPath\" FROM OUTMSG WHERE ID = ?", c.i(1));
	}

	public Result c_isMessageFromThisUser(Call c) throws SQLException
	{
		return c.query("SELECT EXISTS (SELECT 1 FROM OUTMSG WHERE SPACE_ID = ? AND GLOBALID = ?) AS \"b_isMessageFromThisUser\"", c.i(1), c.s(2));
	}

	/**
	 * ($false, local message id, global id, split count): the message is sent; its version gets the
	 * global id, its prepared upload file and parts are deleted.
	 */
	public void v_markLocalMessageAsSent(Call c) throws SQLException
	{
		Result m = c.query("SELECT DATAPATH, SPLITS, VERSION_ID FROM OUTMSG WHERE ID = ?", c.i(2));
		if (m.rows.isEmpty())
			throw new SQLException(c.name + ": no local message " + c.i(2));
		c.update("UPDATE OUTMSG SET SENT = TRUE, RESTORE = FALSE, GLOBALID = ? WHERE ID = ?", c.s(3), c.i(2));
		c.update("UPDATE VERSION SET GLOBALID = ? WHERE ID = ?", c.s(3), m.rows.get(0)[2]);
		String data = (String) m.rows.get(0)[0];
		if (data != null)
		{
			new File(data).delete();
			for (int i = 1; i <= (Integer) m.rows.get(0)[1]; i++)
				new File(data + "." + i).delete();
		}
	}

	public void v_setStatusOfAllMessagesToNew(Call c) throws SQLException
	{
		c.update("UPDATE OUTMSG SET SENT = FALSE WHERE SPACE_ID = ? AND SENT", c.i(1));
	}

	/** (space, path, compress): gzips the file in place when asked; no encryption. */
	public void v_CompressAndCrypt(Call c) throws SQLException
	{
		File f = new File(c.s(2));
		if (!f.isFile())
			throw new SQLException(c.name + ": no file " + f);
		if (!c.b(3))
			return;
		File z = new File(f.getPath() + ".gz");
		try (InputStream in = new FileInputStream(f); OutputStream out = new GZIPOutputStream(new FileOutputStream(z)))
		{
			copy(in, out, Long.MAX_VALUE);
		}
		catch (IOException e)
		{
			z.delete();
			throw new SQLException(c.name + ": " + e);
		}
		move(z, f);
	}

	/**
	 * (space, prepared upload path, split 1..n, compress): cuts part i of the file into
	 * <path>.<i> (gzipped when asked); NULL when the message has no such part.
	 */
	public Result c_getNextBlobSplit(Call c) throws SQLException
	{
		String path = c.s(2);
		int i = c.i(3);
		Result m = c.query("SELECT SPLITS FROM OUTMSG WHERE SPACE_ID = ? AND DATAPATH = ?", c.i(1), path);
		int splits = m.rows.isEmpty() ? 0 : (Integer) m.rows.get(0)[0];
		if (i < 1 || i > splits)
			return one("sz_splitBlobPath", Types.VARCHAR, null);
		File part = new File(path + "." + i);
		try (RandomAccessFile in = new RandomAccessFile(path, "r"); OutputStream file = new FileOutputStream(part);
				OutputStream out = c.b(4) ? new GZIPOutputStream(file) : file)
		{
			long size = (in.length() + splits - 1) / splits;
			in.seek(Math.min(in.length(), size * (i - 1)));
			byte[] buf = new byte[65536];
			int n;
			while (size > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, size))) > 0)
			{
				out.write(buf, 0, n);
				size -= n;
			}
		}
		catch (IOException e)
		{
			part.delete();
			throw new SQLException(c.name + ": " + e);
		}
		return one("sz_splitBlobPath", Types.VARCHAR, part.getPath());
	}

	// ---- server messages

	/**
	 * (space, header file, global id, next position, has data): stores the message with the
	 * header file's content and makes the next position the space's global position.
	 */
	public void v_processServerMessage(Call c) throws SQLException
	{
		byte[] header;
		try
		{
			header = Files.readAllBytes(new File(c.s(2)).toPath());
		}
		catch (IOException e)
		{
			throw new SQLException(c.name + ": cannot read the header file " + c.s(2) + ": " + e);
		}
		c.update("INSERT INTO INMSG (SPACE_ID, GLOBALID, HEADER, HASDATA) SELECT ?, ?, ?, ? "
				+ "WHERE NOT EXISTS (SELECT 1 FROM INMSG WHERE SPACE_ID = ? AND GLOBALID = ?)", c.i(1), c.s(3), header, c.b(5), c.i(1), c.s(3));
		c.update("UPDATE SPACE SET GLOBALPOSITION = ? WHERE ID = ?", c.s(4), c.i(1));
	}

	/**
	 * Takes over the stored server messages: one with data whose header names a path (lines
	 * "Path:", "Version:", "Size:", "Splits:", "Compressed:") becomes a version of that file whose
	 * BLOB waits for its download; the space's own messages and the others are only marked.
	 */
	public void v_performPBMessageTransfer(Call c) throws SQLException
	{
		for (Object[] m : c.query("SELECT ID, SPACE_ID, GLOBALID, HEADER, HASDATA FROM INMSG WHERE NOT TAKEN ORDER BY ID").rows)
		{
			int space = (Integer) m[1];
			boolean own = !c.query("SELECT 1 FROM OUTMSG WHERE SPACE_ID = ? AND GLOBALID = ?", space, m[2]).rows.isEmpty();
			java.util.Properties h = new java.util.Properties();
			if (m[3] != null)
			{
				for (String line : new String((byte[]) m[3], StandardCharsets.UTF_8).split("\n"))
					if (line.indexOf(':') > 0)
						h.setProperty(line.substring(0, line.indexOf(':')).trim(), line.substring(line.indexOf(':') + 1).trim());
			}
			if (!own && (Boolean) m[4] && h.getProperty("Path") != null)
			{
				try
				{
					int file = fileId(c, space, h.getProperty("Path"));
					Object[] last = lastVersion(c, file);
					int splits = Integer.parseInt(h.getProperty("Splits", "-1"));
					c.insert("INSERT INTO VERSION (FILE_ID, NUMBER, PARENT_ID, GLOBALID, SIZE, SPLITS, COMPRESSED) VALUES (?, ?, ?, ?, ?, ?, ?)",
							file, Integer.parseInt(h.getProperty("Version", "" + ((Integer) last[1] + 1))), last[0], m[2],
							Integer.parseInt(h.getProperty("Size", "0")), splits < 1 ? null : splits, Boolean.parseBoolean(h.getProperty("Compressed")));
				}
				catch (NumberFormatException e)
				{
					System.out.println("P1 database: server message " + m[2] + " has a bad header: " + e.getMessage());
				}
			}
			c.update("UPDATE INMSG SET TAKEN = TRUE WHERE ID = ?", m[0]);
		}
	}

	// ---- versions and their BLOBs

	/** Versions of the space whose BLOB is missing, and deleted versions, while still on the server. */
	public Result c_getNextVersionsNeedingBLOBs(Call c) throws SQLException
	{
		return c.query("SELECT V.DELETED AS \"b_VersionIsMarkedAsDeleted\", V.ID AS \"n_LocalVersionId\", V.GLOBALID AS \"sz_GlobalId\", "
				+ "? || V.ID || '.download' AS \"sz_BLOBTempPath\", V.SIZE AS \"n_OriginalImageSize\", V.SPLITS AS \"n_BlobIsSplitted\", "
				+ "V.COMPRESSED AS \"b_ImageOnServerIsCompressed\" FROM VERSION V JOIN FILE F ON F.ID = V.FILE_ID "
				+ "WHERE F.SPACE_ID = ? AND V.GLOBALID IS NOT NULL AND NOT V.SERVERDELETED AND (V.BLOBPATH IS NULL OR V.DELETED) "
				+ "ORDER BY V.ID", new File(c.folder("blobs"), "v").getPath(), c.i(1));
	}

	/**
	 * (version, downloaded file, space, split count or -1): the file becomes the version's BLOB,
	 * decompressed when the server copy of an unsplit BLOB is compressed (split parts are
	 * decompressed by c_updateSplitBLOB).
	 */
	public void v_updateVersionBLOB(Call c) throws SQLException
	{
		boolean compressed = versionCompressed(c, c.i(1), c.i(3));
		File f = new File(c.s(2));
		if (!f.isFile())
			throw new SQLException(c.name + ": no downloaded BLOB " + f);
		File blob = new File(c.folder("blobs"), "v" + c.i(1));
		if (compressed && c.i(4) == -1)
		{
			try
			{
				gunzip(f, blob);
			}
			catch (IOException e)
			{
				throw new SQLException(c.name + ": cannot decompress " + f + ": " + e);
			}
			f.delete();
		}
		else
			move(f, blob);
		c.update("UPDATE VERSION SET BLOBPATH = ? WHERE ID = ?", blob.getPath(), c.i(1));
	}

	/**
	 * (space, part <tmp>.<i>, tmp, compressed, version, last): turns the part into <tmp>.<i>.new
	 * (decompressed when compressed). 1 done, 0 fetch the part again, -1 fetch all parts again.
	 */
	public Result c_updateSplitBLOB(Call c) throws SQLException
	{
		versionCompressed(c, c.i(5), c.i(1));
		String tmp = c.s(3);
		File part = new File(c.s(2));
		if (!part.isFile())
			return one("n_success", Types.INTEGER, 0);
		File done = new File(part.getPath() + ".new");
		if (c.b(4))
		{
			try
			{
				gunzip(part, done);
			}
			catch (IOException e)
			{
				done.delete();
				return one("n_success", Types.INTEGER, 0);
			}
			part.delete();
		}
		else
			move(part, done);
		if (c.b(6))
		{
			int i = Integer.parseInt(part.getPath().substring(tmp.length() + 1));
			for (int j = 1; j < i; j++)
				if (!new File(tmp + "." + j + ".new").isFile())
					return one("n_success", Types.INTEGER, -1);
		}
		return one("n_success", Types.INTEGER, 1);
	}

	/** (version, space): the version's BLOB is gone from the server. */
	public void v_setVersionOnServerDeleted(Call c) throws SQLException
	{
		c.update("UPDATE VERSION SET SERVERDELETED = TRUE WHERE ID = ? AND FILE_ID IN (SELECT ID FROM FILE WHERE SPACE_ID = ?)", c.i(1), c.i(2));
	}

	// ---- auto-commit

	/** Commits one working copy of a file without a committed version. */
	public Result c_performNewFileAutoCommit(Call c) throws SQLException
	{
		return autoCommit(c, "NOT EXISTS");
	}

	/** Commits one working copy of a file that has a committed version. */
	public Result c_performFileAutoCommit(Call c) throws SQLException
	{
		return autoCommit(c, "EXISTS");
	}

	/**
	 * The working copy becomes the file's next version (its BLOB under blobs/) and an outgoing
	 * message for the space: header naming path and version, data the committed BLOB, split in
	 * parts of setting SplitSize, compressed unless setting Compress is FALSE. A file the disk
	 * plug-in holds open (FILE.OPENCOUNT) waits.
	 */
	private Result autoCommit(Call c, String which) throws SQLException
	{
		Result files = c.query("SELECT F.ID, F.SPACE_ID, F.PATH, F.WORKCOPY FROM FILE F WHERE F.WORKCOPY IS NOT NULL AND F.OPENCOUNT = 0 AND "
				+ which + " (SELECT 1 FROM VERSION V WHERE V.FILE_ID = F.ID) ORDER BY F.ID LIMIT 2");
		if (!files.rows.isEmpty())
		{
			Object[] f = files.rows.get(0);
			File work = new File((String) f[3]);
			c.update("UPDATE FILE SET WORKCOPY = NULL WHERE ID = ?", f[0]);
			if (work.isFile())
			{
				Object[] last = lastVersion(c, (Integer) f[0]);
				int number = (Integer) last[1] + 1;
				int size = (int) work.length();
				String s = setting(c, "SplitSize");
				int splitSize = s == null ? SPLIT_SIZE : Integer.parseInt(s.trim());
				int splits = size > splitSize ? (size + splitSize - 1) / splitSize : -1;
				boolean compress = !"FALSE".equalsIgnoreCase(setting(c, "Compress"));
				int version = c.insert("INSERT INTO VERSION (FILE_ID, NUMBER, PARENT_ID, SIZE, SPLITS, COMPRESSED) VALUES (?, ?, ?, ?, ?, ?)",
						f[0], number, last[0], size, splits < 1 ? null : splits, compress);
				File blob = new File(c.folder("blobs"), "v" + version);
				c.update("UPDATE VERSION SET BLOBPATH = ? WHERE ID = ?", blob.getPath(), version);
				String header = "Path: " + f[2] + "\nVersion: " + number + "\nSize: " + size + "\nSplits: " + splits + "\nCompressed: " + compress + "\n";
				c.insert("INSERT INTO OUTMSG (SPACE_ID, VERSION_ID, HEADER, DATAPATH, DBBLOB, SPLITS, COMPRESS, FILESIZE) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
						f[1], version, header.getBytes(StandardCharsets.UTF_8), new File(c.folder("out"), "v" + version).getPath(), blob.getPath(),
						splits, compress, size);
				move(work, blob);
			}
		}
		return one("b_moreToDo", Types.BOOLEAN, files.rows.size() > 1);
	}
}
