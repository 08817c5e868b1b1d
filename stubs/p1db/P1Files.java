/*
 * Stand-in for the P1 database server (P1Server): module P1Files, the procedures the disk driver
 * plug-in calls (one per P1DBAccess member, arguments in its order). Share paths are '\'
 * separated: the root holds one folder per space, named by its title; below it FILE.PATH is the
 * path inside the space ("docs\a.txt"), a row being a file or a folder, a folder also being implied
 * by the paths below it. A file's content is its working copy (FILE.WORKCOPY, under
 * <p1.data>/work) or else its current version's BLOB (the newest version not deleted). The
 * auto-commit procedures of P1Messages turn a working copy into the next version.
 */
package p1db;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class P1Files
{
	private static final int READONLY = 0x01, HIDDEN = 0x02, SYSTEM = 0x04, DIRECTORY = 0x10;

	private static final String[] INFO = { "sz_FileName", "sz_FileSize", "n_FileAttributes", "n_FileId", "sz_ModifyDateTime" };

	/** Where a share path leads: the root (space 0), no space (-1), or a space and the path inside it. */
	private static class Loc
	{
		int space;
		String path;
	}

	// ---- helpers

	private static Result one(String name, int type, Object value)
	{
		Result r = new Result(new String[] { name }, new int[] { type });
		r.rows.add(new Object[] { value });
		return r;
	}

	private static Loc locate(Call c, String sharePath) throws SQLException
	{
		String p = sharePath == null ? "" : sharePath;
		while (p.startsWith("\\"))
			p = p.substring(1);
		while (p.endsWith("\\"))
			p = p.substring(0, p.length() - 1);
		Loc loc = new Loc();
		if (p.length() == 0)
			return loc;
		int cut = p.indexOf('\\');
		Result r = c.query("SELECT ID FROM SPACE WHERE TITLE = ? AND DELETED = 0", cut < 0 ? p : p.substring(0, cut));
		loc.space = r.rows.isEmpty() ? -1 : (Integer) r.rows.get(0)[0];
		loc.path = cut < 0 ? "" : p.substring(cut + 1);
		return loc;
	}

	private static String parent(String path)
	{
		int cut = path.lastIndexOf('\\');
		return cut < 0 ? "" : path.substring(0, cut);
	}

	/** The row (ID, FOLDER, WORKCOPY, ATTRIBUTES, MODIFIED) of a path inside a space, or null. */
	private static Object[] row(Call c, int space, String path) throws SQLException
	{
		Result r = c.query("SELECT ID, FOLDER, WORKCOPY, ATTRIBUTES, MODIFIED FROM FILE WHERE SPACE_ID = ? AND PATH = ? AND NOT DELETED", space, path);
		return r.rows.isEmpty() ? null : r.rows.get(0);
	}

	private static Object[] row(Call c, Loc loc) throws SQLException
	{
		return loc.space > 0 && loc.path.length() > 0 ? row(c, loc.space, loc.path) : null;
	}

	/** The paths of the files and folders below a folder of a space (all of them, deleted ones too if asked). */
	private static List<Object[]> below(Call c, int space, String folder, boolean deleted) throws SQLException
	{
		List<Object[]> rows = new ArrayList<Object[]>();
		String prefix = folder.length() == 0 ? "" : folder + "\\";
		for (Object[] r : c.query("SELECT ID, PATH FROM FILE WHERE SPACE_ID = ?" + (deleted ? "" : " AND NOT DELETED"), space).rows)
			if (((String) r[1]).startsWith(prefix) && ((String) r[1]).length() > prefix.length())
				rows.add(r);
		return rows;
	}

	private static boolean isFolder(Call c, Loc loc) throws SQLException
	{
		if (loc.space == 0)
			return true;
		if (loc.space < 0)
			return false;
		if (loc.path.length() == 0)
			return true;
		Object[] r = row(c, loc);
		return r != null ? (Boolean) r[1] : !below(c, loc.space, loc.path, false).isEmpty();
	}

	private static boolean isFile(Call c, Loc loc) throws SQLException
	{
		Object[] r = row(c, loc);
		return r != null && !(Boolean) r[1];
	}

	private static Object[] file(Call c, String sharePath) throws SQLException
	{
		Object[] r = row(c, locate(c, sharePath));
		if (r == null || (Boolean) r[1])
			throw new SQLException("No such file: " + sharePath);
		return r;
	}

	/** The root, the space folders and what is read-only itself or lies in a read-only folder. */
	private static boolean readOnly(Call c, Loc loc) throws SQLException
	{
		if (loc.space <= 0 || loc.path.length() == 0)
			return true;
		for (String p = loc.path; p.length() > 0; p = parent(p))
		{
			Object[] r = row(c, loc.space, p);
			if (r != null && ((Integer) r[3] & READONLY) != 0)
				return true;
		}
		return false;
	}

	/** A new file or folder: inside a space, in a folder, not there yet. */
	private static Loc newPath(Call c, String sharePath) throws SQLException
	{
		Loc loc = locate(c, sharePath);
		if (loc.space <= 0 || loc.path.length() == 0)
			throw new SQLException("Not inside a space: " + sharePath);
		if (isFile(c, loc) || isFolder(c, loc))
			throw new SQLException("Already exists: " + sharePath);
		Loc folder = new Loc();
		folder.space = loc.space;
		folder.path = parent(loc.path);
		if (!isFolder(c, folder))
			throw new SQLException("No such folder: " + sharePath);
		return loc;
	}

	/** The current version (ID, BLOBPATH, SIZE, GLOBALID, SERVERDELETED, PARENT_ID) of a file, or null. */
	private static Object[] current(Call c, int fileId) throws SQLException
	{
		Result r = c.query("SELECT ID, BLOBPATH, SIZE, GLOBALID, SERVERDELETED, PARENT_ID FROM VERSION WHERE FILE_ID = ? AND NOT DELETED "
				+ "ORDER BY NUMBER DESC LIMIT 1", fileId);
		return r.rows.isEmpty() ? null : r.rows.get(0);
	}

	private static Object[] current(Call c, String sharePath) throws SQLException
	{
		Object[] r = row(c, locate(c, sharePath));
		return r == null || (Boolean) r[1] ? null : current(c, (Integer) r[0]);
	}

	/** The file information of a path that exists: name, size, attributes, id, modification time. */
	private static Object[] info(Call c, Loc loc, String name) throws SQLException
	{
		Object[] r = row(c, loc);
		int attr = (isFolder(c, loc) ? DIRECTORY : 0) | (readOnly(c, loc) ? READONLY : 0);
		long size = 0, modified = 0;
		if (r != null)
		{
			attr |= (Integer) r[3] & ~DIRECTORY;
			Object[] v = (Boolean) r[1] ? null : current(c, (Integer) r[0]);
			File content = r[2] != null ? new File((String) r[2]) : v != null && v[1] != null ? new File((String) v[1]) : null;
			size = r[2] != null ? content.length() : v != null ? (Integer) v[2] : 0;
			modified = r[4] != null ? (Long) r[4] : content != null ? content.lastModified() : 0;
		}
		return new Object[] { name, Long.toString(size), attr, r == null ? -1 : r[0], Long.toString(modified) };
	}

	private static Result infoResult()
	{
		return new Result(INFO, new int[] { Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.VARCHAR });
	}

	/** The row of a folder that is only implied by the paths below it, made real. */
	private static Object[] folderRow(Call c, Loc loc) throws SQLException
	{
		Object[] r = row(c, loc);
		if (r == null && loc.space > 0 && loc.path.length() > 0 && isFolder(c, loc))
		{
			c.insert("INSERT INTO FILE (SPACE_ID, PATH, FOLDER) VALUES (?, ?, TRUE)", loc.space, loc.path);
			r = row(c, loc);
		}
		if (r == null)
			throw new SQLException("No such file or folder: " + loc.path);
		return r;
	}

	private static void copy(String from, File to) throws SQLException
	{
		try
		{
			Files.copy(new File(from).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException e)
		{
			throw new SQLException("Cannot copy " + from + " to " + to + ": " + e);
		}
	}

	/** A wildcard pattern ('*', '?', "*.*" for all) as a regular expression, ignoring case. */
	private static String regex(String pattern)
	{
		if (pattern.length() == 0 || pattern.equals("*.*"))
			pattern = "*";
		StringBuilder re = new StringBuilder("(?i)");
		for (char ch : pattern.toCharArray())
			re.append(ch == '*' ? ".*" : ch == '?' ? "." : java.util.regex.Pattern.quote(String.valueOf(ch)));
		return re.toString();
	}

	// ---- the namespace

	public Result c_directoryExists(Call c) throws SQLException
	{
		return one("b_directoryExists", Types.BOOLEAN, isFolder(c, locate(c, c.s(1))));
	}

	public Result c_fileExists(Call c) throws SQLException
	{
		return one("b_fileExists", Types.BOOLEAN, isFile(c, locate(c, c.s(1))));
	}

	public Result c_isReadOnly(Call c) throws SQLException
	{
		return one("b_isReadOnly", Types.BOOLEAN, readOnly(c, locate(c, c.s(1))));
	}

	public Result c_getDirectoryOrFileId(Call c) throws SQLException
	{
		Object[] r = row(c, locate(c, c.s(1)));
		return one("n_Id", Types.INTEGER, r == null ? null : r[0]);
	}

	/** One row for an existing file or folder, none otherwise. */
	public Result c_getFileInformation(Call c) throws SQLException
	{
		Result r = infoResult();
		Loc loc = locate(c, c.s(1));
		if (isFolder(c, loc) || isFile(c, loc))
		{
			String p = c.s(1);
			while (p.endsWith("\\"))
				p = p.substring(0, p.length() - 1);
			r.rows.add(info(c, loc, p.substring(p.lastIndexOf('\\') + 1)));
		}
		return r;
	}

	/**
	 * (search path, attributes): the entries of the folder whose names match the last part of the
	 * path ('*' and '?'), by name; hidden, system and folder entries only when the attributes ask
	 * for them. An error when the folder does not exist.
	 */
	public Result c_performSearch(Call c) throws SQLException
	{
		String path = c.s(1);
		int cut = path.lastIndexOf('\\');
		Loc dir = locate(c, cut < 0 ? "" : path.substring(0, cut));
		if (!isFolder(c, dir))
			throw new SQLException("No such folder: " + path);
		String re = regex(path.substring(cut + 1));
		TreeMap<String, String> names = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		if (dir.space == 0)
		{
			for (Object[] s : c.query("SELECT TITLE FROM SPACE WHERE DELETED = 0").rows)
				names.put((String) s[0], "\\" + s[0]);
		}
		else
		{
			String prefix = dir.path.length() == 0 ? "" : dir.path + "\\";
			for (Object[] r : below(c, dir.space, dir.path, false))
			{
				String rest = ((String) r[1]).substring(prefix.length());
				String name = rest.indexOf('\\') < 0 ? rest : rest.substring(0, rest.indexOf('\\'));
				names.put(name, prefix + name);
			}
		}
		Result r = infoResult();
		for (String name : names.keySet())
		{
			if (!name.matches(re))
				continue;
			Loc loc = new Loc();
			loc.space = dir.space == 0 ? locate(c, name).space : dir.space;
			loc.path = dir.space == 0 ? "" : names.get(name);
			Object[] info = info(c, loc, name);
			if (((Integer) info[2] & (HIDDEN | SYSTEM | DIRECTORY) & ~c.i(2)) == 0)
				r.rows.add(info);
		}
		return r;
	}

	public void v_createDirectory(Call c) throws SQLException
	{
		Loc loc = newPath(c, c.s(1));
		c.insert("INSERT INTO FILE (SPACE_ID, PATH, FOLDER, MODIFIED) VALUES (?, ?, TRUE, ?)", loc.space, loc.path, System.currentTimeMillis());
	}

	/** Removes an empty folder. */
	public void v_deleteDirectory(Call c) throws SQLException
	{
		Loc loc = locate(c, c.s(1));
		Object[] r = row(c, loc);
		if (!isFolder(c, loc) || loc.space <= 0 || loc.path.length() == 0)
			throw new SQLException("No folder to remove: " + c.s(1));
		if (!below(c, loc.space, loc.path, false).isEmpty())
			throw new SQLException("Folder not empty: " + c.s(1));
		c.update("DELETE FROM FILE WHERE ID = ?", r[0]);
	}

	/**
	 * The file leaves the namespace with its working copy; its row and versions stay, the path
	 * freed by appending '|<ID>' (no share name holds '|').
	 */
	public void v_deleteFile(Call c) throws SQLException
	{
		Object[] r = file(c, c.s(1));
		if (r[2] != null)
			new File((String) r[2]).delete();
		c.update("UPDATE FILE SET DELETED = TRUE, WORKCOPY = NULL, PATH = PATH || '|' || ID WHERE ID = ?", r[0]);
	}

	/** (from, to): moves a file or a folder with all below it, inside its space. */
	public void v_renameFile(Call c) throws SQLException
	{
		Loc from = locate(c, c.s(1));
		if (from.space <= 0 || from.path.length() == 0 || !(isFile(c, from) || isFolder(c, from)))
			throw new SQLException("No such file or folder: " + c.s(1));
		Loc to = newPath(c, c.s(2));
		if (to.space != from.space)
			throw new SQLException("Cannot move to another space: " + c.s(2));
		for (Object[] r : below(c, from.space, from.path, true))
			c.update("UPDATE FILE SET PATH = ? WHERE ID = ?", to.path + ((String) r[1]).substring(from.path.length()), r[0]);
		c.update("UPDATE FILE SET PATH = ? WHERE SPACE_ID = ? AND PATH = ? AND NOT DELETED", to.path, from.space, from.path);
	}

	public Result c_getModifiedTime(Call c) throws SQLException
	{
		Object[] r = row(c, locate(c, c.s(1)));
		return one("sz_ModifiedTime", Types.VARCHAR, r == null || r[4] == null ? null : r[4].toString());
	}

	/** (path, milliseconds since 1970 as text) */
	public void v_setModifiedTime(Call c) throws SQLException
	{
		Object[] r = folderRow(c, locate(c, c.s(1)));
		c.update("UPDATE FILE SET MODIFIED = ? WHERE ID = ?", Long.parseLong(c.s(2)), r[0]);
	}

	/** (path, attributes): 0x01 makes it read-only, with all below a folder. */
	public void v_setFileInformation(Call c) throws SQLException
	{
		Object[] r = folderRow(c, locate(c, c.s(1)));
		c.update("UPDATE FILE SET ATTRIBUTES = ? WHERE ID = ?", c.i(2) & ~DIRECTORY, r[0]);
	}

	// ---- contents: working copies and versions

	/** (path, attributes): a new file with an empty working copy. */
	public void v_createFile(Call c) throws SQLException
	{
		Loc loc = newPath(c, c.s(1));
		int id = c.insert("INSERT INTO FILE (SPACE_ID, PATH, ATTRIBUTES, MODIFIED) VALUES (?, ?, ?, ?)", loc.space, loc.path,
				c.i(2) & ~DIRECTORY, System.currentTimeMillis());
		File work = new File(c.folder("work"), "f" + id);
		try
		{
			Files.write(work.toPath(), new byte[0]);
		}
		catch (IOException e)
		{
			throw new SQLException("Cannot create " + work + ": " + e);
		}
		c.update("UPDATE FILE SET WORKCOPY = ? WHERE ID = ?", work.getPath(), id);
	}

	public Result c_getWorkingCopyImagePath(Call c) throws SQLException
	{
		Object[] r = row(c, locate(c, c.s(1)));
		return one("sz_Path", Types.VARCHAR, r == null ? null : r[2]);
	}

	/** The local BLOB of the current version, NULL while it is only on the server. */
	public Result c_getBLOBFilePath(Call c) throws SQLException
	{
		Object[] v = current(c, c.s(1));
		return one("sz_Path", Types.VARCHAR, v == null ? null : v[1]);
	}

	/** True when the current version's BLOB is missing here, is on the server and the space is online. */
	public Result c_shouldTryToLoadFromServer(Call c) throws SQLException
	{
		Object[] v = current(c, c.s(1));
		boolean online = !c.query("SELECT 1 FROM SPACE WHERE ID = ? AND ONLINE = 1", locate(c, c.s(1)).space).rows.isEmpty();
		return one("b_shouldTryToLoadFromServer", Types.BOOLEAN, v != null && v[1] == null && v[3] != null && !(Boolean) v[4] && online);
	}

	public Result c_getCurrentVersionLocalId(Call c) throws SQLException
	{
		Object[] v = current(c, c.s(1));
		return one("n_LocalVersionId", Types.INTEGER, v == null ? null : v[0]);
	}

	public Result c_getParentVersionLocalId(Call c) throws SQLException
	{
		return c.query("SELECT PARENT_ID AS \"n_LocalVersionId\" FROM VERSION WHERE ID = ?", c.i(1));
	}

	/** The working copy of the file, made from its current version (empty when it has none). */
	public void v_createNextVersion(Call c) throws SQLException
	{
		Object[] r = file(c, c.s(1));
		if (r[2] != null)
			return;
		Object[] v = current(c, (Integer) r[0]);
		if (v != null && v[1] == null)
			throw new SQLException("The content of " + c.s(1) + " is not here");
		File work = new File(c.folder("work"), "f" + r[0]);
		if (v != null)
			copy((String) v[1], work);
		else
			work.delete();
		try
		{
			work.createNewFile();
		}
		catch (IOException e)
		{
			throw new SQLException("Cannot create " + work + ": " + e);
		}
		c.update("UPDATE FILE SET WORKCOPY = ? WHERE ID = ?", work.getPath(), r[0]);
	}

	/** True when the working copy holds the same bytes as the current version. */
	public Result c_isFileWithUselessChangesType2(Call c) throws SQLException
	{
		Object[] r = file(c, c.s(1));
		Object[] v = current(c, (Integer) r[0]);
		boolean same = false;
		if (r[2] != null && v != null && v[1] != null)
		{
			try
			{
				same = Files.mismatch(new File((String) r[2]).toPath(), new File((String) v[1]).toPath()) == -1;
			}
			catch (IOException e)
			{
				throw new SQLException("Cannot compare " + r[2] + " with " + v[1] + ": " + e);
			}
		}
		return one("b_isFileWithUselessChangesType2", Types.BOOLEAN, same);
	}

	/** (file id): drops the file's working copy. */
	public void v_deleteUncommittedVersion(Call c) throws SQLException
	{
		Result r = c.query("SELECT WORKCOPY FROM FILE WHERE ID = ?", c.i(1));
		if (!r.rows.isEmpty() && r.rows.get(0)[0] != null)
			new File((String) r.rows.get(0)[0]).delete();
		c.update("UPDATE FILE SET WORKCOPY = NULL WHERE ID = ?", c.i(1));
	}

	// ---- the plug-in's session: open files are left alone by the auto-commit

	public void v_notifyPBTSessionOfFileOpen(Call c) throws SQLException
	{
		Object[] r = row(c, locate(c, c.s(1)));
		if (r != null)
			c.update("UPDATE FILE SET OPENCOUNT = OPENCOUNT + 1 WHERE ID = ?", r[0]);
	}

	/** (file id) */
	public void v_notifyPBTSessionOfFileClose(Call c) throws SQLException
	{
		c.update("UPDATE FILE SET OPENCOUNT = OPENCOUNT - 1 WHERE ID = ? AND OPENCOUNT > 0", c.i(1));
	}

	/** The plug-in ends: none of its files is open any more. */
	public void v_shutdown(Call c) throws SQLException
	{
		c.update("UPDATE FILE SET OPENCOUNT = 0 WHERE OPENCOUNT > 0");
	}

	// ---- the BLOB download of a version

	public Result c_getBLOBTempPathForLocalVersionId(Call c) throws SQLException
	{
		return one("sz_BLOBTempPath", Types.VARCHAR, new File(c.folder("blobs"), "v" + c.i(1) + ".download").getPath());
	}

	public Result c_getGlobalIdForLocalVersionId(Call c) throws SQLException
	{
		return c.query("SELECT GLOBALID AS \"sz_GlobalId\" FROM VERSION WHERE ID = ?", c.i(1));
	}

	public Result c_getCommunityIdForPath(Call c) throws SQLException
	{
		Loc loc = locate(c, c.s(1));
		return one("n_CommunityId", Types.INTEGER, loc.space > 0 ? loc.space : null);
	}

	/** NULL when the BLOB is not split. */
	public Result c_getVersionSplitCount(Call c) throws SQLException
	{
		return c.query("SELECT SPLITS AS \"n_SplitCount\" FROM VERSION WHERE ID = ?", c.i(1));
	}

	public Result c_getCommunityURL(Call c) throws SQLException
	{
		return c.query("SELECT URL AS \"sz_ConnectionStr\" FROM SPACE WHERE ID = ?", c.i(1));
	}

	public Result c_getFileServerCache(Call c) throws SQLException
	{
		return c.query("SELECT CACHE AS \"sz_LocalFileServerCache\" FROM SPACE WHERE ID = ?", c.i(1));
	}

	/** (version, downloaded file, split count): registered as P1Messages:v_updateVersionBLOB does. */
	public void v_updateVersionBLOB(Call c) throws SQLException
	{
		Result r = c.query("SELECT F.SPACE_ID FROM VERSION V JOIN FILE F ON F.ID = V.FILE_ID WHERE V.ID = ?", c.i(1));
		if (r.rows.isEmpty())
			throw new SQLException("No version " + c.i(1));
		new P1Messages().v_updateVersionBLOB(new Call(c.session, c.name, new Object[] { c.i(1), c.s(2), r.rows.get(0)[0], c.i(3) }));
	}
}
