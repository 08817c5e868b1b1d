/*
 * Holds a query result as a list of pages of rows, pulled from the server on demand through the
 * connection's jdalCmd and walked with an absolute row cursor. setCurrentRow drives everything: it
 * asks trySetCurrentRow to position within the pages already in memory and, while that fails and
 * morePages is set, fetches another page with fetchNextPage and appends it with addPage. The
 * fields currentRow, currentPage and currentPageOffset must agree: currentPageOffset counts the
 * rows before the page at index currentPage, and currentRow is 1-based, with 0 meaning before the
 * first row and rowCount+1 after the last. Row reads and edits then index the current page with
 * currentRow-1-currentPageOffset.
 */
package com.brimevan.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * This class implements a (paginated) resultset as used by jDAL.
 *
 * @see jDALPage
 */
public class jDALResultSet extends PBResultSet implements ResultSet
{
	// Pages in the resultset
	protected Vector pages;
	// Current internal page
	protected int currentPage;
	// Row offset of the current page
	protected int currentPageOffset;
	// True when more pages are available for this set
	protected boolean morePages;
	
	// Return the number of pages currently in memory
	public int getPageCount()
	{
		// pages stays null until the first non-empty page is added or newRow creates one, so a
		// fresh set reports zero pages.
		if (pages == null)
			return 0;
		return pages.size();
	}
	
	// Remove the selected page from the resultset
	protected void removePage(int pageNum)
	{
		// The page is taken before it leaves the vector so its items can still be removed
		// afterwards; the index must be valid, since elementAt throws otherwise.
		jDALPage page = (jDALPage)pages.elementAt(pageNum);
		pages.removeElementAt(pageNum);
		page.removeItems();
	}

	// Add a page to the resultset
	protected void addPage(jDALPage page)
	{
		// Null and zero-row pages are ignored, so rowCount and the page list never count an empty
		// page; fetchNextPage can return one when the server has nothing left.
		if (page == null || page.getRowCount() == 0)
			return;

		if (pages == null)
			pages = new Vector(10,20);
		pages.addElement(page);
		// When the cursor sits just past the last known row, the new page is where that row lives,
		// so the cursor moves onto it. For example, with 50 rows loaded and currentRow 51, adding
		// a 50-row page sets currentPage to its index and currentPageOffset to 50, which makes row
		// 51 its first row.
		if ((currentRow-1) == rowCount)
		{
			currentPage = getPageCount()-1;
			currentPageOffset = rowCount;
		}
		
		// rowCount is raised only after the offset above was taken from the old total.
		rowCount += page.getRowCount();

		// currentPageOffset is an absolute row count, so it stays correct after earlier pages are
		// discarded and row numbers keep their meaning.
		if (type == ResultSet.TYPE_FORWARD_ONLY)
		{
			// If the current row is on a page other than the page zero
			// then discard the preceding pages. 
			for (int i = 0; i < currentPage; i++)
				removePage(0);
			
			// After the removals the current page is the first element, whatever its index was
			// before.
			currentPage = 0;
		}		
	}

	////////////////////////////////////////////////////////////////////////
	// Operations that require all the data to be cached in memory
	////////////////////////////////////////////////////////////////////////
	
	/**
	 * This method will drop all rows from the resultset.
	 *
	 * @exception SQLException if a database access error occurs.
	 */
	public void removeAllRows() throws SQLException
	{
		// The cursor is reset first so it does not point into pages that are about to be removed.
		setCurrentRow(0);
		while (getPageCount() > 0)
			removePage(0);
		rowCount = 0;
	}

	/**
	 * This method will concatenate this object's rows with the given which
	 * will be emptied at the end of the call.
	 *
	 * @exception SQLException if a database access error occurs.
	 */
	public void concat(jDALResultSet res) throws SQLException
	{
		// res is moved before its first row so its cursor does not refer to pages taken from it.
		res.setCurrentRow(0);
		while (res.getPageCount() > 0)
		{
			// Pages are moved, not copied: each is detached from res and appended here in order,
			// so addPage adds its rows to this rowCount. Only pages res already holds are moved;
			// nothing is fetched from the server here.
			jDALPage page = (jDALPage)res.pages.elementAt(0);
			res.pages.removeElementAt(0); 
			addPage(page);
		}
		res.rowCount = 0;
	}

	/**
	 * This method will return the total number of rows
	 * in the result.
	 * Note: rows may not be retrieved.
	 *
	 * @return	total number rows in result,
	 *			or -1 when fetching of the rows has not completed
	 * @see 	PBResultSet#getRowCount
	 */
	public int getRetrievedRowCount() throws SQLException
	{
		// -1 signals that rowCount only covers the pages fetched so far.
		if (morePages)
			return -1;
		else return rowCount;
	}

	/**
	 * This method will return the total number of rows
	 * in the result.
	 *
	 * @return	total number rows in result.
	 * @see 	PBResultSet#getRowCount
	 */
	public int getRowCount() throws SQLException
	{
		if (!morePages)
			return rowCount;
		
		// While pages are still pending, the total comes from the server through fetchRowCount
		// instead of the loaded rows, and no page is fetched.
		return fetchRowCount();
	}

	/**
	 * This method will extract all the rows/pages from the server for the
	 * selected resultset. 
	 *
	 * @return  the number of total rows read into the resultset.
	 * @see 	PBResultSet#extractData
	 */
	public int extractData() throws SQLException
	{
		// Each fetchNextPage updates morePages, so the loop ends when the server reports no
		// further page or an empty page arrives.
		while (morePages)
			addPage(fetchNextPage());
		return rowCount;
	}

	////////////////////////////////////////////////////////////////////////
	// Row level operations
	////////////////////////////////////////////////////////////////////////
	
	/**
	 * This method will return the current row number.
	 *
	 * @return	current row number
	 */
	public int getCurrentRow()
	{
		return currentRow;
	}

	// Try to set the internal fields pointing to the given row number.
	// If the row is NOT PRESENT then return false, true otherwise
	// False is returned only when the row is outside of the rows
	// already available in internal pages.
	protected boolean trySetCurrentRow(int newRow)
	{
		int i;
		
		// Zero or negative rows park the cursor before the first row; this always counts as
		// success.
		if (newRow <= 0)
		{
			currentRow = 0;
			currentPage = 0;
			currentPageOffset = 0;
			return true;
		}
		else if (newRow > rowCount)
		{
			// Beyond the loaded rows, the cursor is parked after the last row, on the last page,
			// whose offset is rowCount minus that page's size. With no pages the offset is 0.
			// False tells setCurrentRow to fetch more.
			currentRow = rowCount+1;
			currentPage = getPageCount() - 1;
			if (currentPage < 0)
			{
				currentPage = 0;
				currentPageOffset = 0;
			}
			else
			{
				jDALPage page = (jDALPage)pages.elementAt(currentPage); 
				currentPageOffset = rowCount - page.getRowCount();
			}
			return false;
		}
		else if (newRow == currentRow)
			return true;

		// Rows above currentPageOffset lie on the current page or a later one, so the walk goes
		// forward; otherwise it goes backward from the page before the current one.
		if (newRow > currentPageOffset)
		{
			// Position forward
			if (currentPage > getPageCount()-1)
				return false;
			
			// Example: with pages of 10, 10 and 5 rows, starting at page 0 with offset 0 and
			// asking for row 23, page 0 covers rows 1-10 and the offset becomes 10. Page 1 covers
			// 11-20 and the offset becomes 20. Page 2 covers 21-25, so currentPage becomes 2 and
			// row 23 is item 2 of that page.
			for (i = currentPage; true; i++)
			{
				jDALPage page = (jDALPage)pages.elementAt(i);
				if (((newRow-1) >= currentPageOffset) && 
					 ((newRow-1) < (currentPageOffset + page.getRowCount())))
				{
					currentPage = i;
					currentRow = newRow;
					return true;
				}

				// The desired row is beyond the current page.
				if (i == (getPageCount()-1))
				{
					currentPage = i;
					// When the row is not on the last page either, the cursor is left just after
					// the loaded rows, and currentPageOffset still belongs to the last page.
					currentRow = currentPageOffset + page.getRowCount() + 1;
					return false;
				}
				currentPageOffset += page.getRowCount();
			}
		}

		// Postion backward
		if (currentPage <= 0 || currentPage > getPageCount())
		{
			currentRow = currentPageOffset+1;
			return false;
		}
		
		// Each step subtracts that page's size from the offset before testing, so the offset
		// always belongs to page i when the test runs; the first page whose offset is below newRow
		// holds the row.
		for (i = currentPage-1; true; i--)
		{
			jDALPage page = (jDALPage)pages.elementAt(i);
			currentPageOffset -= page.getRowCount();
			if (newRow > currentPageOffset) 
			{
				currentPage = i;
				currentRow = newRow;  
				return true;
			}

			if (i == 0)
			{
				currentPage = i;
				break;
			}
		}
		currentRow = currentPageOffset+1;
		return false;
	}
	
	/**
	 * This method will set the current row pointer to the given row number.
	 *
	 * @param		newRow new row number
	 * @return		true if the row is present/available, 
	 *              false if the row is not present
	 */
	public boolean setCurrentRow(int newRow) throws SQLException
	{
		// Fetches one page at a time until the row is reached or the server has no more pages.
		// Each failed attempt leaves the cursor just after the loaded rows, which is the position
		// where addPage moves it onto the new page.
		while (true)
		{
			if (trySetCurrentRow(newRow) == true)
				return true;
			// If no more rows, then simply return false
			if (morePages == false)
				return false;
			addPage(fetchNextPage());
		}
	}

	// Fetch the next page from the server
	protected jDALPage fetchNextPage() throws SQLException
	{
		// The page is sized by the connection's itemsPerPage and given the column count before
		// getResultCmd fills it from the cursor.
		jDALPage page = new jDALPage(conn.itemsPerPage);
		page.setColumnCount(meta.getColumnCount());
		switch (conn.jdalCmd.getResultCmd(cursorName, page, meta))
		{
			// This code also clears cursorName, so close() no longer sends closeCursorCmd for this
			// cursor.
			case jDALFieldItem.J_AUTOCLOSE:
				morePages = false;
				cursorName = null;
				break;
			// Only this code keeps morePages set; every other code ends fetching.
			case jDALFieldItem.J_MOREDATA:
				morePages = true;
				break;
			default:
				morePages = false;
				break;
		}

		// An empty page ends fetching whatever the code was, so setCurrentRow and extractData
		// cannot loop on empty pages.
		if (page.getRowCount() == 0)
			morePages = false; 

		return page;
	}

	// Ask the server to store the result and return the total rows
	protected int fetchRowCount() throws SQLException
	{
		int updated = 0;
		
		// Only native sessions ask the server; otherwise updated stays 0 and the exception below
		// is thrown.
		if (conn.session.isNative())
		{
			// With native classes the cursor is looked up by name inside JDBC:results; otherwise
			// the cursor name is passed to $rows directly. In both cases the value
			// executeUpdateCmd returns is taken as the total.
			if (conn.session.useNativeClasses())
			{
				// Native classes keep the cursor results in JDBC:results
				updated = conn.jdalCmd.executeUpdateCmd(
							 conn.autoCommit,
							 "tmp_updated = $rows(JDBC:results['"+cursorName+"']);",
							 null);
			}
			else
			{
				updated = conn.jdalCmd.executeUpdateCmd(
							 conn.autoCommit,
							 "tmp_updated = $rows("+cursorName+");",
							 null);
			}
		}

		// A result of zero cannot be told apart from an empty set, so it is reported as an error.
		if (updated == 0)
			throw new SQLException("fetchRowCount: total rows unknown");
		return updated;
	}

	// Return the object of the selected row/column
	protected Object getRowItem(int colidx) throws SQLException
	{
		jDALFieldItem item;
		
		// Both the column and the cursor are checked against their 1-based ranges; a cursor before
		// the first row or after the last one counts as no current row.
		if (colidx < 1 || colidx > meta.getColumnCount())
			throw new SQLException("getRowItem: column index out of range");

		if (currentRow < 1 || currentRow > rowCount)
			throw new SQLException("getRowItem: no current row");

		try
		{
			// The item index is the row's position within the current page; for example, row 23 on
			// a page with offset 20 is item 2.
			item = ((jDALPage)pages.elementAt(currentPage)).getItem(
						(currentRow-1) - currentPageOffset, colidx-1);
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			throw new SQLException("getRowItem: no current row");
		}

		// itemType and wasNULL are recorded as side effects of every read, and an objtype of 0
		// marks a NULL value.
		itemType = item.objtype;
		wasNULL = item.objtype == 0 ? true : false;

		return item.object;
	}
	
	/**
	 * This method will set the given object into the given field.
	 *
	 * @param		colidx 	the selected field number.
	 * @param		value	the value to set.
	 */
	protected void setRowItem(int colidx, int objtype, Object value)
		throws SQLException
	{
		setRowItem(
			colidx,
			jDALFieldItem.newjDALFieldItem(value));
	}

	/**
	 * This method will set the given field with the given item.
	 *
	 * @param		colidx 	the selected field number.
	 * @param		item	the value to set.
	 */
	protected void setRowItem(int colidx, jDALFieldItem item)
		throws SQLException
	{
		// When a check fails, the item is freed before the exception is thrown.
		if (colidx < 1 || colidx > meta.getColumnCount())
		{
			item.free();
			throw new SQLException("setRowItem: column index out of range");
		}

		if ((currentRow-1) < 0 || (currentRow-1) >= rowCount)
		{
			item.free();
			throw new SQLException("setRowItem: no current row");
		}

		try
		{
			((jDALPage)pages.elementAt(currentPage)).setItem(
				(currentRow-1) - currentPageOffset,
				colidx-1, 
				item);
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			throw new SQLException("setRowItem: no current row");
		}
	}

	/**
	 * This method will update the selected field with the given object.
	 *
	 * @param		column field number (values start at 1)
	 * @param		x value to set as an Object
	 */
	public void setObject(int column, Object x) throws SQLException
	{
		setRowItem(column, jDALFieldItem.newjDALFieldItem(x));
	}

	/**
	 * This method will update the selected field with the given object.
	 *
	 * @param		field column name (not case sensitive)
	 * @param		x value to set as an Object
	 */
	public void setObject(String field, Object x) throws SQLException
	{
		setObject(findColumn(field), x);
	}

	/**
	 * This method will add a new row at the current position of the resultset.
	 *
	 * @param		newRowFields vector of objects
	 */
	public void newRow(Vector newRowFields)
	{
		jDALPage page;
		
		// With no pages yet, an empty page with the set's column count is created and made
		// current.
		if (getPageCount() == 0)
		{
			page = new jDALPage();
			if (pages == null)
				pages = new Vector(10,20);
			page.setColumnCount(meta.getColumnCount());
			pages.addElement(page);
			currentPage = 0;
		}
		else
		{
			page = ((jDALPage)pages.elementAt(currentPage));
		}

		// A cursor before the current page's start, such as row 0, is moved to the page's first
		// row so the insert index is never negative.
		if ((currentRow-1) < currentPageOffset)
			currentRow = currentPageOffset+1;
		
		// The row is inserted at the cursor's position on the current page and the total grows by
		// one. The cursor keeps its number, so it now points at the new row.
		page.addRow(currentRow-1-currentPageOffset, newRowFields);
		rowCount++;
	}

	/**
	 * This method will add a new empty row at the current position of the resultset.
	 */
	public void newRow()
	{
		newRow((Vector)null);
	}

	/**
	 * This method will add the rows of the given resultset.
	 *
	 * @param		res an open ResultSet
	 */
	public void newRow(jDALResultSet res) throws SQLException
	{
		// Each copied row is inserted at the cursor, then the cursor moves past it, so the next
		// copy goes after it and the rows keep the order they have in res.
		while (res.next())
		{
			newRow(res.copyRow());
			currentRow++;
		}
	}

	/**
	 * This method will advance the current row pointer and add a new
	 * empty row there.
	 */
	public void addRow() throws SQLException
	{
		// next() moves the cursor one row forward first, so the empty row is inserted at the
		// following position.
		next();
		newRow();
	}
	
	/**
	 * This method will remove the selected row.
	 *
	 * @return		the vector with the removed data or null
	 */
	public Vector removeRow()
	{
		if ((currentRow-1) >= 0 && (currentRow-1) < rowCount)
		{
			// The total shrinks by one; the cursor keeps its number, so it now points at the row
			// that followed.
			rowCount--;
			return ((jDALPage)pages.elementAt(currentPage)).removeRow(
					(currentRow-1) - currentPageOffset);
		}
		return null;
	}
	
	/**
	 * This method will return a <B>clone</B> of the selected row as a
	 * Vector of jDAL Items.
	 *
	 * @return		the vector with the cloned data or null
	 */
	public Vector copyRow() throws SQLException
	{
		if ((currentRow-1) >= 0 && (currentRow-1) < rowCount)
		{
			return ((jDALPage)pages.elementAt(currentPage)).copyRow(
					(currentRow-1) - currentPageOffset);
		}
		return null;
	}
	
	////////////////////////////////////////////////////////////////////////
	// Constructors
	////////////////////////////////////////////////////////////////////////
	
	// Create a resultset using the given information
	public jDALResultSet(jDALMetaResult jdalMeta, jDALPage jdalPage)
		throws SQLException
	{
		// A set built from a page already in memory has no cursor or connection, so it is
		// scroll-insensitive and read-only, and morePages stays false.
		type = TYPE_SCROLL_INSENSITIVE;
		concurrency = CONCUR_READ_ONLY;

		meta = jdalMeta;
		jdalPage.setColumnCount(meta.getColumnCount());
		rowCount = 0;
		addPage(jdalPage);
	}

	// Create a resultset, execute the query and fetch the first page(s) 
	public jDALResultSet(
		jDALConnection connection,
		int maxRows,
		String sql,
		jDALNamedValues args,
		int type,
		int concurrency)
		throws SQLException
	{
		jDALPage page;
		
		conn = connection;
		this.type = type;
		this.concurrency = concurrency;
		
		// Create the cursor on the server and execute the query
		cursorName = conn.jdalCmd.openCursorCmd();
		// The metadata is read for the cursor just opened. executeQueryCmd then runs the query and
		// fills the first page, with updatable concurrency passed as the flag 1.
		meta = new jDALMetaResult(conn, cursorName);
		page = new jDALPage(conn.itemsPerPage);
		switch (conn.jdalCmd.executeQueryCmd(
					cursorName,
					maxRows,
					concurrency == CONCUR_UPDATABLE ? 1 : 0,  
					connection.autoCommit,
					sql,
					args,
					page,
					meta))
		{
			// Same return codes as fetchNextPage: -6 leaves pages to fetch, and -8 also drops the
			// cursor name.
			case jDALFieldItem.J_AUTOCLOSE:
				morePages = false;
				cursorName = null;
				break;
			case jDALFieldItem.J_MOREDATA:
				morePages = true;
				break;
			default:
				morePages = false;
				break;
		}

		// The column count is set only after executeQueryCmd has run with meta.
		page.setColumnCount(meta.getColumnCount());
		rowCount = 0;
		addPage(page);
	}

	// Create a resultset, execute the query and fetch the first page(s) 
	public jDALResultSet(
		jDALConnection connection,
		int maxRows,
		String sql,
		int type,
		int concurrency)
		throws SQLException
	{
		this(connection, maxRows, sql, null, type, concurrency);
	}
	
	/**
	 * This method releases the resultset cursor on the server.
	 *
	 * @exception SQLException if a database access error occurs.
	 * @see PBResultSet#close
	 */
	public void close() throws SQLException
	{
		// The cursor is closed only when it is still named; fetching with code -8 already cleared
		// it.
		if (cursorName != null)
			conn.jdalCmd.closeCursorCmd(cursorName);
		cursorName = null;
		if (meta != null)
		{
			// meta is cleared before free() so a repeated close skips it.
			jDALMetaResult old = meta;
			meta = null;
			old.free();
		}
		removeAllRows();
		morePages = false;
	}
}
