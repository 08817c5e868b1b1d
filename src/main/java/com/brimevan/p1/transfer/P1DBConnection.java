/*
 * Opens a database connection for the transfer code and prepares one statement for each P1Messages
 * procedure it calls, exposing them as public fields for callers to bind and execute. A marker
 * file, checked once when the class loads, decides which suffixes end every statement text. After
 * preparing, open points the procedure-side debug log at a file named after the connection. close
 * releases the statements before closing the base connection, so the fields are only usable
 * between open and close.
 */
package com.brimevan.p1.transfer;

import com.brimevan.p1.DBConnection;
import com.brimevan.p1.DBConnectionPool;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class P1DBConnection extends DBConnection {
    /**
     * These suffixes are appended to every statement text: load follows statements that assign
     * tmp_result, and exec follows those that do not. They are set once per class load, so every
     * connection in the process gets the same pair, and changing them later does not affect
     * statements already prepared.
     */
    public static String load, exec;

    static {
        // The path is relative, so it resolves against the process's working directory. When the
        // file exists, value-returning statements end with ";return_tmp_result();" and the others
        // with ";"; otherwise both suffixes are empty.
        if (new File("use_pbvm_v43.txt").exists()) {
            load = ";return_tmp_result();";
            exec = ";";
        } else {
            load = "";
            exec = "";
        }
    }

    /**
     * These fields stay null until open runs. A PreparedStatement keeps its bound parameters
     * between executions, so callers should clear or rebind every placeholder before reuse, as
     * open does with pbtSetDebugLog.
     */
    public PreparedStatement pbtGetCommunityData;
    public PreparedStatement pbtGetLastGlobalPosition;
    public PreparedStatement pbtProcessServerMessage;
    public PreparedStatement pbtGetNextLocalMessageId;
    public PreparedStatement pbtGetLocalMessageHeaderBLOB;
    public PreparedStatement pbtGetLocalMessageDataBLOBPath;
    public PreparedStatement pbtMarkLocalMessageAsSent;
    public PreparedStatement pbtSetLastGlobalMessageId;
    public PreparedStatement pbtIsMessageFromThisUser;
    public PreparedStatement pbtFileAutoCommit;
    public PreparedStatement pbtNewFileAutoCommit;
    public PreparedStatement pbtPBMessageTransfer;
    public PreparedStatement pbtAutoProcessesQuitRequested;
    public PreparedStatement pbtSetDebugLog;
    public PreparedStatement pbtGetNextMessage;
    public PreparedStatement pbtGetNextBlobSplit;
    public PreparedStatement pbtResetSingleMessageTransfer;
    public PreparedStatement pbtGetSingleMessageTransferStatus;
    public PreparedStatement pbtGetSetting;
    public PreparedStatement pbtDisplayInfoMessage;
    public PreparedStatement pbtStartProfiling;
    public PreparedStatement pbtStopProfiling;
    public PreparedStatement pbtSetStatusOfAllMessagesToNew;
    public PreparedStatement pbtUpdateVersionBLOB;
    public PreparedStatement pbtUpdateSplitBLOB;
    public PreparedStatement pbtNextVersionsNeedingBLOBs;
    public PreparedStatement pbtSetVersionOnServerDeleted;
    public PreparedStatement pbtSetCommunicationTimeStamp;
    public PreparedStatement pbtCompressAndCrypt;

    public P1DBConnection(DBConnectionPool connectionPool, String connectionName) throws SQLException {
        super(connectionPool, connectionName);
    }

    /**
     * conn is used right after super.open(), so the statements are prepared against whatever
     * connection that call leaves in conn.
     */
    protected void open() throws SQLException {
        super.open();

        // Each text calls a P1Messages procedure, with casts such as (int)? giving each
        // placeholder's type. Every c_ procedure assigns tmp_result and takes load, and every v_
        // procedure takes exec. For example, with the marker file present this becomes
        // "P1Messages:v_resetSingleMessageTransfer( (int)?, (int)? );".
        pbtResetSingleMessageTransfer = conn.prepareStatement("P1Messages:v_resetSingleMessageTransfer( (int)?, (int)? )" + exec);
        pbtGetSingleMessageTransferStatus = conn.prepareStatement("tmp_result := P1Messages:c_getSingleMesgTransferStatus( (int)? )" + load);
        pbtSetLastGlobalMessageId = conn.prepareStatement("P1Messages:v_setLastGlobalMessageId( (int)?, (varchar)? )" + exec);
        pbtGetCommunityData = conn.prepareStatement("tmp_result := P1Messages:c_getCommunityData()" + load);
        pbtGetLastGlobalPosition = conn.prepareStatement("tmp_result := P1Messages:c_getGlobalPosition( (int)? )" + load);
        pbtProcessServerMessage = conn.prepareStatement(
                "P1Messages:v_processServerMessage( (int)?, (varchar)?, (varchar)?, (varchar)?, (boolean)? )" + exec);
        pbtGetNextLocalMessageId = conn.prepareStatement("tmp_result := P1Messages:c_getNextLocalMessageId( (int)? )" + load);
        pbtGetLocalMessageHeaderBLOB = conn.prepareStatement("tmp_result := P1Messages:c_getLocalMessageHeaderBLOB( (int) ? )" + load);
        pbtGetLocalMessageDataBLOBPath = conn.prepareStatement("tmp_result := P1Messages:c_getLocalMessageDataBLOBPath( (int) ? )" + load);
        // The first argument is the fixed $false, so only three placeholders remain, and parameter
        // index 1 binds the int that follows it.
        pbtMarkLocalMessageAsSent = conn.prepareStatement("P1Messages:v_markLocalMessageAsSent($false, (int)?, (varchar)?, (int)? )" + exec);
        pbtIsMessageFromThisUser = conn.prepareStatement("tmp_result := P1Messages:c_isMessageFromThisUser( (int)?, (varchar)? )" + load);
        pbtFileAutoCommit = conn.prepareStatement("tmp_result := P1Messages:c_performFileAutoCommit() " + load);
        pbtNewFileAutoCommit = conn.prepareStatement("tmp_result := P1Messages:c_performNewFileAutoCommit()" + load);
        pbtPBMessageTransfer = conn.prepareStatement("P1Messages:v_performPBMessageTransfer()" + exec);
        pbtAutoProcessesQuitRequested = conn.prepareStatement("tmp_result := P1Messages:c_autoProcessesQuitRequested()" + load);
        pbtGetNextMessage = conn.prepareStatement("tmp_result := P1Messages:c_getNextMessage((int) ?, (varchar) ?)" + load);
        pbtGetNextBlobSplit = conn.prepareStatement("tmp_result := P1Messages:c_getNextBlobSplit((int) ?, (varchar) ?, (int) ?, (boolean) ?)" + load);
        pbtSetDebugLog = conn.prepareStatement("P1Messages:v_setDebugLog((varchar) ?)" + exec);
        pbtGetSetting = conn.prepareStatement("tmp_result := P1Messages:c_GetSetting( (varchar) ?)" + load);
        pbtDisplayInfoMessage = conn.prepareStatement("P1Messages:v_displayInfoMessage( (varchar)?, (int)?, (boolean)?, (int)? )" + exec);
        pbtStartProfiling = conn.prepareStatement("P1Messages:v_startProfiling()" + exec);
        pbtStopProfiling = conn.prepareStatement("P1Messages:v_stopProfiling( (varchar)?)" + exec);
        pbtSetStatusOfAllMessagesToNew = conn.prepareStatement("P1Messages:v_setStatusOfAllMessagesToNew((int) ?)" + exec);
        pbtUpdateVersionBLOB = conn.prepareStatement("P1Messages:v_updateVersionBLOB((int) ?, (varchar) ?, (int) ?, (int) ?)" + exec);
        pbtUpdateSplitBLOB = conn.prepareStatement(
                "tmp_result := P1Messages:c_updateSplitBLOB((int) ?, (varchar) ?, (varchar) ?, (boolean) ?, (integer) ?, (boolean) ?)" + load);
        pbtNextVersionsNeedingBLOBs = conn.prepareStatement("tmp_result := P1Messages:c_getNextVersionsNeedingBLOBs((int) ?)" + load);
        pbtSetVersionOnServerDeleted = conn.prepareStatement("P1Messages:v_setVersionOnServerDeleted((int) ?, (int) ?)" + exec);
        pbtSetCommunicationTimeStamp = conn.prepareStatement("P1Messages:v_setCommunicationTimeStamp((int) ?, (boolean)?)" + exec);
        pbtCompressAndCrypt = conn.prepareStatement("P1Messages:v_CompressAndCrypt((int) ?, (varchar) ?, (boolean) ?)" + exec);

        // Each connection logs to a file named after itself, for example a connection named
        // SpaceTask-2 would log to SpaceTask-2.log.
        String logFileName = getName() + ".log";
        // This must come after pbtSetDebugLog is prepared above. clearParameters drops any earlier
        // binding before index 1 gets the file name. If execute fails, the SQLException leaves
        // open with all statements already prepared.
        pbtSetDebugLog.clearParameters();
        pbtSetDebugLog.setString(1, logFileName);
        pbtSetDebugLog.execute();
    }

    /**
     * Exceptions from closing the statements are discarded so that super.close() still runs. If
     * open never ran, the null fields raise a NullPointerException, which is caught the same way.
     */
    public void close() throws SQLException {
        try {
            pbtResetSingleMessageTransfer.close();
            pbtGetSingleMessageTransferStatus.close();
            pbtSetLastGlobalMessageId.close();

            pbtGetCommunityData.close();
            pbtGetLastGlobalPosition.close();
            pbtProcessServerMessage.close();
            pbtGetNextLocalMessageId.close();
            pbtGetLocalMessageHeaderBLOB.close();
            pbtGetLocalMessageDataBLOBPath.close();
            pbtMarkLocalMessageAsSent.close();
            pbtIsMessageFromThisUser.close();
            pbtFileAutoCommit.close();
            pbtNewFileAutoCommit.close();
            pbtPBMessageTransfer.close();
            pbtAutoProcessesQuitRequested.close();
            pbtGetNextMessage.close();
            pbtGetNextBlobSplit.close();
            pbtSetDebugLog.close();
            pbtGetSetting.close();
            pbtDisplayInfoMessage.close();
            pbtStartProfiling.close();
            pbtStopProfiling.close();
            pbtSetStatusOfAllMessagesToNew.close();
            pbtUpdateVersionBLOB.close();
            pbtUpdateSplitBLOB.close();
            pbtNextVersionsNeedingBLOBs.close();
            pbtSetVersionOnServerDeleted.close();
            pbtSetCommunicationTimeStamp.close();
            pbtCompressAndCrypt.close();
        }
        catch (Exception ex) {
        }

        super.close();
    }
}
