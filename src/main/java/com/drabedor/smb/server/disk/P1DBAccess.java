/*
 * The disk driver plug-in's access to the P1 database: one shared instance over the connection
 * pool of the process, DBConnectionPool.thePool, which it creates (a P1DBConnectionPool) only
 * when there is none yet. Each member calls the P1Files procedure of its own name with its values
 * bound as parameters: "tmp_result := P1Files:c_<member>(...)" when it returns something (read
 * from the first row), "P1Files:v_<member>(...)" otherwise. Sizes and times (milliseconds since
 * 1970) travel as decimal text, since the driver's int values hold 32 bits. A database error
 * becomes the IOException a member declares (FileNotFoundException for performSearch); the
 * members the plug-in calls without a checked exception log it and answer false, -1 or null.
 */
package com.drabedor.smb.server.disk;

import com.brimevan.p1.DBAccess;
import com.brimevan.p1.DBConnection;
import com.brimevan.p1.DBConnectionPool;
import com.brimevan.p1.transfer.P1DBConnection;
import com.brimevan.p1.transfer.P1DBConnectionPool;
import com.drabedor.server.filesys.FileInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class P1DBAccess extends DBAccess
{
	private static final String source = "P1DBAccess";

	private static P1DBAccess instance = null;

	// The pool this instance created, closed by shutdown; null when the process had one
	private DBConnectionPool ownPool = null;

	private P1DBAccess()
	{
		if (DBConnectionPool.thePool == null)
			ownPool = new P1DBConnectionPool();
	}

	public static synchronized P1DBAccess getInstance()
	{
		if (instance == null)
			instance = new P1DBAccess();
		return instance;
	}

	/**
	 * Runs one statement with the values bound in order (Integer as int, String as text). For a
	 * c_ procedure: with a column, that column of the first row is returned (Boolean for b_,
	 * Integer for n_, else String; null for no row or NULL); with rows, each row is added to it as
	 * a FileInfo.
	 */
	private Object call(String sql, Object[] values, String column, List rows) throws SQLException
	{
		boolean returns = sql.startsWith("tmp_result");
		DBConnection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			// The connection held by a transaction of DBAccess, else one borrowed from the pool
			connection = conn != null ? conn : DBConnectionPool.thePool.get();
			stmt = connection.prepareStatement(sql + (returns ? P1DBConnection.load : P1DBConnection.exec));
			for (int i = 0; i < values.length; i++)
			{
				if (values[i] instanceof Integer)
					stmt.setInt(i + 1, ((Integer) values[i]).intValue());
				else
					stmt.setString(i + 1, (String) values[i]);
			}
			if (!returns)
			{
				stmt.execute();
				return null;
			}

			rs = stmt.executeQuery();
			if (rows != null)
			{
				while (rs.next())
				{
					FileInfo info = new FileInfo();
					info.setFileName(rs.getString("sz_FileName"));
					info.setFileSize(Long.parseLong(rs.getString("sz_FileSize")));
					info.setFileAttributes(rs.getInt("n_FileAttributes"));
					info.setFileId(rs.getInt("n_FileId"));
					info.setModifyDateTime(Long.parseLong(rs.getString("sz_ModifyDateTime")));
					rows.add(info);
				}
				return null;
			}
			if (!rs.next())
				return null;
			Object value;
			if (column.startsWith("b_"))
				value = Boolean.valueOf(rs.getBoolean(column));
			else if (column.startsWith("n_"))
				value = Integer.valueOf(rs.getInt(column));
			else
				value = rs.getString(column);
			return rs.wasNull() ? null : value;
		}
		catch (SQLException e)
		{
			// The pool closes a connection in error instead of handing it out again
			if (connection != null)
				connection.errorOccurred();
			Log.error(source, sql + ": SQL ERROR " + e.getErrorCode() + ": " + e.getMessage());
			throw e;
		}
		finally
		{
			if (rs != null)
				try { rs.close(); } catch (SQLException e) {}
			if (stmt != null)
				try { stmt.close(); } catch (SQLException e) {}
			if (conn == null && connection != null)
				connection.release();
		}
	}

	private Object checked(String sql, Object[] values, String column) throws IOException
	{
		try
		{
			return call(sql, values, column, null);
		}
		catch (SQLException e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}

	private Object unchecked(String sql, Object[] values, String column)
	{
		try
		{
			return call(sql, values, column, null);
		}
		catch (SQLException e)
		{
			return null;
		}
	}

	private static boolean isTrue(Object value)
	{
		return value != null && ((Boolean) value).booleanValue();
	}

	private static int intOr(Object value, int none)
	{
		return value == null ? none : ((Integer) value).intValue();
	}

	/**
	 * Lets the database end the plug-in's session, then closes the pool if this instance made it.
	 * The next getInstance starts afresh.
	 */
	public void shutdown()
	{
		unchecked("P1Files:v_shutdown()", new Object[0], null);
		synchronized (P1DBAccess.class)
		{
			if (ownPool != null)
			{
				ownPool.closeAll();
				if (DBConnectionPool.thePool == ownPool)
					DBConnectionPool.thePool = null;
			}
			if (instance == this)
				instance = null;
		}
	}

	public boolean directoryExists(String path)
	{
		return isTrue(unchecked("tmp_result := P1Files:c_directoryExists((varchar) ?)", new Object[] { path }, "b_directoryExists"));
	}

	public boolean fileExists(String path)
	{
		return isTrue(unchecked("tmp_result := P1Files:c_fileExists((varchar) ?)", new Object[] { path }, "b_fileExists"));
	}

	public boolean isReadOnly(String path) throws IOException
	{
		return isTrue(checked("tmp_result := P1Files:c_isReadOnly((varchar) ?)", new Object[] { path }, "b_isReadOnly"));
	}

	/**
	 * @return the file's information, null when nothing has the path
	 */
	public FileInfo getFileInformation(String path) throws IOException
	{
		List rows = new java.util.ArrayList();
		try
		{
			call("tmp_result := P1Files:c_getFileInformation((varchar) ?)", new Object[] { path }, null, rows);
		}
		catch (SQLException e)
		{
			throw new IOException(e.getMessage(), e);
		}
		return rows.isEmpty() ? null : (FileInfo) rows.get(0);
	}

	/**
	 * Adds a FileInfo for each entry matching the search path (folder and name pattern) and the
	 * attributes.
	 */
	public void performSearch(String path, int attributes, List files) throws FileNotFoundException
	{
		try
		{
			call("tmp_result := P1Files:c_performSearch((varchar) ?, (int) ?)", new Object[] { path, Integer.valueOf(attributes) }, null, files);
		}
		catch (SQLException e)
		{
			throw new FileNotFoundException(path + ": " + e.getMessage());
		}
	}

	public void createDirectory(String path) throws IOException
	{
		checked("P1Files:v_createDirectory((varchar) ?)", new Object[] { path }, null);
	}

	public void deleteDirectory(String path) throws IOException
	{
		checked("P1Files:v_deleteDirectory((varchar) ?)", new Object[] { path }, null);
	}

	public void deleteFile(String path) throws IOException
	{
		checked("P1Files:v_deleteFile((varchar) ?)", new Object[] { path }, null);
	}

	public void renameFile(String oldPath, String newPath) throws IOException
	{
		checked("P1Files:v_renameFile((varchar) ?, (varchar) ?)", new Object[] { oldPath, newPath }, null);
	}

	/**
	 * Registers a new empty file with a working copy image to write into.
	 */
	public void createFile(String path, int attributes) throws IOException
	{
		checked("P1Files:v_createFile((varchar) ?, (int) ?)", new Object[] { path, Integer.valueOf(attributes) }, null);
	}

	/**
	 * @return the id of the folder or file, -1 when nothing has the path
	 */
	public int getDirectoryOrFileId(String path) throws IOException
	{
		return intOr(checked("tmp_result := P1Files:c_getDirectoryOrFileId((varchar) ?)", new Object[] { path }, "n_Id"), -1);
	}

	/**
	 * @return the local path of the file's working copy image, null when it has none
	 */
	public String getWorkingCopyImagePath(String path) throws IOException
	{
		return (String) checked("tmp_result := P1Files:c_getWorkingCopyImagePath((varchar) ?)", new Object[] { path }, "sz_Path");
	}

	/**
	 * @return the local path of the current version's BLOB, null when it is not here
	 */
	public String getBLOBFilePath(String path) throws IOException
	{
		return (String) checked("tmp_result := P1Files:c_getBLOBFilePath((varchar) ?)", new Object[] { path }, "sz_Path");
	}

	public boolean shouldTryToLoadFromServer(String path) throws IOException
	{
		return isTrue(checked("tmp_result := P1Files:c_shouldTryToLoadFromServer((varchar) ?)", new Object[] { path }, "b_shouldTryToLoadFromServer"));
	}

	/**
	 * @return -1 when the file has no version
	 */
	public int getCurrentVersionLocalId(String path)
	{
		return intOr(unchecked("tmp_result := P1Files:c_getCurrentVersionLocalId((varchar) ?)", new Object[] { path }, "n_LocalVersionId"), -1);
	}

	/**
	 * @return -1 when the version has no parent
	 */
	public int getParentVersionLocalId(int localVersionId)
	{
		return intOr(unchecked("tmp_result := P1Files:c_getParentVersionLocalId((int) ?)", new Object[] { Integer.valueOf(localVersionId) }, "n_LocalVersionId"), -1);
	}

	/**
	 * @return null when the file has none
	 */
	public Date getModifiedTime(String path)
	{
		String time = (String) unchecked("tmp_result := P1Files:c_getModifiedTime((varchar) ?)", new Object[] { path }, "sz_ModifiedTime");
		return time == null ? null : new Date(Long.parseLong(time));
	}

	public void setModifiedTime(String path, long time) throws IOException
	{
		checked("P1Files:v_setModifiedTime((varchar) ?, (varchar) ?)", new Object[] { path, Long.toString(time) }, null);
	}

	/**
	 * Sets the file's attributes.
	 */
	public void setFileInformation(String path, FileInfo info) throws IOException
	{
		checked("P1Files:v_setFileInformation((varchar) ?, (int) ?)", new Object[] { path, Integer.valueOf(info.getFileAttributes()) }, null);
	}

	/**
	 * Makes the working copy (the uncommitted next version) of the file's current content.
	 */
	public void createNextVersion(String path) throws IOException
	{
		checked("P1Files:v_createNextVersion((varchar) ?)", new Object[] { path }, null);
	}

	/**
	 * @return whether the working copy equals the state it was made from
	 */
	public boolean isFileWithUselessChangesType2(String path) throws IOException
	{
		return isTrue(checked("tmp_result := P1Files:c_isFileWithUselessChangesType2((varchar) ?)", new Object[] { path }, "b_isFileWithUselessChangesType2"));
	}

	public void deleteUncommittedVersion(int id) throws IOException
	{
		checked("P1Files:v_deleteUncommittedVersion((int) ?)", new Object[] { Integer.valueOf(id) }, null);
	}

	public void notifyPBTSessionOfFileOpen(String path) throws IOException
	{
		checked("P1Files:v_notifyPBTSessionOfFileOpen((varchar) ?)", new Object[] { path }, null);
	}

	public void notifyPBTSessionOfFileClose(int fileId) throws IOException
	{
		checked("P1Files:v_notifyPBTSessionOfFileClose((int) ?)", new Object[] { Integer.valueOf(fileId) }, null);
	}

	public String getBLOBTempPathForLocalVersionId(int localVersionId)
	{
		return (String) unchecked("tmp_result := P1Files:c_getBLOBTempPathForLocalVersionId((int) ?)", new Object[] { Integer.valueOf(localVersionId) }, "sz_BLOBTempPath");
	}

	public String getGlobalIdForLocalVersionId(int localVersionId)
	{
		return (String) unchecked("tmp_result := P1Files:c_getGlobalIdForLocalVersionId((int) ?)", new Object[] { Integer.valueOf(localVersionId) }, "sz_GlobalId");
	}

	/**
	 * @return the id of the space holding the path, -1 for none
	 */
	public int getCommunityIdForPath(String path)
	{
		return intOr(unchecked("tmp_result := P1Files:c_getCommunityIdForPath((varchar) ?)", new Object[] { path }, "n_CommunityId"), -1);
	}

	/**
	 * @return the number of parts the version's BLOB is split into on the server, -1 for none
	 */
	public int getVersionSplitCount(int localVersionId)
	{
		return intOr(unchecked("tmp_result := P1Files:c_getVersionSplitCount((int) ?)", new Object[] { Integer.valueOf(localVersionId) }, "n_SplitCount"), -1);
	}

	public String getCommunityURL(int communityId)
	{
		return (String) unchecked("tmp_result := P1Files:c_getCommunityURL((int) ?)", new Object[] { Integer.valueOf(communityId) }, "sz_ConnectionStr");
	}

	public String getFileServerCache(int communityId)
	{
		return (String) unchecked("tmp_result := P1Files:c_getFileServerCache((int) ?)", new Object[] { Integer.valueOf(communityId) }, "sz_LocalFileServerCache");
	}

	/**
	 * Registers the BLOB downloaded to path as the version's content.
	 */
	public void updateVersionBLOB(int localVersionId, String path, int splitCount) throws IOException
	{
		checked("P1Files:v_updateVersionBLOB((int) ?, (varchar) ?, (int) ?)", new Object[] { Integer.valueOf(localVersionId), path, Integer.valueOf(splitCount) }, null);
	}
}
