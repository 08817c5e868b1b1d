/*
 * Drives one statement over the connection's jDALSession. compile sends the SQL with compile flags
 * and keeps the returned handle in code, run executes that handle and reads the first reply item,
 * and loadResult consumes reply items to produce an update count or a NativeResultSet. Reply items
 * arrive one at a time through nextItem into currentItem, which loadResult, loadPage and cancel
 * share as their position in the reply stream. release drops the compiled handle, and close stops
 * any pending reply and releases the handle; the session belongs to the connection and stays open.
 */
package com.brimevan.jdbc;

import java.io.EOFException;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class NativeStatement extends PBStatement implements Statement
{
protected int code = 0;
protected boolean generateKeys = false;
protected String[] columnNames;

protected jDALSession api = null;
protected jDALFieldItem currentItem = null;

/**
 * Bit flags that compile ORs together into its first parameter.
 */
public static final int COMP_FLAG_MAKE_UPDATEABLE        = 0x0001;
public static final int COMP_FLAG_ALL_RESULTS            = 0x0002;
public static final int COMP_FLAG_AUTO_GEN_RET_SEQ       = 0x0004;
public static final int COMP_FLAG_ALLOW_NO_SEMI_ON_EOF   = 0x0008;

public NativeStatement() throws SQLException
{
}

public NativeStatement(jDALConnection c, int rsType, int rsConcurrency, boolean auto, String[] cols) throws SQLException
{
	super(c, rsType, rsConcurrency);
    	generateKeys = auto;
	columnNames = cols;
    	api = c.session;
}

protected void compile(String sql) throws SQLException
{
Integer RetCode;

	synchronized (conn)
    {
        try
        {
		RetCode = new Integer (0);

       		// Updatable concurrency and generated-key retrieval each add their own flag;
       		// COMP_FLAG_ALLOW_NO_SEMI_ON_EOF is always set.
       		api.sendParameter (0, (concurrency == ResultSet.CONCUR_UPDATABLE ? COMP_FLAG_MAKE_UPDATEABLE : 0) | (generateKeys ? COMP_FLAG_AUTO_GEN_RET_SEQ : 0) | COMP_FLAG_ALLOW_NO_SEMI_ON_EOF, null);

		// Append a RETURNING clause for the requested columns
		if (columnNames != null)
		{
			// For example, sql "INSERT ..." with columnNames {"id","ts"} becomes "INSERT ...
			// RETURNING (id,ts)", and an empty array gives "RETURNING ()".
			String rcols = sql + " RETURNING (";

			for (int i = 0; i < columnNames.length; i++)
				{
				rcols += columnNames[i];
                if ((i + 1) < columnNames.length) rcols += ",";
         		}

			rcols += ")";
			sql = rcols;
        		}

		api.sendParameter (3, 1, sql);
        		api.execCommand (RetCode, 10);
		// code stays 0 if the command fails before this assignment, and release then sends
		// nothing.
		code = RetCode.intValue();
            }
        catch (Exception e)
        {
            jDALCmd.handleException (e);
        }
    }
}

protected void run() throws SQLException
{
	// The first reply item is fetched under the same lock as the command, leaving currentItem ready
	// for loadResult.
	synchronized (conn)
    {
        try
        {
		api.sendParameter(1, code, null);
		api.sendParameter(2, 0, null); // No flags
		// The inherited maxRows value is sent with every execution, so a change to it applies from
		// the next run onward.
		api.sendParameter(4, maxRows, null);

		api.execCommand(null, 11);

		// fetch the first result item
		nextItem();
	}
        catch (Exception e)
        {
            jDALCmd.handleException(e);
    	}
    }
}

protected void release() throws SQLException
{
	// Release the query
	if (api != null && code != 0)
    {
    	synchronized (conn)
        {
            try
            {
			api.sendParameter (1, code, null);
			api.execCommand   (null, 12);
    		}
            catch (Exception e)
            {
                jDALCmd.handleException (e);
            }
       }
    }
}

protected boolean loadResult() throws SQLException
{
	boolean IsResult = true;

    closeResult();

	if (currentItem == null)
	{
		// last return has no result items - assume exec
		updateCount = -1;
		IsResult = false;
	}
    	else
    	{
		synchronized (conn) {
		try
		{
        		// objtype selects the kind of reply: -1000 carries an update count, -11 and -9
        		// introduce a result set, -2 carries an error, and non-negative types are plain
        		// values printed to standard output.
        		switch (currentItem.objtype)
        		{
				case jDALFieldItem.J_ESCAPE:
					// number of updated rows
					updateCount = currentItem.toInteger (0);
					// Advancing past the count item lets the next loadResult call see the reply
					// that follows.
					nextItem();
					IsResult = false;
					break;

				case jDALFieldItem.J_INSSEQRESULT:
					// Means RECORD has been updated; the result set that follows is loaded as well
					updateCount = 1;
					IsResult = false;
					// fall through

				case jDALFieldItem.J_CURSORRESULT:
					// have a result set
					nextItem();
					// A result set arrives in this order: the command text, an integer row
					// position, the page items read by loadPage, and a marker item that is
					// skipped.
					String cmdText = currentItem.toString();

					nextItem();
					int pos = currentItem.toInteger(-1);

					nextItem();
					jDALMetaResult Meta = new jDALMetaResult (conn, cmdText);
					
					// Load the result set page
					loadPage(Meta.getData());

					boolean HasNetPtr = !(currentItem.objtype == jDALFieldItem.J_NOMOREDATA);

					// advance to first non-serialized item
					nextItem();

					// The result set, which opens its own server cursor, is built only after its
					// page and marker items have been read off the stream.
					result = new NativeResultSet (conn, this, cmdText, Meta, pos,
					                              type, concurrency);

					break;

				case jDALFieldItem.J_ERRORDATA:
					// The server error is thrown as jDALException, then passed to handleException
					// by the catch below.
					throw new jDALException ((jDALError)currentItem.object);

				default:
					if ( currentItem.objtype >= 0)
					{
						String text;

						text = currentItem.toString();

						// Null values print as "$NULL".
						if (text == null) text = "$NULL";

						// When flag bit 2 is set, the value prints as it is; otherwise bit 1
						// chooses between a plain print and a line ending in a space.
						if ((currentItem.objflags & jDALSession.AF_FMTOUT) == 0 )
						{
							if ( (currentItem.objflags & jDALSession.AF_RECEND) == 0 )
							{
								System.out.print(text);
							}
							else
							{
								// Put an extra space between result values
								System.out.println(text + " ");
							}
						}
						else System.out.print(text);
					}
					break;
			}
		} catch (Exception e) { jDALCmd.handleException(e); }
        	}
	}

	return(IsResult);
}

protected void nextItem() throws SQLException
{
	// Free the last item
	if (currentItem != null) currentItem.free();

	try {
	// The end of the reply (EOFException) leaves currentItem null, which loadResult treats as the
	// end of the reply; any other read error is thrown.
	currentItem = jDALFieldItem.newjDALFieldItem (api);
	} catch (EOFException e) {currentItem = null;}
	catch (IOException e) {jDALCmd.handleException(e);}
}

protected void loadPage(jDALPage Buf) throws SQLException
{
	// Non-negative object types are row data. The first negative type ends the page and stays in
	// currentItem. currentItem is nulled before nextItem, so the item now owned by the page is not
	// freed.
	while ((currentItem != null) && (currentItem.objtype >=0 ))
	{
        Buf.addItem(currentItem);
        currentItem = null;
        nextItem();
	}
}

public void cancel() throws SQLException
{
	if (currentItem != null)
    {
		// stopExec is sent only while a reply item is still pending.
		api.stopExec();
		currentItem.free();
		currentItem = null;
    }
}

public void close() throws SQLException
{
	// super.close runs first, then any pending reply is stopped, then the compiled handle is
	// released. The session is the connection's, shared by its statements, so it is left open.
	super.close();

	// Stop any operation currently in progress
	if (currentItem != null) cancel();
	release();

	api = null;
}

}
