/*
 * Reads, writes, renames and deletes files on a WebDAV server through one WebdavResource, which
 * openHandler creates and closeHandler releases. Each file operation resolves its name against the
 * handler path, issues a single request, and reads the resource's last status code to pick a
 * result. Failures are turned into the P1 exception family by the handleX methods, which nearly
 * always throw. An optional DavMessageQueue supplies a lock held from openHandler to closeHandler
 * and a cache of folders already known to exist. Quota strings read from response headers or a
 * userinfo reply are exposed through the getters at the end.
 */
package com.brimevan.p1.transfer;

import com.brimevan.p1.P1Util;
import com.brimevan.p1.RewindableInputStream;
import com.drabedor.smb.server.disk.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.io.CopyStreamException;
import com.brimevan.webdav.WebdavResource;
import com.brimevan.webdav.MoveMethod;

/**
 * This class implements a read/write DAV file store.
 *
 */
public class DAV extends Handler
{
    /**
     * Created lazily by openHandler and set back to null by closeHandler; every file operation
     * assumes it is non-null, so openHandler must succeed first.
     */
    protected WebdavResource resource = null;
    /**
     * Records whether lock() actually took the queue lock, so unlock() releases only a lock this
     * handler holds.
     */
    public boolean haveLock = false;
    /**
     * Set from the configured path before open() probes the server; it is not updated when open()
     * falls back to the parent folder.
     */
    protected String defaultPath;
    /**
     * May be null, in which case no locking is done and folder-existence caching is skipped.
     */
    protected DavMessageQueue messageQueue;

    /**
     * The four quota fields hold raw server text, or "-1" when nothing has been read; they are
     * only filled in for two specific host names.
     */
    protected String iVolumeMax = "-1";
    protected String iVolumeUsed = "-1";
    protected String iTransferMax = "-1";
    protected String iTransferUsed = "-1";

    public DAV(DavMessageQueue aMessageQueue)
    {
        super();
        messageQueue = aMessageQueue;
    }

    /**
     * Shorthand that never allows the host-specific socket check.
     */
    public void handleException(Exception e, boolean noSpaceDisable) throws P1UnhandledException, P1ConnectionFailedException, P1SpaceDisabledException
    {
        handleException(e, noSpaceDisable, false);
    }

    /**
     * Ends in a throw on every path, so callers never continue after it. When
     * communication-exception logging is enabled, every exception becomes P1UnhandledException.
     * Test order matters: ConnectException is a subclass of SocketException, so it is matched
     * first and always counts as a connection failure.
     */
    public void handleException(Exception e, boolean noSpaceDisable, boolean allowSpaceManagerCheck) throws P1UnhandledException, P1ConnectionFailedException, P1SpaceDisabledException
    {
        if (!Log.logCommunicationExceptionEnabled)
        {
            if (e instanceof FTPConnectionClosedException)
                throw new P1ConnectionFailedException(e);
            else if (e instanceof ConnectException)
                throw new P1ConnectionFailedException(e);
            else if (e instanceof SocketException)
            {
                // Only for the one compared host and only when the caller opts in does a socket
                // error become a space-disabled signal.
                if (allowSpaceManagerCheck && getHost().toLowerCase().equals("storage.freenet.de"))
                    throw new P1SpaceDisabledException(e.getMessage(), 32);
                else
                    throw new P1ConnectionFailedException(e);
            }
            else if (e instanceof UnknownHostException)
                throw new P1ConnectionFailedException(e);
            else if (e instanceof P1ConnectionFailedException)
                throw ((P1ConnectionFailedException) e);
            else if (e instanceof P1UnhandledException)
                throw ((P1UnhandledException) e);
            else if (e instanceof CopyStreamException)
            {
                // With noSpaceDisable false, an interrupted copy disables the space using the
                // inner I/O message; with true it is reported unhandled, and the message carries
                // the byte count.
                IOException ioe = ((CopyStreamException) e).getIOException();
                String message = e.getMessage() + " (Bytes transfered: " + ((CopyStreamException) e).getTotalBytesTransferred() + ")";
                if (!noSpaceDisable)
                    throw new P1SpaceDisabledException(ioe.getMessage(), 8);
                else
                    throw new P1UnhandledException(ioe, message);
            }
            else if ("java.net.SocketException: Connection reset".equals(e.getMessage()))
                throw new P1ConnectionFailedException(e);
            else if (("Software caused connection abort: socket write error".equals(e.getMessage())) && (getHost().toLowerCase().equals("mediacenter.gmx.net")))
            {
                throw new P1ConnectionFailedException(e);
            }
        }

        throw new P1UnhandledException(e);
    }

    /**
     * Always throws: not-found and gone become P1NoSuchFileException, a small set of codes becomes
     * P1NoDataException, and anything else is unhandled.
     */
    public void handleHTTPException(HttpException e) throws P1NoSuchFileException, P1NoDataException, P1UnhandledException
    {
        switch (e.getReasonCode())
        {
            case HttpStatus.SC_NOT_FOUND:
            case HttpStatus.SC_GONE:
                throw new P1NoSuchFileException(e.getMessage());
            case 314:
            case HttpStatus.SC_PRECONDITION_FAILED:
            case HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE:
                throw new P1NoDataException(e.getMessage());
            default:
                throw new P1UnhandledException(e);
        }
    }

    /**
     * Shorthand that leaves the 403 space check off.
     */
    public void handleFailure() throws P1UnhandledException, P1ConnectionFailedException, P1SpaceDisabledException
    {
        handleFailure(false);
    }

    /**
     * Interprets the status of the last request on resource and always ends by throwing. 423
     * counts as a connection failure and 507 as disabled space; other codes fall through to a
     * folder probe that updates directory availability before the final unhandled throw.
     */
    public void handleFailure(boolean allowSpaceManagerCheck) throws P1UnhandledException, P1ConnectionFailedException, P1SpaceDisabledException
    {
        int ret = resource.getStatusCode();
        String msg = resource.getStatusMessage();

        if (ret == HttpStatus.SC_LOCKED)
            throw new P1ConnectionFailedException(new IOException(msg));
        else if (ret == HttpStatus.SC_INSUFFICIENT_STORAGE)
            throw new P1SpaceDisabledException(msg, 32);
        else if (ret == HttpStatus.SC_FORBIDDEN && allowSpaceManagerCheck && getHost().toLowerCase().equals("storage.freenet.de"))
            throw new P1SpaceDisabledException(msg, 256);
        else if (ret == HttpStatus.SC_FORBIDDEN && getHost().toLowerCase().equals("mediacenter.gmx.net"))
        {
            try
            {
                // Exceptions from this probe are swallowed so the mapping below still runs.
                if (!directoryExists(""))
                    setDirAvaiable(false);
                else
                    setDirAvaiable(true);
            }
            catch (Exception e)
            {
            }
        }

        try
        {
            // An interrupted transfer says nothing about the folder, so the probe is skipped.
            if (!"Transfer interrupted".equals(msg))
            {
                if (!directoryExists(""))
                {
                    // Read again after directoryExists has sent its own request, so this is the
                    // probe's status rather than the saved ret.
                    if (resource.getStatusCode() != HttpStatus.SC_PRECONDITION_FAILED)
                        setDirAvaiable(false);
                }
                else
                    setDirAvaiable(true);
            }
        }
        catch (Exception e)
        {
        }

        // Reached whenever no earlier branch threw.
        throw new P1UnhandledException(new IOException(msg));
    }

    /**
     * Maps open failures: 401 and 403 mean access denied, except for a specific reason text on one
     * host, which disables the space; 404 and 410 count as connection failures. Anything else goes
     * through handleException with noSpaceDisable true.
     */
    public void handleOpenException(Exception e) throws P1UnhandledException, P1ConnectionFailedException, P1AccessDeniedException, P1SpaceDisabledException
    {
        if (e instanceof HttpException)
        {
            int retCode = ((HttpException) e).getReasonCode();
            if (retCode == HttpStatus.SC_UNAUTHORIZED || retCode == HttpStatus.SC_FORBIDDEN)
            {
                /* GMX returns forbidden for bandwidth limits*/
                if (retCode == HttpStatus.SC_FORBIDDEN && getHost().toLowerCase().equals("mediacenter.gmx.net") && ((HttpException) e).getReason().toLowerCase().indexOf("traffic limit reached") != -1)
                    throw new P1SpaceDisabledException(e.getMessage(), 32);
                else
                    throw new P1AccessDeniedException(e.getMessage(), 2048);
            }
            else if (retCode == HttpStatus.SC_NOT_FOUND || retCode == HttpStatus.SC_GONE)
                throw new P1ConnectionFailedException(e);
        }
        handleException(e, true);
    }

    /**
     * Not-found style codes (404, 410, 409, 412) become P1NoSuchFileException; all others go
     * through the generic failure mapping.
     */
    public void handleReadFailure() throws P1NoSuchFileException, P1UnhandledException, P1ConnectionFailedException, P1SpaceDisabledException
    {
        if (fileNotFound(resource.getStatusCode()))
            throw new P1NoSuchFileException(resource.getStatusMessage());
        else
            handleFailure();
    }

    private void lock()
    {
        if (messageQueue != null)
        {
            messageQueue.lock();
            haveLock = true;
        }
    }

    private void unlock()
    {
        if (haveLock)
            messageQueue.unlock();
        haveLock = false;
    }

    /**
     * Builds the folder URL with credentials and opens it. If that fails, it retries exactly once
     * on the parent path: on a 404 or any other IOException the second failure is rethrown, while
     * other HTTP codes are rethrown at once.
     */
    protected WebdavResource open() throws IOException, URISyntaxException
    {
        HttpURL dirUrl = null;
        String path = getPath();
        defaultPath = path + "/";

        boolean tryDir = false;
        WebdavResource res = null;
        // loop in case the current directory has been deleted: move up one and try again
        while (res == null)
        {
            // A port of -1 means none is configured, so the URL omits it.
            if (getPort() != -1)
                dirUrl = new HttpURL("http://" + getHost() + ":" + getPort() + path + "/");
            else
                dirUrl = new HttpURL("http://" + getHost() + path + "/");
            dirUrl.setUserinfo(getUser(), getPassword());

            try
            {
                if (settings.useWinInet)
                    res = new WebdavResource(dirUrl);
                else
                    res = new WebdavResource(dirUrl);

                // fetch specially freenet information
                if (getHost().toLowerCase().equals("storage.freenet.de"))
                {
                    iVolumeMax = res.getResponseHeader("X-DBD-Max-Volume");
                    iVolumeUsed = res.getResponseHeader("X-DBD-Used-Volume");
                    iTransferMax = res.getResponseHeader("X-DBD-Max-Transfer");
                    iTransferUsed = res.getResponseHeader("X-DBD-Used-Transfer");
                }
            }
            catch (HttpException e)
            {
                // tryDir limits the fallback to one step up the tree.
                if ((!tryDir) && e.getReasonCode() == HttpStatus.SC_NOT_FOUND)
                {
                    tryDir = true;
                    path = removeTrailingSlash(parentOf(path));
                    continue;
                }
                else
                    throw e;
            }
            catch (IOException e)
            {
                // The loop runs again without continue because res is still null.
                if (!tryDir)
                {
                    tryDir = true;
                    path = removeTrailingSlash(parentOf(path));
                }
                else
                    throw e;
            }
        }

        // fetch specially GMX information
        if (getHost().toLowerCase().equals("mediacenter.gmx.net") && (dirUrl != null))
        {
            try
            {
                InputStream in = null;
                in = res.userinfoMethod(dirUrl.getURI());

                StringBuffer response = new StringBuffer();
                // An empty reply keeps the quota fields as they are.
                if (copyInputStreamToString(in, response) == 0)
                    return res;

                String allInfos = response.toString();
                // The reply is split on commas into volume max, volume used and transfer max; the
                // remainder, minus its last character, becomes transfer used. For "100,20,500,7;"
                // the fields are "100", "20", "500" and "7".
                if (allInfos.indexOf(",") != -1) /* at least one , seperated char */
                {
                    for (int i = 1; i <= 3; i++)
                    {
                        if (allInfos.indexOf(",") != -1)
                        {
                            String aInfo = allInfos.substring(0, allInfos.indexOf(","));
                            allInfos = allInfos.substring(allInfos.indexOf(",") + 1, allInfos.length());
                            if (i == 1)
                                iVolumeMax = aInfo; /* volume MAX*/
                            if (i == 2)
                                iVolumeUsed = aInfo; /* volume USED*/
                            if (i == 3)
                            {
                                iTransferMax = aInfo; /* bandwidth MAX*/
                                iTransferUsed = allInfos.substring(0, allInfos.length() - 1); /* bandwidth USED*/
                            }
                        }
                        else
                        {
                            iVolumeMax = "-1";
                            iVolumeUsed = "-1";
                            iTransferMax = "-1";
                            iTransferUsed = "-1";
                        }
                    }
                }
            }
            catch (HttpException e)
            {
            }
            catch (IOException ie)
            {
            }
            catch (P1UnhandledException ie)
            {
            }
        }

        return res;
    }

    /**
     * On success the queue lock stays held until closeHandler. On failure it is released before
     * handleOpenException, which always throws. An existing resource is reused rather than
     * reopened.
     */
    public void openHandler(boolean forReading) throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException, P1AccessDeniedException
    {
        try
        {
            lock();
            if (resource == null)
                resource = open();
        }
        catch (Exception e)
        {
            unlock();
            handleOpenException(e);
        }
    }

    /**
     * Unlocks even if close fails; in that case resource stays set because the null assignment is
     * skipped.
     */
    public void closeHandler(boolean keepSession)
    {
        try
        {
            if (resource != null)
                resource.close();
            resource = null;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        unlock();
    }

    protected String getFullFileName(String filename)
    {
        if (filename.startsWith("../*"))
        {
            filename = P1Util.right(filename, "../*");
        }
        else if (!filename.startsWith("/"))
            filename = "/" + filename;

        String fullFilename = removeTrailingSlash(getPath()) + filename;

        if (!fullFilename.startsWith("/"))
            fullFilename = "/" + fullFilename;

        return fullFilename;
    }

    /**
     * Always zero here.
     */
    public int getReadLimit()
    {
        return 0;
    }

    /**
     * Returns the file as a stream.
     */
    public InputStream getStream(String fileName, long offset, int maxLength, SizeValue fileSize) throws P1NoSuchFileException, P1NoDataException, P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException
    {
        InputStream remoteStream = null;

        try
        {
            // A Range header is sent only for a positive offset. Offset 100 with maxLength 50
            // gives "bytes=100-149"; with maxLength 0 it gives the open-ended "bytes=100-". Offset
            // 0 sends no header and fetches the whole file.
            if (offset > 0)
            {
                String range = "bytes=" + offset + "-";

                if (maxLength > 0)
                    range = range + (offset + maxLength - 1);

                resource.setRequestHeader("Range", range);
            }
            String fullFileName = getFullFileName(fileName);
            remoteStream = resource.getMethodData(fullFileName);
        }
        catch (HttpException e)
        {
            // Before mapping the error, records whether the handler's own folder still exists, so
            // a vanished folder is told apart from a missing file.
            if (e.getReasonCode() == HttpStatus.SC_GONE || e.getReasonCode() == HttpStatus.SC_FORBIDDEN || e.getReasonCode() == HttpStatus.SC_NOT_FOUND)
            {
                if (!directoryExists(""))
                    setDirAvaiable(false);
                else
                    setDirAvaiable(true);
            }
            handleHTTPException(e);
        }
        catch (Exception e)
        {
            handleException(e, true);
        }

        // A null stream without an exception means the request failed; the status code decides the
        // exception.
        if (remoteStream == null)
            handleReadFailure();

        return remoteStream;
    }

    /**
     * MKCOL answers 405 or 412 when the folder is already there, so these count as existing.
     */
    private boolean fileExists(int code)
    {
        return (code == HttpStatus.SC_METHOD_NOT_ALLOWED || code == HttpStatus.SC_PRECONDITION_FAILED);
    }

    private boolean fileNotFound(int code)
    {
        // 412 appears in both sets, so makeDir never treats it as a failure.
        return (code == HttpStatus.SC_NOT_FOUND
                || code == HttpStatus.SC_GONE
                || code == HttpStatus.SC_CONFLICT
                || code == HttpStatus.SC_PRECONDITION_FAILED);
    }

    public void appendToFile(String fileName, String content) throws P1UnhandledException,
            P1SpaceRestoredException,
            P1ConnectionFailedException,
            P1MovedException,
            P1SpaceDisabledException
    {
        throw new P1UnhandledException(new IOException("No implemented"));
    }

    /**
     * Creates one folder. Codes meaning it already exists or its parent is missing are not errors
     * here; makePath inspects 409 itself.
     */
    private void makeDir(String path) throws P1UnhandledException, P1ConnectionFailedException, P1SpaceDisabledException
    {
        try
        {
            if (!resource.mkcolMethod(removeTrailingSlash(path)))
            {
                int code = resource.getStatusCode();
                if (!fileExists(code) && !fileNotFound(code))
                    handleFailure();
            }
        }
        catch (IOException e)
        {
            handleException(e, false);
        }
    }

    /**
     * Ensures the folder of fullPath exists. A path without a trailing slash is treated as a file,
     * and its parent is used instead. Folders already known to the queue are skipped, and created
     * ones are recorded there.
     */
    private void makePath(String fullPath) throws P1UnhandledException, P1ConnectionFailedException, P1SpaceDisabledException
    {
        // The empty path and root end the recursion.
        if (fullPath.equals("") || fullPath.equals("/"))
            return;

        if (!fullPath.endsWith("/"))
            fullPath = parentOf(fullPath);

        if ((messageQueue != null) && messageQueue.doesDirectoryExists(fullPath))
            return;

        makeDir(fullPath);
        // a missing parent folder answers 409: make the parents, then this folder again
        if (resource.getStatusCode() == HttpStatus.SC_CONFLICT)
        {
            makePath(parentOf(fullPath));
            makeDir(fullPath);
        }

        if (messageQueue != null)
            messageQueue.directoryFound(fullPath);
    }

    /**
     * Returns true only when setPath succeeds, since handleException always throws. Unlike
     * fileExists, the path is used as given, not resolved against the handler path.
     */
    public boolean directoryExistsAbsolute(String path) throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException
    {
        try
        {
            resource.setPath(path);
        }
        catch (HttpException e)
        {
            if (fileNotFound(e.getReasonCode()))
                return false;
            else
                handleException(e, true);
        }
        catch (IOException e)
        {
            handleException(e, true);
        }

        return true;
    }

    /**
     * Uses the same PROPFIND-style probe as for files, so a file at that path also counts.
     */
    public boolean directoryExists(String path) throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException
    {
        return fileExists(path);
    }

    public void createDirectory(String path) throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException
    {
        // The added trailing slash makes makePath treat the whole name as a folder instead of
        // dropping its last segment.
        makePath(addTrailingSlash(getFullFileName(path)));
    }

    public void deleteFile(String fileName) throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException, P1NoSuchFileException
    {
        String fullFileName = getFullFileName(fileName);

        try
        {
            // On this host the parent folder is made sure to exist before the DELETE, as putFile
            // does.
            if (getHost().toLowerCase().equals("mediacenter.gmx.net"))
            {
                String foldername = fullFileName;
                if (!foldername.endsWith("/"))
                    foldername = parentOf(foldername);

                if ((messageQueue != null) && messageQueue.doesDirectoryExists(foldername))
                {
                    // do nothing
                }
                else
                {
                    if (!directoryExistsAbsolute(foldername))
                        makePath(fullFileName);
                    else
                    if (messageQueue != null)
                        messageQueue.directoryFound(foldername);
                }
            }

            // Any failed DELETE is reported as a missing file, whatever the status code.
            if (!resource.deleteMethod(fullFileName))
                throw new P1NoSuchFileException(resource.getStatusMessage());
        }
        catch (IOException e)
        {
            // noSpaceDisable is false here, so an interrupted copy disables the space.
            handleException(e, false, false);
        }
    }

    /**
     * Uploads fileSize bytes from fileContent with one PUT, retrying once after creating the
     * parent folders. When locWriterState is given, it is saved before the upload and advanced
     * afterwards, so a split upload can resume.
     */
    public void putFile(RewindableInputStream fileContent, int fileSize, String fileName,
                        WriterState locWriterState,
                        int localVersionID, int currentSplit, int localFileSize)
            throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException
    {
        boolean retried = false;

        String fullFileName = getFullFileName(fileName);

        if (locWriterState != null)
        {
            // Split 0 or below clears the saved state. Split 1 resets the offsets but records the
            // target name. Split 2 and up resume from the last confirmed split offset and keep the
            // stream.
            if (currentSplit < 2)
            {
                locWriterState.setOffset(0);
                locWriterState.setSplitOffset(0);
                locWriterState.setLastSplitOffset(0);
                if (currentSplit < 1)
                {
                    locWriterState.setFileSize(0);
                    locWriterState.setLocalVersionID(0);
                    locWriterState.setCurrentSplit(-1);
                    locWriterState.setFile(null, null);
                }
                else
                    locWriterState.setFile(fullFileName, null);
                locWriterState.save();
            }
            else
            {
                locWriterState.setOffset(locWriterState.getLastSplitOffset());
                locWriterState.setFileSize(localFileSize);
                locWriterState.setLocalVersionID(localVersionID);
                locWriterState.setCurrentSplit(currentSplit);
                locWriterState.setFile(fullFileName, fileContent);
                locWriterState.save();
            }
        }

        while (true)
        {
            try
            {
                // The stream may have been partly read by a failed attempt, so it is rewound
                // before each PUT.
                fileContent.rewind(); // because a retry would fail

                if (getHost().toLowerCase().equals("mediacenter.gmx.net"))
                {
                    String dirname = fullFileName;
                    if (!dirname.endsWith("/"))
                        dirname = parentOf(dirname);

                    if ((messageQueue != null) && messageQueue.doesDirectoryExists(dirname))
                    {
                        // do nothing
                    }
                    else
                    {
                        if (!directoryExistsAbsolute(dirname))
                            makePath(fullFileName);
                        else
                        if (messageQueue != null)
                            messageQueue.directoryFound(dirname);
                    }
                }

                // PartOfStream with start 0 caps what is sent at fileSize bytes.
                resource.getPutMethod(fullFileName, new PartOfStream(this, (InputStream) fileContent, 0, fileSize), fileSize);

                int ret = resource.getStatusCode();
                if (ret >= 200 && ret < 300)
                {
                    // After split 2 of 1024 bytes with lastSplitOffset 4096, the state moves to
                    // split 3 at offset 5120.
                    if ((locWriterState != null) && (currentSplit > 0))
                    {
                        locWriterState.setFileSize(localFileSize);
                        locWriterState.setLocalVersionID(localVersionID);
                        locWriterState.setCurrentSplit(currentSplit + 1);
                        locWriterState.setFile(fullFileName, null);
                        locWriterState.setLastSplitOffset(locWriterState.getLastSplitOffset() + fileSize);
                        locWriterState.save();
                    }
                    return;
                }
                else if (!retried && (ret == HttpStatus.SC_CONFLICT || ret == HttpStatus.SC_INTERNAL_SERVER_ERROR || ret == HttpStatus.SC_FORBIDDEN || fileNotFound(ret)))
                {
                    // the parent folder may be missing: create it and retry once
                    makePath(fullFileName);
                    retried = true;
                    continue;
                }
                else
                    handleFailure(true);
            }
            catch (IOException e)
            {
                // This connection-abort message also triggers one folder creation and retry.
                if (!retried && "Software caused connection abort: socket write error".equals(e.getMessage()))
                {
                    makePath(fullFileName);
                    retried = true;
                    continue;
                }
                else
                    handleException(e, false, true);
            }
        }
    }

    /**
     * Issues a MOVE. On a 207 multi-status reply, the status recorded for the source path decides
     * the outcome. On the listed error codes the target's folders are created and the move is
     * retried once.
     */
    public void renameFile(String oldName, String newName) throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException, P1NoSuchFileException
    {
        boolean retried = false;
        try
        {
            while (true)
            {
                MoveMethod method = resource.getMoveMethod(getFullFileName(oldName), getFullFileName(newName));

                int ret = resource.getStatusCode();
                if (ret == HttpStatus.SC_MULTI_STATUS)
                    ret = method.getResponseStatus(getFullFileName(oldName));

                if (ret < 200 || ret >= 300)
                {
                    if ((!retried) && (ret == HttpStatus.SC_CONFLICT || ret == HttpStatus.SC_INTERNAL_SERVER_ERROR || ret == HttpStatus.SC_FORBIDDEN || fileNotFound(ret)))
                    {
                        // the target folder may be missing: create it and retry once
                        makePath(getFullFileName(newName));
                        retried = true;
                        continue;
                    }
                    else if (fileNotFound(ret))
                        throw new P1NoSuchFileException(resource.getStatusMessage());
                    else
                        handleFailure();
                }
                return;
            }
        }
        catch (IOException e)
        {
            handleException(e, true);
        }

    }

    /**
     * Resolves the name against the handler path, then probes it. Not-found style codes give
     * false; any other error throws.
     */
    public boolean fileExists(String path) throws P1UnhandledException, P1SpaceRestoredException, P1ConnectionFailedException, P1MovedException, P1SpaceDisabledException
    {
        String fullPath = getFullFileName(path);

        try
        {
            resource.setPath(fullPath);
        }
        catch (HttpException e)
        {
            if (fileNotFound(e.getReasonCode()))
                return false;
            else
                handleException(e, true);
        }
        catch (IOException e)
        {
            handleException(e, true);
        }

        return true;
    }

    /**
     * Exposes at most limit bytes of the wrapped stream after skipping start bytes; a limit of 0
     * or less means no cap. Only the single-byte read is overridden, so bulk reads go through
     * InputStream's default loop over read().
     */
    static class PartOfStream extends InputStream
    {
        InputStream iss;
        /**
         * Counts bytes consumed from the wrapped stream, including skipped ones.
         */
        long current;
        long start;
        int limit;
        private final DAV owner;

        public PartOfStream(DAV dav, InputStream is, long s, int l)
        {
            this.owner = dav;
            iss = is;
            current = 0;
            start = s;
            limit = l;
        }

        /**
         * With start 0 and limit 3, calls one to three return the first three bytes. The fourth
         * call still reads a byte from the wrapped stream but returns -1 because current has
         * reached start + limit.
         */
        public int read() throws IOException
        {
            int rc = iss.read();

            // if we have to skip
            while (rc != -1 && current < start)
            {
                current++;
                rc = iss.read();
            }
            if (limit > 0)
            {
                // if we have passed our "length" return end-of-file
                if (current < start + limit)
                    current++;
                else
                    rc = -1;
            }
            else
                current++;

            return rc;
        }

        /**
         * Closes the wrapped stream, which putFile passed in.
         */
        public void close() throws IOException
        {
            if (iss != null)
                iss.close();
        }
    }

    /**
     * The quota getters return the raw text stored by open(), or "-1" when none was read.
     */
    public String getVolumeMax()
    {
        return iVolumeMax;
    }

    public String getVolumeUsed()
    {
        return iVolumeUsed;
    }

    public String getTransferMax()
    {
        return iTransferMax;
    }

    public String getTransferUsed()
    {
        return iTransferUsed;
    }
}
