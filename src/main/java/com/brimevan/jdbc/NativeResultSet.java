/*
 * Wraps a server-side cursor that is opened on the connection's session for a loaded result. The
 * cursor positions rows and reads column values one at a time. The constructor opens the cursor
 * from the SQL text and keeps its handle. setCurrentRow moves the cursor, getRowItem reads from
 * the row it is on, and close releases it and frees the metadata. All session traffic happens
 * while the connection lock is held.
 */
package com.brimevan.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class NativeResultSet extends PBResultSet implements ResultSet
{
protected jDALSession api = null;

protected int cursor = 0;

protected jDALFieldItem field = new jDALFieldItem();

public boolean setCurrentRow ( int pos ) throws SQLException
{
Integer OpRet;
int rc = pos;
boolean found = false;
		synchronized (conn)
		{
			try
			{
				OpRet = new Integer (0);

				api.sendParameter (2, cursor, null);
				api.sendParameter (3, pos, null);
				api.execCommand (OpRet, 16);
				rc = OpRet.intValue();

				// The reply decides the row. 0 means no row and sets currentRow to 0. -1 means
				// past the end and sets currentRow to rowCount + 1. Any other value is the row
				// reached, e.g. reaching row 12 while rowCount is 10 raises rowCount to 12, so the
				// known count grows as rows are visited.
				if (rc == 0)
					found = false; // EOF
				else if (rc == -1)
				{
					found = false;
					rc = rowCount + 1; // EOF
				}
				else
				{
					found = true;
					if (rc > rowCount) rowCount = rc;
				}
			}
			catch (Exception e)
			{
				jDALCmd.handleException (e);
			}
		}
		currentRow=rc;

		return(found);

}

protected Object getRowItem(int col) throws SQLException
{
int columnCount = meta.getColumnCount();

    // Range check
    if (col < 1 || col > columnCount) throw new SQLException ("getRowItem: column index out of range");

    // Check for validity of current row
    if (currentRow < 1 || currentRow > rowCount) throw new SQLException ("getRowItem: no current row");

	// Both checks must pass before the cursor is read, because the value comes from the row that
	// setCurrentRow last positioned.
	field.initFromCursor (api, cursor, col);

	itemType = field.objtype;
	Object obj = field.object;

	// An object type of 0 marks SQL NULL; wasNULL records it for the caller's next null check.
	wasNULL = (field.objtype == 0);
	field.object = null; // release the reference held by the field item

    return(obj);
}

protected void setRowItem(int col, int itemType, Object itemObject) throws SQLException
{
int columnCount = meta.getColumnCount();

    // Range check
    if (col < 1 || col > columnCount) throw new SQLException ("setRowItem: column index out of range");

    // Check for validity of current row
    if (currentRow < 1 || currentRow > rowCount) throw new SQLException ("setRowItem: no current row");

    // Validation runs first, so index and row errors are reported ahead of the
    // unsupported-operation error.
    throw new SQLException ("NativeResultSet.setRowItem(): Method not implemented", "", 1);

}

public NativeResultSet(jDALConnection c, Statement stmt, String SqlStr, jDALMetaResult MetaResult, int RowCount, int rsType, int rsConcurrency) throws SQLException
{
super (c, stmt, SqlStr, MetaResult, RowCount, rsType, rsConcurrency);

Integer OpRet;
	// Bind to the newly created result set
	synchronized (conn)
	{
		try
		{
			OpRet = new Integer (0);

            		api = conn.session;
			// The SQL text opens the cursor, and the returned integer becomes the handle used by
			// every later cursor command; close treats 0 as no cursor to release.
			api.sendParameter (2, 2, SqlStr);
			api.execCommand (OpRet, 14);
			cursor = OpRet.intValue();
		}
		catch (Exception e)
		{
			jDALCmd.handleException (e);
		}
	}
}

public void close () throws SQLException
{
	// A failure from the server close is held in e until the handle, cursor name and metadata are
	// cleared, so the object is reset before the error is handled.
	Exception e = null;

	// Close the result set
    if (api != null && cursor != 0)
    {
        synchronized(conn)
        {
            try
            {
		        api.sendParameter (2, cursor, null);
		        api.execCommand (null, 15);
            }
            catch (Exception x) {e=x;}
        }
    }
    api = null;
    cursor = 0;
    cursorName = null;

    if (meta != null)
    {
        // meta is cleared before free, so the field never refers to freed metadata, even if free
        // throws.
        jDALMetaResult M = meta;
        meta = null;
        M.free();
    }

    if (e != null)
        jDALCmd.handleException (e);

}

}
