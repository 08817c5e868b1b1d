/*
 * Holds one page of a result as a flat list of jDALFieldItems in row order: the item of row r and
 * column c sits at r * columnCount + c. Items may be added before the column count is known; the
 * column descriptions of a jDALMetaResult are kept as one row with no column count at all. An index
 * outside the list throws ArrayIndexOutOfBoundsException, which the callers turn into their own
 * SQLException. Items removed from the page go back to the jDALFieldItem free list, except the rows
 * handed out by removeRow, which then belong to the caller.
 */
package com.brimevan.jdbc;

import java.util.Vector;

public class jDALPage
{
	private Vector items;
	private int columnCount = 0;

	public jDALPage()
	{
		items = new Vector();
	}

	public jDALPage(int capacity)
	{
		items = new Vector(capacity);
	}

	public void setColumnCount(int count)
	{
		columnCount = count;
	}

	public int itemCount()
	{
		return items.size();
	}

	public int getRowCount()
	{
		return columnCount == 0 ? 0 : items.size() / columnCount;
	}

	public void addItem(jDALFieldItem item)
	{
		items.addElement(item);
	}

	public jDALFieldItem getItem(int row, int col)
	{
		return (jDALFieldItem)items.elementAt(row * columnCount + col);
	}

	// The replaced item goes back to the free list.
	public void setItem(int row, int col, jDALFieldItem item)
	{
		int i = row * columnCount + col;
		jDALFieldItem old = (jDALFieldItem)items.elementAt(i);
		items.setElementAt(item, i);
		old.free();
	}

	public void removeItems()
	{
		for (int i = 0; i < items.size(); i++)
			((jDALFieldItem)items.elementAt(i)).free();
		items.removeAllElements();
	}

	// Inserts a row of jDALFieldItems before the given row; missing fields (or all of them, when
	// fields is null) become NULL items, fields beyond the column count are left out.
	public void addRow(int row, Vector fields)
	{
		int base = row * columnCount;
		for (int c = 0; c < columnCount; c++)
		{
			jDALFieldItem item;
			if (fields != null && c < fields.size())
				item = (jDALFieldItem)fields.elementAt(c);
			else
				item = jDALFieldItem.newjDALFieldItem();
			items.insertElementAt(item, base + c);
		}
	}

	// Takes the row's items out of the page and returns them.
	public Vector removeRow(int row)
	{
		int base = row * columnCount;
		if (row < 0 || base + columnCount > items.size())
			throw new ArrayIndexOutOfBoundsException(row);
		Vector fields = new Vector(columnCount);
		for (int c = 0; c < columnCount; c++)
		{
			fields.addElement(items.elementAt(base));
			items.removeElementAt(base);
		}
		return fields;
	}

	// Returns new items holding the same values as the row's items.
	public Vector copyRow(int row)
	{
		int base = row * columnCount;
		Vector fields = new Vector(columnCount);
		for (int c = 0; c < columnCount; c++)
		{
			jDALFieldItem item = (jDALFieldItem)items.elementAt(base + c);
			jDALFieldItem copy = jDALFieldItem.newjDALFieldItem();
			copy.object = item.object instanceof byte[] ? ((byte[])item.object).clone() : item.object;
			copy.objtype = item.objtype;
			copy.objflags = item.objflags;
			fields.addElement(copy);
		}
		return fields;
	}
}
