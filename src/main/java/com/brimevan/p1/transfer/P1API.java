/*
 * Turns database work for message transfer into typed Java calls. These calls read settings and
 * statuses, fetch the next local message or blob split, mark messages as sent, and update
 * community and restore state. Most calls take a connection from getConnection, clear and bind a
 * prepared statement's parameters by position, execute it, read the first row, and pass the
 * connection to cleanUp in a finally block. When the inherited conn field is set, every call
 * shares that one connection and cleanUp never releases it; when it is null, each call borrows a
 * connection from DBConnectionPool.thePool and returns it afterwards. SQL failures become
 * P1APIException through throwP1APIException, while the string-built calls go through doQuery and
 * doUpdate and quote their text values with escapeLiteral.
 */
package com.brimevan.p1.transfer;

import com.brimevan.jdbc.PBResultSet;
import com.brimevan.jdbc.PBStatement;
import com.brimevan.p1.DBAccess;
import com.brimevan.p1.DBConnectionPool;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

/**
 * Relies on DBAccess for the conn field and for the executeQuery and executeUpdate methods, which
 * it uses without declaring them.
 */
public class P1API extends DBAccess {


	private P1API() {
		
	}
	
	public P1API(String threadName, String logFileName) {
		
	}
		
	/**
	 * Flags conn, if given, as having had an error before the caller's finally block releases it,
	 * and prints the stack trace to standard output. It then always throws, so nothing after a
	 * call to it in a catch block runs. The message joins the error code, the driver text and the
	 * suffix: code 42, text "bad" and suffix ". Community ID: 7" give "SQL ERROR 42: bad.
	 * Community ID: 7".
	 */
	public void throwP1APIException(P1DBConnection conn, SQLException e, String additionalMessage) throws P1APIException {
		if (conn != null)
			conn.errorOccurred();

		System.out.println("P1API.throwP1APIException() SQLException caught:");
		e.printStackTrace();
		
		throw new P1APIException("SQL ERROR " + e.getErrorCode() + ": " + e.getMessage() + additionalMessage);
		}



	/**
	 * Uses an empty suffix, so the message ends with the driver's own text.
	 */
	public void throwP1APIException(P1DBConnection conn, SQLException e) throws P1APIException {
		throwP1APIException(conn, e, "");
	}



	/**
	 * Returns the inherited conn when it is set, so all calls share one connection; otherwise it
	 * borrows a connection from the pool. If the pool fails, the error is rethrown with a null
	 * connection, because nothing was borrowed and there is nothing to flag.
	 */
	private P1DBConnection getConnection() throws P1APIException {
		P1DBConnection conn2;
	
		conn2 = (P1DBConnection) conn;
		
		if (conn2 == null) {
			try {
				conn2 = (P1DBConnection) DBConnectionPool.thePool.get();
				}
			catch (SQLException e) {
				throwP1APIException(conn2, e);
			}
		}
		
		return conn2;		
		}



	/**
	 * Closes rs first. It then releases conn2 only when the inherited conn is null, that is, when
	 * getConnection borrowed it; a shared conn stays open for later calls. Errors from closing or
	 * releasing are swallowed, so they cannot replace an exception already leaving the caller's
	 * try block.
	 */
	private void cleanUp(P1DBConnection conn2, ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
				}
			catch (SQLException e) {
				}
			}
		
		if (conn == null && conn2 != null) {
			try {
				conn2.release();
				}
			catch (SQLException e) {
				}
			}
		}



	private void cleanUp(P1DBConnection conn2) {
		cleanUp(conn2, null);
		}



	/**
	 * Closes only a result set, for results from doQuery or from a caller, where this class holds
	 * no borrowed connection.
	 */
	private void cleanUp(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
				}
			catch (SQLException e) {
				}
			}
		}



	// Doubles single quotes so the value stays inside its quoted string literal.
	private static String escapeLiteral(String value) {
		// For example, O'Hara becomes O''Hara. A null value comes back as null, and the callers'
		// string concatenation then writes the text null between the quotes.
		if (value == null)
			return null;
		
		return value.replace("'", "''");
		}



	/**
	 * Returns sz_Value from the first row, or null when no row matches the name or the value is
	 * SQL NULL.
	 */
	public String getSetting(String settingName) throws P1APIException {
		String result = null;
		
		P1DBConnection conn2 = getConnection();
		ResultSet rs = null;
		
		try {
			// clearParameters drops the bindings left on this connection's reused statement by an
			// earlier call, before the new values are bound.
			conn2.pbtGetSetting.clearParameters();
			conn2.pbtGetSetting.setString(1, settingName);
			rs = conn2.pbtGetSetting.executeQuery();
	
			if (rs.next()) {
				result = rs.getString("sz_Value");
				
				if (rs.wasNull())
					result = null;				
				}		
			}		
		
		catch (SQLException e) {
			throwP1APIException(conn2, e);
			}
		
		finally {
			cleanUp(conn2, rs);
			}
		
		return result;
		}



	public void setSetting(String settingName, String settingValue) throws P1APIException {
		// Builds a command string instead of using a prepared statement, with both values quoted
		// after escapeLiteral. For example, name a'b and value 1 give
		// P1Messages:v_SetSetting('a''b', '1') followed by P1DBConnection.exec.
		doUpdate("P1Messages:v_SetSetting('" + escapeLiteral(settingName) + "', '" + escapeLiteral(settingValue) + "')" + P1DBConnection.exec);
		}



	/**
	 * Returns 0 when no row matches the community id.
	 */
	public int getSingleMessageTransferStatus(int communityId) throws P1APIException {
		int result = 0;
		
		P1DBConnection conn2 = getConnection();
		ResultSet rs = null;
		
		try {
			conn2.pbtGetSingleMessageTransferStatus.clearParameters();
			conn2.pbtGetSingleMessageTransferStatus.setInt(1, communityId);
			rs = conn2.pbtGetSingleMessageTransferStatus.executeQuery();
	
			if (rs.next()) {
				result = rs.getInt("n_TransferStatus");
				}
			}
		catch (SQLException e) {
			throwP1APIException(conn2, e);
			}
		finally {
			cleanUp(conn2, rs);
			}
		
		return result;
		}



	/**
	 * Binds the community id and then the new status, in that positional order, and reads no
	 * result.
	 */
	public void resetSingleMessageTransfer(int communityId, int transferStatus) throws P1APIException {
		P1DBConnection conn2 = getConnection();
		
		try {
			conn2.pbtResetSingleMessageTransfer.clearParameters();
			conn2.pbtResetSingleMessageTransfer.setInt(1, communityId);
			conn2.pbtResetSingleMessageTransfer.setInt(2, transferStatus);
			conn2.pbtResetSingleMessageTransfer.execute();
			}
		catch (SQLException e) {
			throwP1APIException(conn2, e);
			}
		finally {
			cleanUp(conn2);
			}
		}



	/**
	 * Returns the b_moreToDo flag of the first row, or false when the statement returns no row.
	 */
	public boolean performNewFileAutoCommit() throws P1APIException {
		boolean moreToDo = false;
		
		P1DBConnection conn2 = getConnection();
		ResultSet rs = null;
		
		try {
			// The statement takes no parameters, so no clearParameters call comes before it.
			rs = conn2.pbtNewFileAutoCommit.executeQuery();
	
			if (rs.next()) {
				moreToDo = rs.getBoolean("b_moreToDo");
				}
			}
		catch (SQLException e) {
			throwP1APIException(conn2, e);
			}
		finally {
			cleanUp(conn2, rs);
			}
		
		return moreToDo;
		}



	/**
	 * Runs the transfer statement only for its effects; any result it returns is not read.
	 */
	public void performPBMessageTransfer() throws P1APIException {
		P1DBConnection conn2 = getConnection();
		
		try {
			conn2.pbtPBMessageTransfer.execute();
			}
		catch (SQLException e) {
			throwP1APIException(conn2, e);
			}
		finally {
			cleanUp(conn2);
			}
		}



	/**
	 * Works like performNewFileAutoCommit but runs pbtFileAutoCommit; no row reads as false.
	 */
	public boolean performFileAutoCommit() throws P1APIException {
		boolean moreToDo = false;
		
		P1DBConnection conn2 = getConnection();
		ResultSet rs = null;
		
		try {
			rs = conn2.pbtFileAutoCommit.executeQuery();
	
			if (rs.next()) {
				moreToDo = rs.getBoolean("b_moreToDo");
				}
			}
		catch (SQLException e) {
			throwP1APIException(conn2, e);
			}
		finally {
			cleanUp(conn2, rs);
			}
		
		return moreToDo;
		}



	public boolean isMessageFromThisUser(int communityId, String globalMessageId) throws P1APIException {
		boolean result = true;
		
		P1DBConnection conn2 = getConnection();
		ResultSet rs = null;
		
		try {
			conn2.pbtIsMessageFromThisUser.clearParameters();
			conn2.pbtIsMessageFromThisUser.setInt(1, communityId);
			conn2.pbtIsMessageFromThisUser.setString(2, globalMessageId);
			rs = conn2.pbtIsMessageFromThisUser.executeQuery();
	
			// The returned flag comes only from a found row. With no row, the else branch throws
			// P1APIException naming both ids, so the initial true is never returned, and the
			// finally block still cleans up.
			if (rs.next()) {
				result = rs.getBoolean("b_isMessageFromThisUser");				
				}		
			else throw new P1APIException("isMessageFromThisUser failed, for community id:" + communityId + " messageId: " + globalMessageId);
			}		
		catch (SQLException e) {
			throwP1APIException(conn2, e);
			}
		finally {
			cleanUp(conn2, rs);
			}
		
		return result;
		}



	/**
	 * Binds the community id and then the global message id, and discards any result.
	 */
	public void setLastGlobalMessageId(int communityId, String lastGlobalMessageId) throws P1APIException {
		P1DBConnection conn2 = getConnection();
		
		try {
			conn2.pbtSetLastGlobalMessageId.clearParameters();
			conn2.pbtSetLastGlobalMessageId.setInt(1, communityId);
			conn2.pbtSetLastGlobalMessageId.setString(2, lastGlobalMessageId);
			conn2.pbtSetLastGlobalMessageId.execute();
			}
		catch (SQLException e) {
			throwP1APIException(conn2, e);
			}
		
		finally {
			cleanUp(conn2);
			}
		
		}



	/**
	 * Adds one CommunityData per row in the query's row order, so the list is empty when no rows
	 * come back.
	 */
	public List getCommunityList() throws P1APIException, IOException, SQLException, URISyntaxException, InstantiationException, IllegalAccessException, P1Exception {
		List result = new LinkedList();
		
		P1DBConnection conn2 = getConnection();
		ResultSet rs = null;
		
		try {
			rs = conn2.pbtGetCommunityData.executeQuery();
	
			while (rs.next()) {
				result.add(new CommunityData(rs));
				}		
			}
		
		catch (SQLException e) {
			throwP1APIException(conn2, e);
			}
		
		finally {
			cleanUp(conn2, rs);
			}
		
		return result;
		}



	/**
	 * Returns sz_GlobalMessageId for the community, or null when there is no row or the column is
	 * NULL.
	 */
	public String getLastGlobalPosition(int communityId) throws P1APIException {
		String lastGlobalMessageId = null;
		
		P1DBConnection conn2 = getConnection();
		ResultSet rs = null;
		
		try {
			conn2.pbtGetLastGlobalPosition.clearParameters();
			conn2.pbtGetLastGlobalPosition.setInt(1, communityId);
			rs = conn2.pbtGetLastGlobalPosition.executeQuery();
	
			if (rs.next()) {
				lastGlobalMessageId = rs.getString("sz_GlobalMessageId");
				
				if (rs.wasNull())
					lastGlobalMessageId = null;				
				}		
			}		
		
		catch (SQLException e) {
			throwP1APIException(conn2, e);
			}
		
		finally {
			cleanUp(conn2, rs);
			}
		
		return lastGlobalMessageId;
		}



	/**
	 * Binds five positional parameters in this order: community id, header path, global id, next
	 * position and hasData. rs stays null, so cleanUp only closes nothing and handles the
	 * connection.
	 */
	public void processServerMessage(int communityId, String headerPath, String globalMessageId, String nextPosition, boolean hasData)
			throws P1APIException {

		P1DBConnection conn2 = getConnection();
		ResultSet rs = null;
		
		try {
			conn2.pbtProcessServerMessage.clearParameters();
			conn2.pbtProcessServerMessage.setInt(1, communityId);
			conn2.pbtProcessServerMessage.setString(2, headerPath);
			conn2.pbtProcessServerMessage.setString(3, globalMessageId);
			conn2.pbtProcessServerMessage.setString(4, nextPosition);
			conn2.pbtProcessServerMessage.setBoolean(5, hasData);
			conn2.pbtProcessServerMessage.execute();
			}		
		
		catch (SQLException e) {
			throwP1APIException(conn2, e);
			}
		
		finally {
			cleanUp(conn2, rs);
			}
		
		}



	/**
	 * Has three outcomes: a boxed id when the row has a value, null when no row comes back, and
	 * P1APINullException when n_LocalMessageId is NULL. The wasNull check is needed because getInt
	 * alone would report that NULL as 0. The exception is raised inside the try, so finally still
	 * cleans up.
	 */
	public Integer getNextLocalMessageId(int communityId) throws P1APIException, P1APINullException {
		Integer localMessageId = null;
		
		P1DBConnection conn2 = getConnection();
		ResultSet rs = null;
		
		try {
			conn2.pbtGetNextLocalMessageId.clearParameters();
			conn2.pbtGetNextLocalMessageId.setInt(1, communityId);
			rs = conn2.pbtGetNextLocalMessageId.executeQuery();
	
			if (rs.next()) {
				int tempLocalMessageId = rs.getInt("n_LocalMessageId");
				
				if (rs.wasNull()) 
					throw new P1APINullException("n_LocalMessageId is null");				
				else
					localMessageId = new Integer(tempLocalMessageId);
				}		

			else
				localMessageId = null;		
			}		
		
		catch (SQLException e) {
			// SQL errors carry the community id as a suffix; id 12 adds ". Community ID: 12".
			throwP1APIException(conn2, e, ". Community ID: " + communityId);
			}
		
		finally {
			cleanUp(conn2, rs);
			}
		
		return localMessageId;
		}



	/**
	 * Returns the binary stream of the vb_LocalMessageHeaderBLOB column from the first row, or
	 * null when no row matches the id.
	 */
	public InputStream getLocalMessageHeaderBLOB(int localMessageId) throws P1APIException {
		InputStream stream = null;

		P1DBConnection conn2 = getConnection();
		ResultSet rs = null;
		
		try {
			conn2.pbtGetLocalMessageHeaderBLOB.clearParameters();
			conn2.pbtGetLocalMessageHeaderBLOB.setInt(1, localMessageId);
			rs = conn2.pbtGetLocalMessageHeaderBLOB.executeQuery();
	
			if (rs.next()) {
				stream = rs.getBinaryStream("vb_LocalMessageHeaderBLOB");
				}		
			}		
		
		catch (SQLException e) {
			throwP1APIException(conn2, e);
			}
		
		finally {
			cleanUp(conn2, rs);
			}
		
		return stream;
		}



	/**
	 * Returns the path column for the local message, or null when no row matches or the value is
	 * NULL.
	 */
	public String getLocalMessageDataBLOBPath(int localMessageId) throws P1APIException {
		String path = null;

		P1DBConnection conn2 = getConnection();
		ResultSet rs = null;
		
		try {
			conn2.pbtGetLocalMessageDataBLOBPath.clearParameters();
			conn2.pbtGetLocalMessageDataBLOBPath.setInt(1, localMessageId);
			rs = conn2.pbtGetLocalMessageDataBLOBPath.executeQuery();
	
			if (rs.next()) {
				path = rs.getString("sz_LocalMessageDataBLOBPath");
				}		
			}		
		
		catch (SQLException e) {
			throwP1APIException(conn2, e);
			}
		
		finally {
			cleanUp(conn2, rs);
			}
		
		return path;
		}



	/**
	 * Defaults to false when no row comes back. The debug line prints only after cleanup, and only
	 * when both Main.debugOn and the flag are true.
	 */
	public boolean autoProcessesQuitRequested() throws P1APIException {
		boolean shutdown = false;

		P1DBConnection conn2 = getConnection();
		ResultSet rs = null;
		
		try {
			rs = conn2.pbtAutoProcessesQuitRequested.executeQuery();
	
			if (rs.next()) {
				shutdown = rs.getBoolean("b_AutoProcessesQuitRequested");			

				}				
			}
		
		catch (SQLException e) {
			throwP1APIException(conn2, e);
			}
		
		finally {
			cleanUp(conn2, rs);
			}	
		
		if (Main.debugOn && shutdown)
			System.out.println("P1API: shutdown");
		
		return shutdown;
		}



	/**
	 * Binds the local id, the global id and the split count in that order, and executes without
	 * reading a result.
	 */
	public void markLocalMessageAsSent(int localMessageId, String globalMessageId, int splitCount)
			throws P1APIException {

		P1DBConnection conn2 = getConnection();
		
		try {
			conn2.pbtMarkLocalMessageAsSent.clearParameters();
			conn2.pbtMarkLocalMessageAsSent.setInt(1, localMessageId);
			conn2.pbtMarkLocalMessageAsSent.setString(2, globalMessageId);
			conn2.pbtMarkLocalMessageAsSent.setInt(3, splitCount);
			conn2.pbtMarkLocalMessageAsSent.execute();
			}		
		
		catch (SQLException e) {
			throwP1APIException(conn2, e);
			}
		
		finally {
			cleanUp(conn2);
			}
		
		}









	/**
	 * Inner, non-static holder for one row of a next-message query. getNextMessage and
	 * getNextRestoreMessage fill it field by field, and its fields are package-private with no
	 * accessors.
	 */
	public class Message {
		int localId;
		/**
		 * Set only by getNextMessage; getNextRestoreMessage leaves it at 0.
		 */
		int localversionId;
		String globalId;
		/**
		 * Raw bytes of the sz_HeaderBlob column; null when that column is NULL.
		 */
		byte[] headerBlob;
		String dataBlobPath;
 		/**
 		 * markAsSent passes this value on unchanged.
 		 */
 		int splitCount;
		boolean shouldCompress;
		int fileSize;
		String dbBlobPath;
		}
		



	/**
	 * Returns null when no row comes back; otherwise returns a Message filled from the first row.
	 * Only n_LocalMessageId is checked for NULL. JDBC reads a NULL in the other int or boolean
	 * columns as 0 or false, and a NULL in the text or byte columns as null.
	 */
	public Message getNextMessage(int communityId, String newGlobalMessageId) throws P1APIException, P1APINullException {

		P1DBConnection conn2 = getConnection();
		ResultSet rs = null;
		Message result = null;

		try {
			conn2.pbtGetNextMessage.clearParameters();
			conn2.pbtGetNextMessage.setInt(1, communityId);
			conn2.pbtGetNextMessage.setString(2, newGlobalMessageId);
			rs = conn2.pbtGetNextMessage.executeQuery();
	
			if (rs.next()) {
				result = new Message();
				
				
				result.localId = rs.getInt("n_LocalMessageId");
				
				// This check must come directly after the getInt it tests, because wasNull reports
				// on the most recent column read.
				if (rs.wasNull()) 
					throw new P1APINullException("n_LocalMessageId is null");				

				result.localversionId = rs.getInt("n_LocalVersionId");
				
				result.globalId = rs.getString("sz_GlobalMessageId");
				result.headerBlob = rs.getBytes("sz_HeaderBlob");
				result.dataBlobPath = rs.getString("sz_DataBlobPath");
				result.splitCount = rs.getInt("n_SplitCount");
				result.shouldCompress = rs.getBoolean("b_ShouldCompress");
				result.fileSize = rs.getInt("n_FileSize");
				result.dbBlobPath = rs.getString("sz_dbBlobPath");
				
				}		
			}		
		
		catch (SQLException e) {
			throwP1APIException(conn2, e);
			}
		
		finally {
			cleanUp(conn2, rs);
			}
		
		return result;
		}



	/**
	 * Binds the community, the blob path, the split index and the compress flag in that order.
	 * Returns sz_splitBlobPath from the first row, or null when there is no row or the value is
	 * NULL.
	 */
	public String getNextBlobSplit(int communityId, String dataBlobPath, int splitIndex, boolean compress)
			throws P1APIException, P1APINullException {

		String splitPath = null;

		P1DBConnection conn2 = getConnection();
		ResultSet rs = null;
		
		try {
			conn2.pbtGetNextBlobSplit.clearParameters();
			conn2.pbtGetNextBlobSplit.setInt(1, communityId);
			conn2.pbtGetNextBlobSplit.setString(2, dataBlobPath);
			conn2.pbtGetNextBlobSplit.setInt(3, splitIndex);
			conn2.pbtGetNextBlobSplit.setBoolean(4, compress);
			rs = conn2.pbtGetNextBlobSplit.executeQuery();
	
			if (rs.next()) {
				splitPath = rs.getString("sz_splitBlobPath");

				if (rs.wasNull())
					splitPath = null;
				
				}		
			}		
		
		catch (SQLException e) {
			throwP1APIException(conn2, e);
			}
		
		finally {
			cleanUp(conn2, rs);
			}		
		
		return splitPath;
		}



	/**
	 * community must not be null, because its id is read to bind parameter 2 after the connection
	 * is taken. The finally block still hands the connection back if that read fails.
	 */
	public void displayInfoMessage(String message, CommunityData community, boolean showCancel, int secondsRemaining)
			throws P1APIException {

		P1DBConnection conn2 = getConnection();
		ResultSet rs = null;
		
		try {
			conn2.pbtDisplayInfoMessage.clearParameters();
			conn2.pbtDisplayInfoMessage.setString(1, message);
			conn2.pbtDisplayInfoMessage.setInt(2, community.id);
			conn2.pbtDisplayInfoMessage.setBoolean(3, showCancel);
			conn2.pbtDisplayInfoMessage.setInt(4, secondsRemaining);
			conn2.pbtDisplayInfoMessage.execute();
			}		
		
		catch (SQLException e) {
			throwP1APIException(conn2, e);
			}
		
		finally {
			cleanUp(conn2, rs);
			}
		
		}



	/**
	 * Runs the profiling start statement with no parameters; stopProfiling is the matching call
	 * that binds a comment.
	 */
	public void startProfiling() throws P1APIException {
		P1DBConnection conn2 = getConnection();
		
		try {
			conn2.pbtStartProfiling.clearParameters();
			conn2.pbtStartProfiling.execute();
			}
		catch (SQLException e) {
			throwP1APIException(conn2, e);
			}
		finally {
			cleanUp(conn2);
			}
		}



	public void stopProfiling(String comment) throws P1APIException {
		P1DBConnection conn2 = getConnection();
		
		try {
			conn2.pbtStopProfiling.clearParameters();
			conn2.pbtStopProfiling.setString(1, comment);
			conn2.pbtStopProfiling.execute();
			}
		catch (SQLException e) {
			throwP1APIException(conn2, e);
			}
		finally {
			cleanUp(conn2);
			}
		}



	/**
	 * Forwards the Message's localId, globalId and splitCount, so a Message from getNextMessage
	 * can be marked without unpacking it.
	 */
	public void markAsSent(Message message) throws P1APIException {		
		markLocalMessageAsSent(message.localId, message.globalId, message.splitCount);
		}



	/**
	 * Runs pbtSetStatusOfAllMessagesToNew for the community and discards the update count; errors
	 * name the community id.
	 */
	public void setStatusOfMessageToNew(int communityId) throws P1APIException, P1APINullException {
		P1DBConnection conn2 = getConnection();
		
		try {
			conn2.pbtSetStatusOfAllMessagesToNew.clearParameters();
			conn2.pbtSetStatusOfAllMessagesToNew.setInt(1, communityId);
			conn2.pbtSetStatusOfAllMessagesToNew.executeUpdate();
			}		
		
		catch (SQLException e) {
			throwP1APIException(conn2, e, ". Community ID: " + communityId);
			}
		
		finally {
			cleanUp(conn2);
			}
		
		}



	/**
	 * Binds the version id, blob path, community id and split count in that order; errors name the
	 * version id.
	 */
	public void updateVersionBLOB(int versionId, String blobPath, int communityId, int splitCount) throws P1APIException {
		P1DBConnection conn2 = getConnection();
		
		try {
			conn2.pbtUpdateVersionBLOB.clearParameters();
			conn2.pbtUpdateVersionBLOB.setInt(1, versionId);
			conn2.pbtUpdateVersionBLOB.setString(2, blobPath);
			conn2.pbtUpdateVersionBLOB.setInt(3, communityId);
			conn2.pbtUpdateVersionBLOB.setInt(4, splitCount);
			conn2.pbtUpdateVersionBLOB.executeUpdate();
			}		
		
		catch (SQLException e) {
			throwP1APIException(conn2, e, ". Version ID: " + versionId);
			}
		
		finally {
			cleanUp(conn2);
			}
		
		}



	/**
	 * Returns n_success from the first result row. No row and a NULL value both give 0, the same
	 * as a reported 0.
	 */
	public int updateSplitBLOB(int communityId, String splitPath, String blobPath, boolean compressed, int versionId, boolean lastSplit)
			throws P1APIException {
		int result = 0;
		
		P1DBConnection conn2 = getConnection();
		ResultSet rs = null;
		
		try {
			conn2.pbtUpdateSplitBLOB.clearParameters();
			conn2.pbtUpdateSplitBLOB.setInt(1, communityId);
			conn2.pbtUpdateSplitBLOB.setString(2, splitPath);
			conn2.pbtUpdateSplitBLOB.setString(3, blobPath);
			conn2.pbtUpdateSplitBLOB.setBoolean(4, compressed);
			conn2.pbtUpdateSplitBLOB.setInt(5, versionId);
			conn2.pbtUpdateSplitBLOB.setBoolean(6, lastSplit);
			rs = conn2.pbtUpdateSplitBLOB.executeQuery();
	
			if (rs.next()) {
				result = rs.getInt("n_success");
				
				if (rs.wasNull())
					result = 0;				
				}		
			}		
		
		catch (SQLException e) {
			throwP1APIException(conn2, e);
			}
		
		finally {
			cleanUp(conn2, rs);
			}
		
		return result;
		}



	/**
	 * Binds the version id before the community id, the same order as the method's arguments.
	 */
	public void setVersionOnServerDeleted(int versionId, int communityId)
			throws P1APIException {

		P1DBConnection conn2 = getConnection();
		
		try {
			conn2.pbtSetVersionOnServerDeleted.clearParameters();
			conn2.pbtSetVersionOnServerDeleted.setInt(1, versionId);
			conn2.pbtSetVersionOnServerDeleted.setInt(2, communityId);
			conn2.pbtSetVersionOnServerDeleted.executeUpdate();
			}		
		
		catch (SQLException e) {
			throwP1APIException(conn2, e, ". Version ID: " + versionId);
			}
		
		finally {
			cleanUp(conn2);
			}
		}



	/**
	 * Records the success flag for the community's communication; errors carry the id with the
	 * suffix ". comid ID: ".
	 */
	public void setCommunicationTimeStamp(int communityid, boolean successful) throws P1APIException {		
		P1DBConnection conn2 = getConnection();
		
		try {
			conn2.pbtSetCommunicationTimeStamp.clearParameters();
			conn2.pbtSetCommunicationTimeStamp.setInt(1, communityid);
			conn2.pbtSetCommunicationTimeStamp.setBoolean(2, successful);
			conn2.pbtSetCommunicationTimeStamp.executeUpdate();
			}		
		
		catch (SQLException e) {
			throwP1APIException(conn2, e, ". comid ID: " + communityid);
			}
		
		finally {
			cleanUp(conn2);
			}
		}



	/**
	 * Passes the path and the compress flag to the statement for the community and discards the
	 * update count.
	 */
	public void CompressAndCrypt(int communityId, String path, boolean compress)
			throws P1APIException {		
		
		P1DBConnection conn2 = getConnection();
		
		try {
			conn2.pbtCompressAndCrypt.clearParameters();
			conn2.pbtCompressAndCrypt.setInt(1, communityId);
			conn2.pbtCompressAndCrypt.setString(2, path);
			conn2.pbtCompressAndCrypt.setBoolean(3, compress);
			conn2.pbtCompressAndCrypt.executeUpdate();
			}		
		
		catch (SQLException e) {
			throwP1APIException(conn2, e, ". comid ID: " + communityId);
			}
		
		finally {
			cleanUp(conn2);
			}
		}



	/**
	 * Runs a command string through the inherited executeQuery and returns the open result set,
	 * which the caller must close, as getBoolean and getRowCount do. Failures are rethrown with no
	 * connection to flag.
	 */
	public ResultSet doQuery(String activity) throws P1APIException {
		ResultSet result = null;
		
		try {
			result = executeQuery(activity);
			}
		catch (SQLException e) {
			throwP1APIException(null, e);
			}
		
		return result;
		}



	/**
	 * Returns the inherited executeUpdate count; the command-string setters below ignore it.
	 */
	public int doUpdate(String activity) throws P1APIException {
		int result = 0;
		
		try {
			result = executeUpdate(activity);
			}
		catch (SQLException e) {
			throwP1APIException(null, e);
			}
		
		return result;
		}



	/**
	 * Needs a PBResultSet, because it casts to read the row count. It closes the set in finally,
	 * so the set cannot be read after this call.
	 */
	public int getRowCount(ResultSet rs) throws P1APIException {
		int result = 0;
		
		try {
			result = ((PBResultSet) rs).getRowCount();
			}
		catch (SQLException e) {
			throwP1APIException(null, e);
			}
		finally {
			cleanUp(rs);
			}
		
		return result;
		}



	/**
	 * Reads fieldName from the first row only and returns false when the set is empty; the set is
	 * closed either way.
	 */
	public boolean getBoolean(ResultSet rs, String fieldName) throws P1APIException {
		boolean result = false;
		
		try {
			if (rs.next()) {
				result = rs.getBoolean(fieldName);
				}
			}
		catch (SQLException e) {
			throwP1APIException(null, e);
			}
		finally {
			cleanUp(rs);
			}
		
		return result;
		}




	/**
	 * Builds a command that assigns the function result to tmp_result and ends with
	 * P1DBConnection.load. For community 5 this gives tmp_result :=
	 * P1Messages:c_isRestoreRequired((int) 5), and then b_Required is read from the first row.
	 */
	public boolean isRestoreRequired(int communityId) throws P1APIException {
		return getBoolean(doQuery("tmp_result := P1Messages:c_isRestoreRequired((int) " + communityId + ")" + P1DBConnection.load), "b_Required");		
		}



	/**
	 * Integer arguments go into the command unquoted; 3 and 60 give
	 * P1Messages:v_setReadInterval(3, 60) followed by exec.
	 */
	public void setReadInterval(int communityId, int readInterval) throws P1APIException {
		doUpdate("P1Messages:v_setReadInterval(" + communityId + ", " + readInterval + ")" + P1DBConnection.exec);		
		}



	/**
	 * The flag is written as 1 or 0; online true for community 4 gives P1Messages:v_setOnline(4,
	 * 1).
	 */
	public void setOnline(int communityId, boolean online) throws P1APIException {
		doUpdate("P1Messages:v_setOnline(" + communityId + ", " + (online ? "1" : "0") + ")" + P1DBConnection.exec);		
		}



	/**
	 * The four size values are passed as quoted text, each run through escapeLiteral, while the
	 * community id stays a bare number.
	 */
	public void setServerStorageInfo(int communityId, String volumeMax, String volumeUsed, String transferMax, String transferUsed) throws P1APIException {
		doUpdate("P1Messages:v_setServerStorageInfo(" + communityId + ", '" + escapeLiteral(volumeMax) + "', '" + escapeLiteral(volumeUsed) + "', '" + escapeLiteral(transferMax) + "', '" + escapeLiteral(transferUsed) + "')" + P1DBConnection.exec);		
		}



	/**
	 * The restore state is written as a bare number and the URL as an escaped, quoted string.
	 */
	public void setRestoreState(int communityId, int restoreState, String restoreURL) throws P1APIException {
		doUpdate("P1Messages:v_setRestoreState(" + communityId + ", " + restoreState + ", '" + escapeLiteral(restoreURL) + "')" + P1DBConnection.exec);		
		}



	/**
	 * The recovery number is written unquoted and both positions are quoted after escapeLiteral.
	 */
	public void setRestoreRequired(int communityId, int recoveryNumber, String recoveryPosition, String position) throws P1APIException {
		doUpdate("P1Messages:v_setRestoreRequired(" + communityId + ", " + recoveryNumber + ", '" + escapeLiteral(recoveryPosition) + "', '" + escapeLiteral(position) + "')" + P1DBConnection.exec);		
		}



	/**
	 * The global id and the next position are both quoted after escapeLiteral.
	 */
	public void markAsRecovered(int communityId, String globalId, String nextPosition) throws P1APIException {
		doUpdate("P1Messages:v_markAsRecovered(" + communityId + ", '" + escapeLiteral(globalId) + "', '" + escapeLiteral(nextPosition) + "')" + P1DBConnection.exec);		
		}



	/**
	 * Both state numbers go into the command unquoted, in the order from and then to.
	 */
	public void setSpaceDeleted(int communityId, int fromState, int toState) throws P1APIException {
		doUpdate("P1Messages:v_setSpaceDeleted(" + communityId + ", " + fromState + ", " + toState + ")" + P1DBConnection.exec);		
		}



	public void setSpaceStatus(int communityId, int spaceStatus) throws P1APIException {
		doUpdate("P1Messages:v_setSpaceStatus(" + communityId + ", " + spaceStatus + ")" + P1DBConnection.exec);		
		}



	/**
	 * Unlike the other statement calls, this returns the open result set, and the caller must
	 * close it. takeResult is called on the statement right after it executes, before
	 * cleanUp(conn2) handles the connection.
	 */
	public ResultSet getNextVersionsNeedingBLOBs(int communityId) throws P1APIException {
		ResultSet result = null;
		
		P1DBConnection conn2 = getConnection();
		
		try {
			conn2.pbtNextVersionsNeedingBLOBs.clearParameters();
			conn2.pbtNextVersionsNeedingBLOBs.setInt(1, communityId);
			result = conn2.pbtNextVersionsNeedingBLOBs.executeQuery();
			((PBStatement) conn2.pbtNextVersionsNeedingBLOBs).takeResult();			
			}		
		
		catch (SQLException e) {
			// marked before it goes back to the pool, where another thread may take it
			conn2.errorOccurred();
			// Closes any result and hands back the connection here, because this method has no
			// finally block.
			cleanUp(conn2, result);
			// Passes null so the connection, already flagged and possibly back in the pool, is not
			// touched again.
			throwP1APIException(null, e);
			}
		
		// Reached only on success, because the catch block always throws; the result set stays
		// open for the caller.
		cleanUp(conn2);		
		
		return result;
		}



	/**
	 * Maps the row the same way as getNextMessage but through a doQuery command string, so no
	 * connection is borrowed here and only the result set is closed. localversionId is not read
	 * and stays 0.
	 */
	public Message getNextRestoreMessage(int communityId) throws P1APIException, P1APINullException {
		ResultSet rs = null;
		Message result = null;
		
		try {
			rs = doQuery("tmp_result := P1Messages:c_getNextRestoreMessage((int) " + communityId + ")" + P1DBConnection.load);
	
			if (rs.next()) {
				result = new Message();
				
				
				result.localId = rs.getInt("n_LocalMessageId");
				
				if (rs.wasNull()) 
					throw new P1APINullException("n_LocalMessageId is null");				

				result.globalId = rs.getString("sz_GlobalMessageId");
				result.headerBlob = rs.getBytes("sz_HeaderBlob");
				result.dataBlobPath = rs.getString("sz_DataBlobPath");
				result.splitCount = rs.getInt("n_SplitCount");
				result.shouldCompress = rs.getBoolean("b_ShouldCompress");
				result.fileSize = rs.getInt("n_FileSize");
				result.dbBlobPath = rs.getString("sz_dbBlobPath");
				
				}		
			}		
		
		catch (SQLException e) {
			throwP1APIException(null, e);
			}
		
		finally {
			cleanUp(rs);
			}
		
		return result;
		}


	}
