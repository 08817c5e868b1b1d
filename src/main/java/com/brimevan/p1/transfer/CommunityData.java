package com.brimevan.p1.transfer;

import com.brimevan.p1.P1Util;

import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CommunityData
{
    // informational data on the community
    public String       title = null;			// Name of the community.
    public MessageQueue server = null;			// The message queue, for the server.
    public int          id = 0;					// The community ID.
    public int          BlobsToDownload = 0;	// If we have any lost BLOBs to download/fix.
    public String       uri = null;				// The server URI.
    public byte[]       key;					// The communication key.
    public String       fileservercache = null;	// The local file server cache directory.
    private int         recoveryNumber;			// The current recovery number for the community.
    private String      recoveryPosition;		// The current recovery position.
    private boolean     recoveryRequired;		// True if we know the current recovery is wrong.

    public void printSpace(String message)
    {
        System.out.println("Space: "+title+" ("+id+")"+(message==null?"":" "+message));
    }

    // data used to control program operation

    public boolean      readMessagesNow = false; 		// Pull messages off the server NOW!
    public int          refreshPeriod = 30000;			// The number of millisecs pause when we consider a server is refreshed.
    public int          timeoutSleep = 10000;			// The time to sleep when we get an link failure.
    /**
     * Derived from refreshPeriod at construction: 10 * 30000 = 300000 ms.
     */
    public int          errorSleepTime = 10*refreshPeriod; // The time to sleep when we get an unhandled error.
    /**
     * In seconds: 30000 / 1000 = 30.
     */
    public int          MIN_READ_PAUSE = refreshPeriod/1000; // The minimum time between checking for messages on the server.
    public int          MAX_READ_PAUSE = 300;			// The maximum time between checking for messages on the server.
    public int          currentReadPause = MIN_READ_PAUSE; // The current Read pause for this server.
    public double       PERC_TIME_INCREASE = 1.0;		// The percentage increase on the last wait.
    public int          OFFLINE_PAUSE_TIME = 45;		// The amount of seconds to wait between checks on an offline space.
    public boolean      readerEnabled = true;
    public CommunityThread reader = null;
    public boolean      readerBusy = false;
    public boolean      writerEnabled = true;
    public CommunityThread writer = null;
    public boolean      loaderEnabled = true;
    public CommunityThread loader = null;
    public boolean      NewSpaceSync = false;

    // data which gets updated on the server

    public int          deleteOnServer = 0; 		// Indicates status on the server of the communities deletion.
                                                    // 0 = Not Deleted; 1 = Marked for Deletion; 2 = Confirmed Marked for Deletion; 3 = Client knows its deleted;
    // 4 = Client wants to delete; 5 = Server wants to delete; 6 = Server is safe to delete
    public int          spaceStatus = 0;			// Indicates the status on the server of the community.
    private boolean     online = true;				// Indicates if the space has been marked as online on the server.
    private static final int SPACE_ENABLED   = 0x0000;	// We can write to and read from the server.
    private static final int SPACE_BLOCKED   = 0x0001;	// We can not write to the server.
    private static final int SPACE_HOLDING   = 0x0002;	// We are holding incoming and outgoing messages for a while (not used by us).
    public static final int SPACE_DELETED   = 0x0004;	// Status is deleted.
    public static final int SPACE_DISK_FULL  = 0x0008;	// Out of storage space flag.
    public static final int SPACE_REPOS_FULL = 0x0010;	// Reposession flag is set.
    public static final int SPACE_TRAFFIC_FULL= 0x0020;	// Traffic limit exceeded flag is set.
    private static final int SPACE_DISABLED   = 0x0040; // Space is disabled.
    private static final int SPACE_READONLY   = 0x0080; // Space is read only.
    public static final int SPACE_STOPPED    = 0x0100;	// Server is stopped.
    private static final int SPACE_RESTORING   = 0x0200; // Server is restoring.
    public static final int SPACE_REMOVED    = 0x0400;  // Server is removed client side.
    public static final int SPACE_LOGIN_FAILED = 0x0800;// Login has failed.
    public static final int SPACE_ALL_MESSAGES = 0x0FFF;// Every status bit.

    // function return values

    public static final int TRANSFER_MODE = 0;
    public static final int RECOVERY_MODE = 1;
    public static final int RESTORE_MODE  = 2;

    public CommunityData(ResultSet row) throws SQLException, IOException, URISyntaxException, 
    InstantiationException, IllegalAccessException, P1Exception
    {
        String initialPosition = null;

        id = row.getInt("ID");
        title = row.getString("Title");
        // The connection string is trimmed here, so a null ConnectionStr column fails with an
        // exception before any other field is read.
        uri = row.getString("ConnectionStr").trim();
        key = row.getBytes("vb_CommunityMessageKey");
        readMessagesNow = (row.getInt("SingleMessageTransfer") > 0);

        // Every column read in this block is optional: if any of them is missing, the recovery
        // state is reset and the space still loads with whatever fields were already read.
        try
        {
            fileservercache = row.getString("LocalFileServerCache");
            if (row.wasNull())
                fileservercache = null;
            else
                fileservercache = fileservercache.trim();
            recoveryNumber = row.getInt("n_RecoveryNumber");
            if (row.wasNull())
                recoveryNumber = 0;
            recoveryPosition = row.getString("sz_recoveryPosition");
            if (row.wasNull())
                recoveryPosition = null;
            else
                recoveryPosition = recoveryPosition.trim();
            recoveryRequired = row.getBoolean("b_RecoveryRequired");
            if (row.wasNull())
                recoveryRequired = false;
            initialPosition = row.getString("sz_GlobalPosition");
            if (row.wasNull())
                initialPosition = null;
            else
                initialPosition = initialPosition.trim();

            // Clamps the stored interval to MIN_READ_PAUSE..MAX_READ_PAUSE (seconds); with the
            // default refreshPeriod of 30000 ms the range is 30..300.
            currentReadPause = row.getInt("Interval");
            if (row.wasNull() || currentReadPause < MIN_READ_PAUSE)
                currentReadPause = MIN_READ_PAUSE;
            else if (currentReadPause > MAX_READ_PAUSE)
                currentReadPause = MAX_READ_PAUSE;

            deleteOnServer = row.getInt("n_Deleted");
            if (row.wasNull())
                deleteOnServer = 0;
            spaceStatus = row.getInt("n_Status");
            if (row.wasNull())
                spaceStatus = 0;
            // Any value other than 1, including SQL NULL read as 0, means offline.
            online = (row.getInt("n_Online") == 1);
            BlobsToDownload = row.getInt("n_BlobsToDownload");
            if (row.getInt("n_SynchronizationStatus") == 0)
                NewSpaceSync = false;
            else
                NewSpaceSync = true;
        }
        catch (SQLException exception)
        {
            // reset the recovery values
            fileservercache = null;
            recoveryNumber = 0;
            recoveryPosition = null;
            recoveryRequired = false;
        }

        // The queue must exist before the defaults below, since both fallbacks come from the
        // server's initial position.
        server = MessageQueue.getMessageQueue(uri, fileservercache);
        // if we do not have a current recovery number/position then start with the initial one
        if (recoveryPosition == null) recoveryPosition = server.getInitialPosition();
        // if we do not have a current position then start at the front of the server
        if (initialPosition == null) initialPosition = server.getInitialPosition();
        // set the server to the current position number/position
        server.setCurrentPosition(recoveryNumber, initialPosition);
    }

    /**
     * Called by each thread as it ends; the community is reported dead only once all three threads
     * are gone, and the lock keeps two dying threads from both missing the last-thread check.
     */
    public void threadDied(CommunityThread thread)
    {
        synchronized (this)
        {
            if (reader==thread) reader = null;
            else if (writer==thread) writer = null;
            else if (loader==thread) loader = null;
            if (reader==null && writer==null && loader==null)
            {
                Main.communityDied(this);
            }
        }
    }

    public void terminate()
    {
        // Only clears the flags; the threads themselves are stopped by a later stopAndStart call.
        readerEnabled = writerEnabled = loaderEnabled = false;
    }

    /**
     * Copies the user-changeable options from a freshly loaded row, but keeps this object's
     * threads, server queue and recovery state.
     */
    public void setOptions(CommunityData space)
    {
        readMessagesNow = space.readMessagesNow;
        readerEnabled = space.readerEnabled;
        writerEnabled = space.writerEnabled;
        loaderEnabled = space.loaderEnabled;
        currentReadPause = space.currentReadPause;
        deleteOnServer = space.deleteOnServer;
        spaceStatus = space.spaceStatus;
        online = space.online;
        fileservercache = space.fileservercache;
        BlobsToDownload = space.BlobsToDownload;
        if (readMessagesNow || BlobsToDownload > 0)
            wakeUp(true);
    }

    public void wakeUp()
    {
        wakeUp(true);
    }

    /**
     * The reader is always woken; writer and loader only when online, when the caller passes
     * false, or when lost BLOBs are waiting.
     */
    public void wakeUp(boolean wakeLoader)
    {
        // Each field is read once: threadDied clears it when its thread ends.
        CommunityThread r = reader, w = writer, l = loader;
        if (r != null)
            r.wakeUp();
        if (online || !wakeLoader || BlobsToDownload > 0)
        {
            if (w != null)
                w.wakeUp();

            if (l != null)
                l.wakeUp();
        }
    }

    public Handler createHandler() throws URISyntaxException
    {

        return server.getHandler(uri, fileservercache);
    }

    /**
     * Starts a missing thread when enabled; a disabled running thread is stopped, and its field is
     * cleared later through threadDied.
     */
    public void stopAndStart() throws URISyntaxException
    {
        // start or stop the reader
        if (readerEnabled)
        {
            if (reader == null)
            {
                reader = new Reader(this);
                reader.start();
            }
        }
        else if (reader != null)
            reader.stop();

        // start or stop the writer
        if (writerEnabled)
        {
            if (writer == null)
            {
                writer = new Writer(this);
                writer.start();
            }
        }
        else if (writer != null)
            writer.stop();

        // start or stop the loader
        if (loaderEnabled)
        {
            if (loader == null)
            {
                loader = new BackgroundLoader(this);
                loader.start();
            }
        }
        else if (loader != null)
            loader.stop();
    }

    /**
     * A value of -1 selects the generic disabled message; any other non-zero value selects the
     * message keyed by its single status bit, for example 8 gives "Space.8".
     */
    private void checkAndDisplayErrorMessage(P1API p1api, int value, boolean blocks)
    {
        if (value != 0)
        {
            try
            {
                if(value==-1)
                    p1api.displayInfoMessage("Space.Disabled",this,blocks,-1);
                else
                    p1api.displayInfoMessage("Space."+value,
                                             this,
                                             blocks,
                                             -1);
            }
            catch (P1APIException p1apiexception) { }

        }
    }

    public void displayErrorMessages(P1API p1api, int value)
    {
        // display any required error messages
        checkAndDisplayErrorMessage(p1api, value & SPACE_BLOCKED, true);
        checkAndDisplayErrorMessage(p1api, value & SPACE_HOLDING, true);
        checkAndDisplayErrorMessage(p1api, value & SPACE_DELETED, false);
        checkAndDisplayErrorMessage(p1api, value & SPACE_DISK_FULL, true);
        checkAndDisplayErrorMessage(p1api, value & SPACE_REPOS_FULL, true);
        checkAndDisplayErrorMessage(p1api, value & SPACE_TRAFFIC_FULL, true);
        checkAndDisplayErrorMessage(p1api, value & SPACE_DISABLED, true);
        checkAndDisplayErrorMessage(p1api, value & SPACE_STOPPED, true);
        checkAndDisplayErrorMessage(p1api, value & SPACE_RESTORING, true);
        checkAndDisplayErrorMessage(p1api, value & SPACE_LOGIN_FAILED, true);
        // Shows the generic message only for bits outside the 0x0FFF mask.
        if(value!=0 && ((value & SPACE_ALL_MESSAGES)==0)) checkAndDisplayErrorMessage(p1api,-1, true);

        // mark the space as deleted on the server if required
        if ((value & SPACE_REMOVED) != 0)
        {
            // Each deletion step passes the expected old state along with the new one, and the
            // local state advances only if the server call succeeded.
            if (deleteOnServer == 0)
            {
                try {
                    // set the server to "space will soon be deleted (#1)" from "not deleted" (#0).
                    p1api.setSpaceDeleted(id, 0, 1);
                    deleteOnServer = 1;
                } catch (P1APIException exception)   { }
            }
            else if (deleteOnServer == 5)
            {
                try {
                    // set the server to "server is safe to delete (#6)" from "server wants to delete(#5)".
                    p1api.setSpaceDeleted(id, 5, 6);
                    deleteOnServer = 6;
                } catch (P1APIException exception)   { }
            }
        }
        // Compares the URI scheme, the text before "://", so http spaces never get these server
        // status codes; the codes match the SPACE_STATUS_ constants in CommunityThread.
        if (!P1Util.left(uri, "://").equals("http"))
        {
            if ((value & SPACE_TRAFFIC_FULL) != 0)
                try
                {
                    p1api.setSpaceStatus(id,CommunityThread.SPACE_STATUS_TRAFFIC_LIMIT);
                }
                catch (P1APIException p1apiexception) { }
            if ((value & SPACE_LOGIN_FAILED) != 0)
                try
                {
                    p1api.setSpaceStatus(id,CommunityThread.SPACE_STATUS_LOGIN_FAILED);
                }
                catch (P1APIException p1apiexception) { }
            if ((value & SPACE_STOPPED) != 0)
                // use the "provider stopped" status
                try
                {
                    p1api.setSpaceStatus(id,CommunityThread.SPACE_STATUS_PROVIDER_STOP);
                }
                catch (P1APIException p1apiexception) { }

        }
    }

    /**
     * Recovery mode holds while the server position lies before the recovery position; otherwise a
     * pending recovery flag is cleared when no restore is needed.
     */
    public int getMode(P1API p1api) throws P1APIException
    {
        // use the recovery server
        if (server.isCurrentPositionBefore(recoveryPosition))
            return RECOVERY_MODE;
        // define recovery/restore state and start again
        else if (recoveryRequired)
        {
            if (p1api.isRestoreRequired(id))
            {
                return RESTORE_MODE;
            }
            else
                recoveryRequired = false;
        }
        return TRANSFER_MODE;
    }

    public int getRecoveryNumber()
    {
        return recoveryNumber;
    }

    public String getRecoveryPosition()
    {
        return recoveryPosition;
    }

    /**
     * The local recovery fields change only after the server call returns, so an exception leaves
     * them untouched.
     */
    public void setRestoreState(P1API p1api, int backupNumber, int recoveryNumber, String recoveryPosition) throws P1APIException
    {
        p1api.setRestoreState(backupNumber, recoveryNumber, recoveryPosition);
        // must be updated after the recovery number has been set on the server
        this.recoveryNumber = recoveryNumber;
        this.recoveryPosition = recoveryPosition;
        // must also update the remote servers current position
        server.setCurrentPosition(recoveryNumber, server.getCurrentPosition());
    }

    public void setRestoreRequired(P1API p1api, int communityId, int recoveryNumber,
                                   String recoveryPosition, String position) throws P1APIException
    {
        p1api.setRestoreRequired(communityId, recoveryNumber, recoveryPosition, position);
        // must be updated after the recovery number has been set on the server
        this.recoveryNumber = recoveryNumber;
        this.recoveryPosition = recoveryPosition;
        recoveryRequired = true;
        // must also update the remote servers current position
        server.setCurrentPosition(recoveryNumber, position);
    }

    /**
     * The call is repeated at the maximum even when the value is unchanged, so the server always
     * records a capped interval; an "Invalid program handle" failure is ignored silently.
     */
    public void setReadInterval(P1API p1api, int interval)
    {
        if (interval < MIN_READ_PAUSE)
            interval = MIN_READ_PAUSE;
        else if (interval > MAX_READ_PAUSE)
            interval = MAX_READ_PAUSE;
        // only do something if its changed
        if (currentReadPause != interval || interval == MAX_READ_PAUSE)
        {
            currentReadPause = interval;
            try
            {
                p1api.setReadInterval(id, interval);
            }
            catch (P1APIException p1apiexception)
            {
                if (p1apiexception.getMessage().indexOf("Invalid program handle") == -1)
                {
                    System.out.println("CommunityData P1APIException caught (1):");
                    p1apiexception.printStackTrace();
                }
            }
        }
    }

    /**
     * A state change wakes every thread; the timestamp is written on every call, changed or not.
     */
    public void setOnline(P1API p1api, boolean toOnline)
    {
        // communications is being reestablished
        if (online != toOnline)
        {
            online = toOnline;
            try
            {
                p1api.setOnline(id, online);
            }
            catch (P1APIException p1apiexception)
            {
                System.out.println("CommunityData P1APIException caught (2):");
                p1apiexception.printStackTrace();
            }
            Main.wakeUpAll(this);
        }
        // update the communication time stamp
        try
        {
            p1api.setCommunicationTimeStamp(id, online);
        }
        catch (P1APIException p1apiexception)
        {
            System.out.println("CommunityData P1APIException caught (3):");
            p1apiexception.printStackTrace();
        }
    }

    public void setServerStorageInfo(P1API p1api, String volumeMax, String volumeUsed,
                                     String transferMax, String transferUsed)
    {
        try
        {
            p1api.setServerStorageInfo(id, volumeMax, volumeUsed, transferMax, transferUsed);
        }
        catch (P1APIException p1apiexception)
        {
            System.out.println("CommunityData P1APIException caught (4):");
            p1apiexception.printStackTrace();
        }
    }

    /**
     * With PERC_TIME_INCREASE at 1.0 the pause doubles, for example 30 to 60 to 120, capped at
     * 300; lost BLOBs reset it to the minimum instead.
     */
    public void noDataAvailable(P1API p1api)
    {
        // increase the poll time for reading messages
        int newInterval = (int)(currentReadPause * PERC_TIME_INCREASE);
        // if we know we have blobs lost, then start reading at the fastest rate for the server.
        if (BlobsToDownload > 0)
            setReadInterval(p1api, 0);
        else
            setReadInterval(p1api, currentReadPause + newInterval);
    }

    public void dataNowAvailable(P1API p1api)
    {
        // go full speed next seek for data
        setReadInterval(p1api, 0);
    }

    public void readMessagesNowComplete(P1API p1api)
    {
        // indicate the read messages now request is finished
        if (readMessagesNow)
        {
            try
            {
                p1api.resetSingleMessageTransfer(id, 0);
                // The flag is cleared only if the server reset succeeded, so a failed reset is
                // retried on the next call.
                readMessagesNow = false;
            }
            catch (P1APIException p1apiexception)
            {
                System.out.println("CommunityData P1APIException caught (5):");
                p1apiexception.printStackTrace();
            }
        }
    }

    /**
     * Only states 4 and 2 advance; any other state leaves both the server and the local value
     * unchanged.
     */
    public void completeDeleteCommunity(P1API p1api) throws P1APIException
    {
        // delete the space on this program
        if (deleteOnServer == 4)
        {
            // set the server to "client knows its deleted (#3)" from "client wants to delete(#4)".
            p1api.setSpaceDeleted(id, 4, 3);
            deleteOnServer = 3;
        }
        else if (deleteOnServer == 2)
        {
            // set the server to "Marked for deletion (#1)" from "Confirm marked for deletion (#2)".
            p1api.setSpaceDeleted(id, 2, 1);
            deleteOnServer = 1;
        }
    }

    public void deleteCommunity(Handler com_handler, P1API p1api)
    throws P1NoSuchFileException, P1NoDataException, P1UnhandledException,
    P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException,
    P1SpaceDisabledException, P1APIException
    {
        // delete the space on the server
        server.deleteSpace(com_handler);
        // complete the deletion in the database
        completeDeleteCommunity(p1api);
    }

    /**
     * Offline spaces wait a fixed 45 seconds instead of the adaptive read pause.
     */
    public int getPauseTime()
    {
        return (online ? currentReadPause : OFFLINE_PAUSE_TIME);
    }

    public boolean isOnline()
    {
        return online;
    }
}
