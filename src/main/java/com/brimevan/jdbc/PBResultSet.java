/*
 * Adapts row values to the JDBC ResultSet interface. Each typed getter calls getRowItem for the
 * column, which returns the raw value and sets itemType, then switches on that code to cast and
 * convert the value. Cursor moves all come down to setCurrentRow with a target row number, checked
 * against type for forward-only sets and against rowCount for the before-first and after-last
 * answers. The update methods run the other way: they set itemType to a code and pass it with the
 * value to setRowItem. Name-based overloads resolve the name with findColumn and then call the
 * index form.
 */
package com.brimevan.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Rows are numbered from 1, with currentRow 0 meaning before the first row. The itemType field is
 * shared by every getter and update, so a getter must read it straight after its own getRowItem
 * call, before anything else can overwrite it.
 */
public class PBResultSet implements ResultSet{
	protected jDALConnection conn;
	protected jDALMetaResult meta;
	/**
	 * The default of -1 counts as "no count": isAfterLast and getRow test for rowCount >= 0 and
	 * skip their past-the-end check while it is negative.
	 */
	protected int rowCount = -1;
	/**
	 * Starts at 0, before the first row; next() asks for currentRow + 1, so the first call targets
	 * row 1.
	 */
	protected int currentRow = 0;

	/**
	 * Compared with TYPE_FORWARD_ONLY by beforeFirst, first, absolute, relative and previous to
	 * refuse backward moves.
	 */
	protected int type = 0;
	protected int concurrency = 0;
	/**
	 * Only stored by setFetchDirection and returned by getFetchDirection; no shown code acts on
	 * it.
	 */
	protected int direction = -1;
	/**
	 * Only stored by setFetchSize and returned by getFetchSize; -1 until set.
	 */
	protected int rowsPerPage = -1;
	protected Statement stat;
	protected String cursorName;
	// type code of the item last fetched by getRowItem()
	protected int itemType = 0;
	protected boolean wasNULL = false;
	/**
	 * Reads rowCount directly, without calling extractData first as getRowCount does.
	 */
	public int    getRetrievedRowCount() throws SQLException { return this.rowCount; }
    /**
     * Runs extractData before reading rowCount. In this class extractData only returns rowCount,
     * so both calls give the same number.
     */
    public int    getRowCount()throws SQLException            { extractData(); return this.rowCount;     }
    /**
     * afterLast and last also use this return value as the row count when they pick their target
     * row.
     */
    public int    extractData() throws SQLException          { return this.rowCount; }
    public int    getCurrentRow()                             { return this.currentRow; }  
    /**
     * Every move method returns this result, so with this body next(), first(), last(), absolute()
     * and previous() all report false.
     */
    public boolean setCurrentRow(int rowNumber) throws SQLException { return false; }    
    /**
     * Every getter switches on the itemType set here. Code 0 matches no case in any getter, so
     * each one falls back to its default: false, 0, 0.0, a zero BigDecimal or null.
     */
    protected Object getRowItem(int columnIndex) throws SQLException 
                                                              { itemType = 0 ;return null; }
    /**
     * The update methods pass their chosen code and the new value here, after first storing the
     * code in itemType.
     */
    protected void setRowItem(int columnIndex, int itemType,  Object value) throws SQLException {};

	/**
	 * Leaves conn, meta and stat null, rowCount -1 and currentRow 0.
	 */
	public PBResultSet(){
		
	}
	
	/**
	 * Stores the arguments as given and leaves currentRow at 0, so the cursor starts before the
	 * first row.
	 */
	public PBResultSet(jDALConnection conn, Statement statement, String cursorName, jDALMetaResult rmi, int rowCount, int type, int concurrency) throws SQLException{
		this.conn = conn;
		this.stat = statement;
		this.cursorName= cursorName;
		this.meta = rmi;
		this.rowCount = rowCount;
		this.type = type;
		this.concurrency = concurrency;
	}
	/**
	 * @see java.sql.ResultSet#clearWarnings()
	 */
	public void clearWarnings() throws SQLException {
	}

	/**
	 * @see java.sql.ResultSet#close()
	 */
	public void close() throws SQLException {
		throw new SQLException("Not implemented");
	}

	/**
	 * @see java.sql.ResultSet#findColumn(String)
	 */
	public int findColumn(String columnName) throws SQLException {
		// A name with no dot is matched against the plain column names; any dot switches to full
		// names. A null name throws NullPointerException here, before any SQLException can be
		// raised.
		if (columnName.indexOf('.') == -1) {
			// Columns are 1-based and compared case-insensitively; the first match wins, so with
			// two columns both named "id", findColumn("ID") returns the lower index.
			for (int i = 1; i <= meta.getColumnCount(); i++)
				if (columnName.equalsIgnoreCase(meta.getColumnName(i)))
					return i;
			} 
		else {
			// Qualified name: match against the full column name
			for (int i = 1; i <= meta.getColumnCount(); i++)
				if (columnName.equalsIgnoreCase(meta.getFullColumnName(i)))
					return i;
			} 
		// Reached only when no column matched; the SQLState is empty and the vendor code is 1002.
		throw new SQLException("NativeResultSet.findColumn(): Column '" + columnName + "' not found.", "", jDALException.ERROR_COLUMN_NOT_FOUND);
		}

	/**
	 * @see java.sql.ResultSet#getAsciiStream(int)
	 */
	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		// The text comes from getString, so any item type getString can render can be streamed,
		// for example a code-1 true value gives the bytes of "$TRUE".
		String value = getString(columnIndex);
		
		if (value == null)
			return null;
		// String.getBytes() with no argument uses the platform default charset, so non-ASCII
		// characters encode according to that charset.
		return new ByteArrayInputStream(value.getBytes());
		}

	/**
	 * @see java.sql.ResultSet#getAsciiStream(String)
	 */
	public InputStream getAsciiStream(String columnName) throws SQLException {
		return getAsciiStream(findColumn(columnName));
		}

	/**
	 * @see java.sql.ResultSet#getBigDecimal(int, int)
	 */
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		// Returns whatever getBigDecimal(int) gives; the scale argument takes no part in the
		// result.
		return getBigDecimal(columnIndex);
		}

	/**
	 * @see java.sql.ResultSet#getBigDecimal(String, int)
	 */
	public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException {
		return getBigDecimal(findColumn(columnName));
		}

	/**
	 * @see java.sql.ResultSet#getBinaryStream(int)
	 */
	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		// Uses getBytes, so text codes arrive as two bytes per character and binary codes as the
		// stored array.
		byte[] value = getBytes(columnIndex);
		
		if (value == null)
			return null;
		return new ByteArrayInputStream(value);
		}

	/**
	 * @see java.sql.ResultSet#getBinaryStream(String)
	 */
	public InputStream getBinaryStream(String columnName) throws SQLException {
		return getBinaryStream(findColumn(columnName));
		}

	/**
	 * @see java.sql.ResultSet#getBoolean(int)
	 */
	public boolean getBoolean(int columnIndex) throws SQLException {
		// The cast in each case below relies on itemType matching the class of oRow as set by
		// getRowItem.
		Object oRow = getRowItem(columnIndex);
		switch (itemType){
			case 1:
				// Codes 2, 3 and 20 are read as Integer, 4 and 5 as Double, 10 and 11 as
				// BigDecimal, and 29 as Long.
				return ((Boolean) oRow).booleanValue();
			case 2:
			case 3:
			case 20:
                return ((Integer)oRow).intValue() != 0;
			case 4:
			case 5:
                return ((Double)oRow).doubleValue() != 0.0;
     		case 9:
     		case 12:
     		case 27:
     		case 28:
     		case 100:
                // For text codes only the listed words count as true, all case-insensitive: "Yes"
                // or "$TRUE" give true, while "2" or "on" give false.
                String value = (String)oRow;
                // An empty string returns false at once, before any word comparison.
                if(value.length()==0) 
                	return false;
                return value.equalsIgnoreCase("$true") ||
                		value.equalsIgnoreCase("true")  ||
                		value.equalsIgnoreCase("ok")    ||
                		value.equalsIgnoreCase("1")     ||
                		value.equalsIgnoreCase("yes")   ||
                		value.equalsIgnoreCase("y")     ||
                		value.equalsIgnoreCase("ja");
			case 10:
			case 11:
                // signum ignores the scale, so 0 and 0.00 are both false.
                return ((BigDecimal)oRow).signum() != 0;
			case 29:
                return ((Long)oRow).longValue() != 0L;
     		default:
			}
		// Reached for code 0 and any code not listed, including date, time and binary codes.
		return false;
		}

	/**
	 * @see java.sql.ResultSet#getBoolean(java.lang.String)
	 */
	public boolean getBoolean(String columnName) throws SQLException {
		return getBoolean(findColumn(columnName));
		}

	/**
	 * @see java.sql.ResultSet#getByte(int)
	 */
	public byte getByte(int columnIndex) throws SQLException {
			// Narrows the int from getInt to its low 8 bits, for example 300 becomes 44 and 200
			// becomes -56.
			return (byte) getInt(columnIndex);
		}

	/**
	 * @see java.sql.ResultSet#getByte(java.lang.String)
	 */
	public byte getByte(String columnName) throws SQLException {
		return getByte(findColumn(columnName));
		}

	/**
	 * @see java.sql.ResultSet#getBytes(int)
	 */
	public byte[] getBytes(int columnIndex) throws SQLException {
		// Only text and binary codes produce bytes; every other code returns null.
		Object oRow = getRowItem(columnIndex);
        switch (itemType){
        	case 9:
        	case 12:
        	case 27:
        	case 28:
        	case 100:
        		// each char becomes two bytes, high byte first
        		String value = (String)oRow;
        		// The result is always twice the string length, for example "AB" gives {0x00,
        		// 0x41, 0x00, 0x42}.
        		final int valLength = value.length();
        		byte byteArr[] = new byte[valLength * 2];
        		for (int i = 0; i < valLength; i++) {
        			byteArr[(i * 2) + 0] = (byte) ((value.charAt(i) >>> 8) & 0xFF);
        			byteArr[(i * 2) + 1] = (byte) ((value.charAt(i) >>> 0) & 0xFF);
        			}
        		return byteArr;
        	case 13:
        	case 14:
        	case 15:
        	case 25:
    			// The stored array itself is returned for binary codes, so a caller that writes to
    			// it writes into the item getRowItem handed back.
    			return(byte[])oRow;
        		}
        return null;
		}

	/**
	 * @see java.sql.ResultSet#getBytes(java.lang.String)
	 */
	public byte[] getBytes(String columnName) throws SQLException {
		return getBytes(findColumn(columnName));
		}

	/**
	 * @see java.sql.ResultSet#getCursorName()
	 */
	public String getCursorName() throws SQLException {
		// Returns the name given to the constructor; null after the no-argument constructor.
		return cursorName;
		}

	/**
	 * @see java.sql.ResultSet#getDate(int)
	 */
	public java.sql.Date getDate(int columnIndex) throws SQLException {
		// Passes a null calendar; getDate(int, Calendar) ignores the calendar in any case.
		return getDate(columnIndex, null);
		}

	/**
	 * @see java.sql.ResultSet#getDate(java.lang.String)
	 */
	public java.sql.Date getDate(String columnName) throws SQLException {
		return getDate(findColumn(columnName));
		}

	/**
	 * @see java.sql.ResultSet#getDouble(int)
	 */
	public double getDouble(int columnIndex) throws SQLException {
		// Follows the same code groups as getBoolean, mapping true to 1.0 and false to 0.0.
		Object oRow = getRowItem(columnIndex);
		switch (itemType){
        	case 1:
                return (((Boolean) oRow).booleanValue()) ? 1.0 : 0.0;
        	case 2:
        	case 3:
        	case 20:
        		return ((Integer) oRow).doubleValue();
        	case 4:
        		return ((Double) oRow).doubleValue();
        	case 5:
        		return ((Double) oRow).doubleValue();
			case 9:
			case 12:
			case 27:
			case 28:
			case 100:
				try {
        			// Text is parsed as a Double, so "1e3" gives 1000.0 and " 2.5 " gives 2.5,
        			// because surrounding whitespace is trimmed.
        			return new Double((String)oRow).doubleValue();
				} catch (java.lang.NumberFormatException numberFormatException) {
                    // This break leaves the switch rather than falling into case 10, so
                    // unparseable text such as "abc" returns 0.0.
                    break;
					}
        	case 10:
        	case 11:
        		return ((BigDecimal) oRow).doubleValue();
        	case 29:
        		return ((Long) oRow).doubleValue();
        	}
		// Also the result for code 0 and for date, time and binary codes.
		return 0.0;
		}

	/**
	 * @see java.sql.ResultSet#getDouble(java.lang.String)
	 */
	public double getDouble(String columnName) throws SQLException {
		return getDouble(findColumn(columnName));
		}

	/**
	 * @see java.sql.ResultSet#getFloat(int)
	 */
	public float getFloat(int columnIndex) throws SQLException {
		// Same conversions as getDouble but to float; Double items are rounded to the nearest
		// float.
		Object oRow = getRowItem(columnIndex);
		switch (itemType){
        	case 1:
                return (((Boolean) oRow).booleanValue()) ? 1.0F : 0.0F;
        	case 2:
        	case 3:
        	case 20:
        		return ((Integer) oRow).floatValue();
        	case 4:
        		return ((Double) oRow).floatValue();
        	case 5:
        		return ((Double) oRow).floatValue();
			case 9:
			case 12:
			case 27:
			case 28:
			case 100:
				try {
        			// Parsed as a Float directly, for example "0.1" gives 0.1F; a parse failure
        			// breaks out of the switch and returns 0.0F.
        			return new Float((String)oRow).floatValue();
				} catch (java.lang.NumberFormatException numberFormatException) {
                    break;
					}
        	case 10:
        	case 11:
        		return ((BigDecimal) oRow).floatValue();
        	case 29:
        		return ((Long) oRow).floatValue();
        	}
		return 0.0F;
		}

	/**
	 * @see java.sql.ResultSet#getFloat(java.lang.String)
	 */
	public float getFloat(String columnName) throws SQLException {
		return getFloat(findColumn(columnName));
		}

	/**
	 * @see java.sql.ResultSet#getInt(int)
	 */
	public int getInt(int columnIndex) throws SQLException {
		// Floating and decimal values truncate toward zero, for example 2.9 gives 2 and -2.9 gives
		// -2.
		Object oRow = getRowItem(columnIndex);
		
        switch (itemType){
        	case 1:
        		return ((Boolean) oRow).booleanValue() ? 1 : 0;
        	case 2:
        	case 3:
        	case 20:
        		// The Integer item is auto-unboxed; a null item with this code would throw
        		// NullPointerException during unboxing.
        		return (Integer) oRow;
        	case 4:
        		return ((Double) oRow).intValue();
        	case 5:
        		return ((Double) oRow).intValue();
        	case 9:
        	case 12:
        	case 27:
        	case 28:
        	case 100:
				try {
        			// Text must be a whole decimal number: "42" gives 42, but "42.0" fails to
        			// parse, breaks out of the switch and returns 0.
        			return new Integer((String)oRow).intValue();
				} catch (java.lang.NumberFormatException numberFormatException) {
					break;
					}
        	case 10:
        	case 11:
        		return ((BigDecimal) oRow).intValue();
        	case 29:
        		// Long.intValue keeps the low 32 bits, for example 4294967297L gives 1.
        		return ((Long) oRow).intValue();
        	}
		return 0;
		}

	/**
	 * @see java.sql.ResultSet#getInt(java.lang.String)
	 */
	public int getInt(String columnName) throws SQLException {
		return getInt(findColumn(columnName));
		}

	/**
	 * @see java.sql.ResultSet#getLong(int)
	 */
	public long getLong(int columnIndex) throws SQLException {
			// A Long item is returned whole; every other code widens the int from getInt, so it
			// follows all of getInt's conversions and narrowings.
			Object oRow = getRowItem(columnIndex);
			if (itemType == 29) return ((Long) oRow).longValue();
			return getInt(columnIndex);
		}

	/**
	 * @see java.sql.ResultSet#getLong(java.lang.String)
	 */
	public long getLong(String columnName) throws SQLException {
		return getLong(findColumn(columnName));
		}

	/**
	 * @see java.sql.ResultSet#getMetaData()
	 */
	public ResultSetMetaData getMetaData() throws SQLException {
		// meta is returned as the ResultSetMetaData, so column names and counts seen by callers
		// come from the same object findColumn searches.
		return meta;
		}

	/**
	 * @see java.sql.ResultSet#getObject(int)
	 */
	public Object getObject(int columnIndex) throws SQLException {
		// Returns the raw item with no conversion; its class is whatever getRowItem produced, and
		// code 0 gives null.
		return getRowItem(columnIndex);
		}

	/**
	 * @see java.sql.ResultSet#getObject(java.lang.String)
	 */
	public Object getObject(String columnName) throws SQLException {
		return getObject(findColumn(columnName));
		}

	/**
	 * @see java.sql.ResultSet#getShort(int)
	 */
	public short getShort(int columnIndex) throws SQLException {
		// Narrows the int from getInt to 16 bits, for example 70000 becomes 4464.
		return (short) getInt(columnIndex);
		}

	/**
	 * @see java.sql.ResultSet#getShort(java.lang.String)
	 */
	public short getShort(String columnName) throws SQLException {
		return getShort(findColumn(columnName));
		}

	/**
	 * @see java.sql.ResultSet#getString(int)
	 */
	public String getString(int columnIndex) throws SQLException {
		Object oRow = getRowItem(columnIndex);
        switch (itemType){
			case 1:
				// These markers round-trip through getBoolean, which accepts "$true" in any case.
				return ((Boolean) oRow).booleanValue() ? "$TRUE": "$FALSE";
			case 2:
			case 3:
			case 20:
            	return ((Integer) oRow).toString();
			case 4:
			case 5:
                return ((Double) oRow).toString();
			case 6:
                // Dates, times and timestamps use their own toString formats here, so the text
                // matches what Date.valueOf, Time.valueOf and Timestamp.valueOf parse back in the
                // date getters.
                return ((Date) oRow).toString();
			case 7:
                return ((Time) oRow).toString();
			case 8:
                return ((Timestamp) oRow).toString();
     		case 9:
			case 12:
			case 27:
			case 28:
			case 100:
				return ((String) oRow);
			case 10:
			case 11:
                return ((BigDecimal) oRow).toString();
			case 13:
			case 14:
			case 15:
			case 25:
				byte[] bytes = (byte[]) oRow;
				// Decodes with the platform default charset, so this is not the inverse of
				// getBytes, which emits two bytes per character for text codes.
				return new String(bytes);
			case 29:
                return ((Long) oRow).toString();
		}
		// Null for code 0 and for any code not listed.
		return null;
		}

	/**
	 * @see java.sql.ResultSet#getString(java.lang.String)
	 */
	public String getString(String columnName) throws SQLException {
		return getString(findColumn(columnName));
		}

	/**
	 * @see java.sql.ResultSet#getTime(int)
	 */
	public java.sql.Time getTime(int columnIndex) throws SQLException {
		// Passes a null calendar to getTime(int, Calendar), which does not use it.
		return getTime(columnIndex, null);
		}

	/**
	 * @see java.sql.ResultSet#getTime(java.lang.String)
	 */
	public java.sql.Time getTime(String columnName) throws SQLException {
		return getTime(findColumn(columnName));
		}

	/**
	 * @see java.sql.ResultSet#getTimestamp(int)
	 */
	public java.sql.Timestamp getTimestamp(int columnIndex) throws SQLException {
		// A null calendar makes the date branch of getTimestamp(int, Calendar) create its own
		// Calendar.getInstance().
		return getTimestamp(columnIndex, null);
		}

	/**
	 * @see java.sql.ResultSet#getTimestamp(java.lang.String)
	 */
	public java.sql.Timestamp getTimestamp(String columnName) throws SQLException {
		return getTimestamp(findColumn(columnName));
		}

	/**
	 * @see java.sql.ResultSet#getUnicodeStream(int)
	 */
	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		// Produces the same bytes as getAsciiStream: the default-charset encoding of getString's
		// text.
		String value = getString(columnIndex);
		
		if (value == null)
			return null;
		
		return new ByteArrayInputStream(value.getBytes());
		}

	/**
	 * @see java.sql.ResultSet#getUnicodeStream(java.lang.String)
	 */
	public InputStream getUnicodeStream(String columnName) throws SQLException {
		return getUnicodeStream(findColumn(columnName));
		}

	/**
	 * @see java.sql.ResultSet#getWarnings()
	 */
	public SQLWarning getWarnings() throws SQLException {
		// Always null, and clearWarnings does nothing, so no warning chain is ever kept.
		return null;
		}

	/**
	 * @see java.sql.ResultSet#next()
	 */
	public synchronized boolean next() throws SQLException {
    	// The only synchronized method here; the read of currentRow and the call to setCurrentRow
    	// happen under this object's lock.
    	return setCurrentRow(getCurrentRow()+1);
		}

	/**
	 * @see java.sql.ResultSet#wasNull()
	 */
	public boolean wasNull() throws SQLException {
		return wasNULL;
		}

	/**
	 * @see java.sql.ResultSet#getCharacterStream(int)
	 */
	public Reader getCharacterStream(int columnIndex) throws SQLException {
		throw new SQLException("PBResultSet.getCharacterStream(): Method not implemented", "", 1);
	}

	/**
	 * @see java.sql.ResultSet#getCharacterStream(java.lang.String)
	 */
	public Reader getCharacterStream(String columnName) throws SQLException {
		throw new SQLException("PBResultSet.getCharacterStream(): Method not implemented", "", 1);
		}
	/**
	 * @see java.sql.ResultSet#getBigDecimal(int)
	 */
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		// The Boolean false case breaks to the final line and so returns zero, while true gives
		// one.
		Object oRow = getRowItem(columnIndex);
        switch (itemType){
        	case 1:
                if(((Boolean)oRow).booleanValue())
                   	return new BigDecimal(1.0D);
				break;
        	case 2:
        	case 3:
        	case 20:
        		// The int is widened to double before conversion, so the result is the exact
        		// integer value, for example 7 gives 7.
        		return new BigDecimal((double) ((Integer) oRow).intValue());
        	case 4:
        		// new BigDecimal(double) keeps the full binary expansion, so a stored 0.1 gives
        		// 0.1000000000000000055511151231257827021181583404541015625, not 0.1.
        		return new BigDecimal(((Double) oRow).doubleValue());
        	case 5:
        		return new BigDecimal(((Double) oRow).doubleValue());
        	case 9:
        	case 12:
        	case 27:
        	case 28:
        	case 100:
				try {
                	// Text keeps its decimal digits exactly, for example "0.10" gives 0.10 with
                	// scale 2; a parse failure breaks out of the switch and returns zero.
                	return new BigDecimal(((String) oRow));
				} catch (java.lang.NumberFormatException numberFormatException) {
					break;
					}
        	case 10:
        	case 11:
       			// The stored BigDecimal is returned as is, keeping its scale.
       			return (BigDecimal)oRow;
        	case 29:
        		return new BigDecimal((double) ((Long) oRow).longValue());
			}
		// The zero returned here for code 0, unparseable text and unlisted codes cannot be told
		// apart from a real stored zero.
		return new BigDecimal (0.0D);
		}

	/**
	 * @see java.sql.ResultSet#getBigDecimal(java.lang.String)
	 */
	public BigDecimal getBigDecimal(String columnName) throws SQLException {
		return getBigDecimal(findColumn(columnName));
		}

	/**
	 * @see java.sql.ResultSet#isBeforeFirst()
	 */
	public boolean isBeforeFirst() throws SQLException {
		// True only while currentRow is 0; an empty set at row 0 also reports true.
		return getCurrentRow() == 0;
		}

	/**
	 * @see java.sql.ResultSet#isAfterLast()
	 */
	public boolean isAfterLast() throws SQLException {
		// With rowCount 5, currentRow 6 gives true; while rowCount is negative the answer is
		// always false.
		return (getRetrievedRowCount() >= 0) && (getCurrentRow() > getRetrievedRowCount());
		}

	/**
	 * @see java.sql.ResultSet#isFirst()
	 */
	public boolean isFirst() throws SQLException {
		// Compares only the row number, so it is true whenever currentRow is 1, whatever rowCount
		// holds.
		return getCurrentRow() == 1;
		}

	/**
	 * @see java.sql.ResultSet#isLast()
	 */
	public boolean isLast() throws SQLException {
		// Uses the stored count without calling extractData, for example rowCount 5 and currentRow
		// 5 give true.
		return getCurrentRow() == getRetrievedRowCount();
		}

	/**
	 * @see java.sql.ResultSet#beforeFirst()
	 */
	public void beforeFirst() throws SQLException {
		// Forward-only sets refuse this even when already at row 0.
		if (type == TYPE_FORWARD_ONLY)
			throw new SQLException("PBResultSet.beforeFirst(): only forward step possible");
		setCurrentRow(0);
		}

	/**
	 * @see java.sql.ResultSet#afterLast()
	 */
	public void afterLast() throws SQLException {
		// Targets one past the count from extractData, for example a count of 5 moves to row 6.
		setCurrentRow(extractData()+1);
		}

	/**
	 * @see java.sql.ResultSet#first()
	 */
	public boolean first() throws SQLException {
		// A forward-only set may still go to row 1 from row 0 or 1, because that is not a backward
		// move.
		if (type == TYPE_FORWARD_ONLY)
			if (getCurrentRow() > 1)
				throw new SQLException("PBResultSet.first(): only forward step possible");
		
		return setCurrentRow(1);
		}

	/**
	 * @see java.sql.ResultSet#last()
	 */
	public boolean last() throws SQLException {
		// Moves to the row equal to extractData's count; a count of 0 targets row 0.
		return setCurrentRow(extractData());
		}

	/**
	 * @see java.sql.ResultSet#getRow()
	 */
	public int getRow() throws SQLException {
		final int currentRow = getCurrentRow();
		
		// Before the first row, or at any negative position, the row number reported is 0.
		if (currentRow <= 0)
			return 0;
		
		// Past the end also reports 0, for example rowCount 5 and currentRow 6; this check is
		// skipped while rowCount is negative.
		if ((getRetrievedRowCount() >= 0) && (currentRow > getRetrievedRowCount()))
			return 0;
		
		return currentRow;
		}

	/**
	 * @see java.sql.ResultSet#absolute(int)
	 */
	public boolean absolute(int rowNumber) throws SQLException {
		// The forward-only check runs on the raw argument, before a negative number is converted
		// below.
		if (type == TYPE_FORWARD_ONLY)
			if (rowNumber < getCurrentRow())
				throw new SQLException("PBResultSet.absolute(): only forward step possible");
			
		// Negative numbers count back from the end: with rowCount 10, -1 becomes 10 and -10
		// becomes 1; this uses the field directly, not extractData.
		if (rowNumber < 0)
			rowNumber = rowCount + rowNumber + 1;
		
		return setCurrentRow(rowNumber);
		}

	/**
	 * @see java.sql.ResultSet#relative(int)
	 */
	public boolean relative(int rows) throws SQLException {
		if (type == TYPE_FORWARD_ONLY)
			if (rows < 0)
				throw new SQLException("PBResultSet.absolute(): only forward step possible");
		
		// Converts to an absolute target, for example row 3 plus 2 goes to absolute(5), so
		// absolute's forward-only check also applies.
		return absolute(getCurrentRow() + rows);
		}

	/**
	 * @see java.sql.ResultSet#previous()
	 */
	public boolean previous() throws SQLException {
		// Forward-only sets refuse this outright; otherwise it targets currentRow - 1, which from
		// row 1 is row 0.
		if (type == TYPE_FORWARD_ONLY)
			throw new SQLException("PBResultSet.previous(): only forward step possible");
		
		// A move from row 0 asks setCurrentRow for row -1; no range check is made here.
		return setCurrentRow(getCurrentRow() - 1);
		}

	/**
	 * @see java.sql.ResultSet#setFetchDirection(int)
	 */
	public void setFetchDirection(int direction) throws SQLException {
		// Stored without checking it against the FETCH_ constants.
		this.direction = direction;
		}

	/**
	 * @see java.sql.ResultSet#getFetchDirection()
	 */
	public int getFetchDirection() throws SQLException {
		return this.direction;
		}

	/**
	 * @see java.sql.ResultSet#setFetchSize(int)
	 */
	public void setFetchSize(int rowsPerPage) throws SQLException {
		// Stored without range checks; a negative size is kept as is.
		this.rowsPerPage = rowsPerPage;
		}

	/**
	 * @see java.sql.ResultSet#getFetchSize()
	 */
	public int getFetchSize() throws SQLException {
		return rowsPerPage;
		}

	/**
	 * @see java.sql.ResultSet#getType()
	 */
	public int getType() throws SQLException {
		// Returns the type given to the constructor, or 0 after the no-argument constructor.
		return type;
		}

	/**
	 * @see java.sql.ResultSet#getConcurrency()
	 */
	public int getConcurrency() throws SQLException {
		// Returns the concurrency given to the constructor, or 0 after the no-argument
		// constructor.
		return concurrency;
		}

	/**
	 * @see java.sql.ResultSet#rowUpdated()
	 */
	public boolean rowUpdated() throws SQLException {
		throw new SQLException("PBResultSet.rowUpdated(): Method not implemented", "", 1);
		}

	/**
	 * @see java.sql.ResultSet#rowInserted()
	 */
	public boolean rowInserted() throws SQLException {
		throw new SQLException("PBResultSet.rowInserted(): Method not implemented", "", 1);	
		}

	/**
	 * @see java.sql.ResultSet#rowDeleted()
	 */
	public boolean rowDeleted() throws SQLException {
		throw new SQLException("PBResultSet.rowDeleted(): Method not implemented", "", 1);
		}

	/**
	 * @see java.sql.ResultSet#updateNull(int)
	 */
	public void updateNull(int columnIndex) throws SQLException {
		// Each update stores its code in itemType before calling setRowItem, so the shared field
		// then holds the code of the last write, not of the last read.
		itemType = 0;
		setRowItem(columnIndex, itemType,null);
		}

	/**
	 * @see java.sql.ResultSet#updateBoolean(int, boolean)
	 */
	public void updateBoolean(int columnIndex, boolean value) throws SQLException {
		// Code 1 is the code getBoolean reads as a Boolean.
		itemType = 1;
		setRowItem(columnIndex, itemType,new Boolean(value));
		}

	/**
	 * @see java.sql.ResultSet#updateByte(int, byte)
	 */
	public void updateByte(int columnIndex, byte value) throws SQLException {
		throw new SQLException("PBResultSet.updateByte(): Method not implemented", "", 1);
		}

	/**
	 * @see java.sql.ResultSet#updateShort(int, short)
	 */
	public void updateShort(int columnIndex, short value) throws SQLException {
		// Widens to int, so shorts are written with updateInt's code 3.
		updateInt(columnIndex,value);
		}

	/**
	 * @see java.sql.ResultSet#updateInt(int, int)
	 */
	public void updateInt(int columnIndex, int value) throws SQLException {
		// Code 3 is read back as an Integer by the getters.
		itemType = 3;
		setRowItem(columnIndex, itemType,new Integer(value));
		}

	/**
	 * @see java.sql.ResultSet#updateLong(int, long)
	 */
	public void updateLong(int columnIndex, long value) throws SQLException {
		throw new SQLException("PBResultSet.updateLong(): Method not implemented", "", 1);
		}

	/**
	 * @see java.sql.ResultSet#updateFloat(int, float)
	 */
	public void updateFloat(int columnIndex, float value) throws SQLException {
			// Widens to double, so floats are written with updateDouble's code 5.
			updateDouble(columnIndex,value);
		}

	/**
	 * @see java.sql.ResultSet#updateDouble(int, double)
	 */
	public void updateDouble(int columnIndex, double value) throws SQLException {
		// Code 5 is read back as a Double by the getters.
		itemType = 5;
		setRowItem(columnIndex, itemType,new Double(value));
		}

	/**
	 * @see java.sql.ResultSet#updateBigDecimal(int, BigDecimal)
	 */
	public void updateBigDecimal(int columnIndex, BigDecimal value) throws SQLException {
		throw new SQLException("PBResultSet.updateBigDecimal(): Method not implemented", "", 1);
		}

	/**
	 * @see java.sql.ResultSet#updateString(int, String)
	 */
	public void updateString(int columnIndex, String value) throws SQLException {
		// Code 100 is one of the text codes the getters parse or return as a String.
		itemType = 100;
		setRowItem(columnIndex, itemType,value);
		}

	/**
	 * @see java.sql.ResultSet#updateBytes(int, byte[])
	 */
	public void updateBytes(int columnIndex, byte[] value) throws SQLException {
		// Code 13 is one of the binary codes getBytes returns as the stored array.
		itemType = 13;
		setRowItem(columnIndex, itemType,value);
		}

	/**
	 * @see java.sql.ResultSet#updateDate(int, java.sql.Date)
	 */
	public void updateDate(int columnIndex, java.sql.Date value) throws SQLException {
		// Code 6 is the code getDate returns as is and getTimestamp turns into midnight.
		itemType = 6;
		setRowItem(columnIndex, itemType,value);
		}

	/**
	 * @see java.sql.ResultSet#updateTime(int, java.sql.Time)
	 */
	public void updateTime(int columnIndex, java.sql.Time value) throws SQLException {
		// Code 7 is the code getTime returns as is.
		itemType = 7;
		setRowItem(columnIndex, itemType,value);
		}

	/**
	 * @see java.sql.ResultSet#updateTimestamp(int, Timestamp)
	 */
	public void updateTimestamp(int columnIndex, Timestamp value) throws SQLException {
		// Code 8 is the code getTimestamp returns as is and getDate and getTime convert from.
		itemType = 8;
		setRowItem(columnIndex, itemType,value);
		}

	/**
	 * @see java.sql.ResultSet#updateAsciiStream(int, InputStream, int)
	 */
	public void updateAsciiStream(int columnIndex, InputStream value, int length) throws SQLException {
		throw new SQLException("PBResultSet.updateAsciiStream(): Method not implemented", "", 1);
		}

	/**
	 * @see java.sql.ResultSet#updateBinaryStream(int, InputStream, int)
	 */
	public void updateBinaryStream(int columnIndex, InputStream value, int length) throws SQLException {
		throw new SQLException("PBResultSet.updateBinaryStream(): Method not implemented", "", 1);
		}

	/**
	 * @see java.sql.ResultSet#updateCharacterStream(int, Reader, int)
	 */
	public void updateCharacterStream(int columnIndex, Reader value, int length) throws SQLException {
		throw new SQLException("PBResultSet.updateCharacterStream(): Method not implemented", "", 1);
		}

	/**
	 * @see java.sql.ResultSet#updateObject(int, Object, int)
	 */
	public void updateObject(int columnIndex, Object value, int scale) throws SQLException {
		throw new SQLException("PBResultSet.updateObject(): Method not implemented", "", 1);
		}

	/**
	 * @see java.sql.ResultSet#updateObject(int, Object)
	 */
	public void updateObject(int columnIndex, Object value) throws SQLException {
		// Passes scale 0 on to the three-argument form.
		this.updateObject(columnIndex, value, 0);
		}

	/**
	 * @see java.sql.ResultSet#updateNull(String)
	 */
	public void updateNull(String columnName) throws SQLException {
		// Each name-based update resolves the column first, so an unknown name throws findColumn's
		// SQLException and setRowItem is never reached.
		updateNull(this.findColumn(columnName));
		}

	/**
	 * @see java.sql.ResultSet#updateBoolean(String, boolean)
	 */
	public void updateBoolean(String columnName, boolean value) throws SQLException {
		this.updateBoolean(this.findColumn(columnName), value);
		}

	/**
	 * @see java.sql.ResultSet#updateByte(String, byte)
	 */
	public void updateByte(String columnName, byte value) throws SQLException {
		this.updateByte(this.findColumn(columnName), value);
		}

	/**
	 * @see java.sql.ResultSet#updateShort(String, short)
	 */
	public void updateShort(String columnName, short value) throws SQLException {
		this.updateShort(this.findColumn(columnName), value);
		}

	/**
	 * @see java.sql.ResultSet#updateInt(String, int)
	 */
	public void updateInt(String columnName, int value) throws SQLException {
		this.updateInt(this.findColumn(columnName), value);
		}

	/**
	 * @see java.sql.ResultSet#updateLong(String, long)
	 */
	public void updateLong(String columnName, long value) throws SQLException {
		this.updateLong(this.findColumn(columnName), value);
		}

	/**
	 * @see java.sql.ResultSet#updateFloat(String, float)
	 */
	public void updateFloat(String columnName, float value) throws SQLException {
		this.updateFloat(this.findColumn(columnName), value);
		}

	/**
	 * @see java.sql.ResultSet#updateDouble(String, double)
	 */
	public void updateDouble(String columnName, double value) throws SQLException {
		this.updateDouble(this.findColumn(columnName), value);
		}

	/**
	 * @see java.sql.ResultSet#updateBigDecimal(String, BigDecimal)
	 */
	public void updateBigDecimal(String columnName, BigDecimal value) throws SQLException {
		this.updateBigDecimal(this.findColumn(columnName), value);
		}

	/**
	 * @see java.sql.ResultSet#updateString(String, String)
	 */
	public void updateString(String columnName, String value) throws SQLException {
		this.updateString(this.findColumn(columnName), value);
		}

	/**
	 * @see java.sql.ResultSet#updateBytes(String, byte[])
	 */
	public void updateBytes(String columnName, byte[] value) throws SQLException {
		this.updateBytes(this.findColumn(columnName), value);
		}

	/**
	 * @see java.sql.ResultSet#updateDate(String, java.sql.Date)
	 */
	public void updateDate(String columnName, java.sql.Date value) throws SQLException {
		this.updateDate(this.findColumn(columnName), value);
		}

	/**
	 * @see java.sql.ResultSet#updateTime(String, java.sql.Time)
	 */
	public void updateTime(String columnName, java.sql.Time value) throws SQLException {
		this.updateTime(this.findColumn(columnName), value);
		}

	/**
	 * @see java.sql.ResultSet#updateTimestamp(String, Timestamp)
	 */
	public void updateTimestamp(String columnName, Timestamp value) throws SQLException {
		this.updateTimestamp(this.findColumn(columnName), value);
		}

	/**
	 * @see java.sql.ResultSet#updateAsciiStream(String, InputStream, int)
	 */
	public void updateAsciiStream(String columnName, InputStream value, int length) throws SQLException {
		this.updateAsciiStream(this.findColumn(columnName), value, length);
		}

	/**
	 * @see java.sql.ResultSet#updateBinaryStream(String, InputStream, int)
	 */
	public void updateBinaryStream(String columnName, InputStream value, int length) throws SQLException {
		this.updateBinaryStream(this.findColumn(columnName), value, length);
		}

	/**
	 * @see java.sql.ResultSet#updateCharacterStream(String, Reader, int)
	 */
	public void updateCharacterStream(String columnName, Reader value, int length) throws SQLException {
		throw new SQLException("PBResultSet.updateCharacterStream(): Method not implemented", "", 1);
		}

	/**
	 * @see java.sql.ResultSet#updateObject(String, Object, int)
	 */
	public void updateObject(String columnName, Object value, int scale) throws SQLException {
		throw new SQLException("PBResultSet.updateObject(): Method not implemented", "", 1);
		}

	/**
	 * @see java.sql.ResultSet#updateObject(String, Object)
	 */
	public void updateObject(String columnName, Object value) throws SQLException {
		throw new SQLException("PBResultSet.updateObject(): Method not implemented", "", 1);
		}

	/**
	 * @see java.sql.ResultSet#insertRow()
	 */
	public void insertRow() throws SQLException {
		throw new SQLException("PBResultSet.insertRow(): Method not implemented", "", 1);
		}

	/**
	 * @see java.sql.ResultSet#updateRow()
	 */
	public void updateRow() throws SQLException {
		throw new SQLException("PBResultSet.updateRow(): Method not implemented", "", 1);
		}

	/**
	 * @see java.sql.ResultSet#deleteRow()
	 */
	public void deleteRow() throws SQLException {
		throw new SQLException("PBResultSet.deleteRow(): Method not implemented", "", 1);
		}

	/**
	 * @see java.sql.ResultSet#refreshRow()
	 */
	public void refreshRow() throws SQLException {
		throw new SQLException("PBResultSet.refreshRow(): Method not implemented", "", 1);
		}

	/**
	 * @see java.sql.ResultSet#cancelRowUpdates()
	 */
	public void cancelRowUpdates() throws SQLException {
		throw new SQLException("PBResultSet.cancelRowUpdates(): Method not implemented", "", 1);
		}

	/**
	 * @see java.sql.ResultSet#moveToInsertRow()
	 */
	public void moveToInsertRow() throws SQLException {
		throw new SQLException("PBResultSet.moveToInsertRow(): Method not implemented", "", 1);
		}

	/**
	 * @see java.sql.ResultSet#moveToCurrentRow()
	 */
	public void moveToCurrentRow() throws SQLException {
		throw new SQLException("PBResultSet.moveToCurrentRow(): Method not implemented", "", 1);
		}

	/**
	 * @see java.sql.ResultSet#getStatement()
	 */
	public Statement getStatement() throws SQLException {
		return this.stat;
		}

	/**
	 * @see java.sql.ResultSet#getObject(int, java.util.Map)
	 */
	public Object getObject(int columnIndex, Map m) throws SQLException {
		throw new SQLException("PBResultSet.getObject(): Method not implemented", "", 1);
		}

	/**
	 * @see java.sql.ResultSet#getRef(int)
	 */
	public Ref getRef(int columnIndex) throws SQLException {
		throw new SQLException("PBResultSet.getRef(): Method not implemented", "", 1);
		}

	/**
	 * @see java.sql.ResultSet#getBlob(int)
	 */
	public Blob getBlob(int columnIndex) throws SQLException {
		throw new SQLException("PBResultSet.getBlob(): Method not implemented", "", 1);
		}

	/**
	 * @see java.sql.ResultSet#getClob(int)
	 */
	public Clob getClob(int columnIndex) throws SQLException {
		throw new SQLException("PBResultSet.getClob(): Method not implemented", "", 1);
		}

	/**
	 * @see java.sql.ResultSet#getArray(int)
	 */
	public java.sql.Array getArray(int columnIndex) throws SQLException {
		throw new SQLException("PBResultSet.getArray(): Method not implemented", "", 1);
		}

	/**
	 * @see java.sql.ResultSet#getObject(String, java.util.Map)
	 */
	public Object getObject(String columnName, Map m) throws SQLException {
		// The name is resolved first, so an unknown name fails in findColumn before the index form
		// is called.
		return getObject(this.findColumn(columnName), m);
		}

	/**
	 * @see java.sql.ResultSet#getRef(String)
	 */
	public Ref getRef(String columnName) throws SQLException {
		return getRef(this.findColumn(columnName));
		}

	/**
	 * @see java.sql.ResultSet#getBlob(String)
	 */
	public Blob getBlob(String columnName) throws SQLException {
		return getBlob(this.findColumn(columnName));
		}

	/**
	 * @see java.sql.ResultSet#getClob(String)
	 */
	public Clob getClob(String columnName) throws SQLException {
		return getClob(this.findColumn(columnName));
		}

	/**
	 * @see java.sql.ResultSet#getArray(String)
	 */
	public java.sql.Array getArray(String columnName) throws SQLException {
			return getArray(this.findColumn(columnName));
		}

	/**
	 * @see java.sql.ResultSet#getDate(int, java.util.Calendar)
	 */
	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		// The calendar argument takes no part in any branch below.
		Object oRow = getRowItem(columnIndex);
        switch (itemType){
        	case 6:
        		return (java.sql.Date) oRow;
        	case 8:
		        // Built from the timestamp's milliseconds, so the result still carries the time of
		        // day inside its millisecond value.
		        return new java.sql.Date(((java.sql.Timestamp) oRow).getTime());
        	case 9:
        	case 12:
        	case 27:
        	case 28:
        	case 100:
				try {
	       			// Date.valueOf needs the yyyy-[m]m-[d]d form; text in any other form throws
	       			// IllegalArgumentException, which breaks out of the switch and returns null.
	       			return java.sql.Date.valueOf((String) oRow);
				} catch (java.lang.IllegalArgumentException dateException) {
					break;
					}
        	default:
        		break;
			}
		return null;
		}

	/**
	 * @see java.sql.ResultSet#getDate(java.lang.String, java.util.Calendar)
	 */
	public Date getDate(String columnName, Calendar cal) throws SQLException {
		return getDate(this.findColumn(columnName), cal);
		}

	/**
	 * @see java.sql.ResultSet#getTime(int, java.util.Calendar)
	 */
	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		// The calendar argument takes no part in any branch below.
		Object oRow = getRowItem(columnIndex);
        switch (itemType){
        	case 7:
        		return (java.sql.Time) oRow;
        	case 8:
		        // Built from the timestamp's milliseconds, so the date part stays inside the
		        // millisecond value.
		        return new java.sql.Time(((java.sql.Timestamp) oRow).getTime());
        	case 9:
        	case 12:
        	case 27:
        	case 28:
        	case 100:
				try {
	       			// Time.valueOf needs hh:mm:ss; other text breaks out of the switch and returns
	       			// null.
	       			return java.sql.Time.valueOf((String) oRow);
				} catch (java.lang.IllegalArgumentException timeException) {
					break;
					}
        	default:
        		break;
			}
		return null;
		}

	/**
	 * @see java.sql.ResultSet#getTime(String, java.util.Calendar)
	 */
	public Time getTime(String columnName, Calendar cal) throws SQLException {
		return getTime(this.findColumn(columnName), cal);
		}

	/**
	 * @see java.sql.ResultSet#getTimestamp(int, java.util.Calendar)
	 */
	public java.sql.Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
		// Unlike getDate and getTime, this method does use the calendar, but only in the date
		// branch.
		Object oRow = getRowItem(columnIndex);
        switch (itemType){
        	case 6:
        		// date only: midnight of that day
        		if(cal==null) cal = Calendar.getInstance();
        		// A calendar passed in by the caller is changed here and is left set to that
        		// midnight after the call.
        		cal.setTime(((Date)oRow));
        		// Clearing the time fields gives 00:00:00.000 in the calendar's own time zone.
        		cal.set(java.util.Calendar.HOUR_OF_DAY,0);
        		cal.set(java.util.Calendar.MINUTE     ,0);
        		cal.set(java.util.Calendar.SECOND     ,0);
        		cal.set(java.util.Calendar.MILLISECOND,0);
        		return new java.sql.Timestamp(cal.getTime().getTime());
        	case 8:
		        // The stored Timestamp is returned as is, with its nanoseconds kept.
		        return (java.sql.Timestamp) oRow;
        	case 9:
        	case 12:
        	case 27:
        	case 28:
        	case 100:
				try {
	       			// Timestamp.valueOf needs yyyy-[m]m-[d]d hh:mm:ss with optional fractional
	       			// seconds; a date with no time part fails, breaks out of the switch and
	       			// returns null.
	       			return java.sql.Timestamp.valueOf((String) oRow);
				} catch (java.lang.IllegalArgumentException timestampException) {
					break;
					}
        	default:
        		break;
			}
		// Null for code 0, time-only items, unparseable text and unlisted codes.
		return null;
		}

	/**
	 * @see java.sql.ResultSet#getTimestamp(String, java.util.Calendar)
	 */
	public java.sql.Timestamp getTimestamp(String columnName, Calendar cal) throws SQLException {
		// Resolves the name, then passes the calendar on unchanged.
		return getTimestamp(this.findColumn(columnName), cal);
		}

	/**
	 * @see java.sql.ResultSet#getURL(int)
	 */
	public URL getURL(int columnIndex) throws SQLException {
		throw new SQLException("PBResultSet.getURL(): Method not implemented", "", 1);
		}

	/**
	 * @see java.sql.ResultSet#getURL(String)
	 */
	public URL getURL(String columnName) throws SQLException {
		// Resolves the name first, so an unknown name throws findColumn's SQLException.
		return getURL(this.findColumn(columnName));
		}

	/**
	 * @see java.sql.ResultSet#updateRef(int, java.sql.Ref)
	 */
	public void updateRef(int columnIndex, java.sql.Ref x) throws SQLException {
		throw new SQLException("PBResultSet.updateRef(): Method not implemented", "", 1);
		}

	/**
	 * @see java.sql.ResultSet#updateRef(String, java.sql.Ref)
	 */
	public void updateRef(String columnName, java.sql.Ref x) throws SQLException {
		throw new SQLException("PBResultSet.updateRef(): Method not implemented", "", 1);
		}

	/**
	 * @see java.sql.ResultSet#updateBlob(int, Blob)
	 */
	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		throw new SQLException("PBResultSet.updateBlob(): Method not implemented", "", 1);
		}

	/**
	 * @see java.sql.ResultSet#updateBlob(String, Blob)
	 */
	public void updateBlob(String columnName, Blob x) throws SQLException {
		throw new SQLException("PBResultSet.updateBlob(): Method not implemented", "", 1);
		}

	/**
	 * @see java.sql.ResultSet#updateClob(int, Clob)
	 */
	public void updateClob(int columnIndex, Clob x) throws SQLException {
		throw new SQLException("PBResultSet.updateClob(): Method not implemented", "", 1);
		}

	/**
	 * @see java.sql.ResultSet#updateClob(String, Clob)
	 */
	public void updateClob(String columnName, Clob x) throws SQLException {
		throw new SQLException("PBResultSet.updateClob(): Method not implemented", "", 1);
		}

	/**
	 * @see java.sql.ResultSet#updateArray(int, java.sql.Array)
	 */
	public void updateArray(int columnIndex, java.sql.Array x) throws SQLException {
		throw new SQLException("PBResultSet.updateArray(): Method not implemented", "", 1);
		}

	/**
	 * @see java.sql.ResultSet#updateArray(String, java.sql.Array)
	 */
	public void updateArray(String columnName, java.sql.Array x) throws SQLException {
		throw new SQLException("PBResultSet.updateArray(): Method not implemented", "", 1);
		}

	// JDBC 4.0 and 4.1 methods, not supported
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException { throw new SQLException("PBResultSet.getObject(): Method not implemented", "", 1); }
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { throw new SQLException("PBResultSet.getObject(): Method not implemented", "", 1); }
	public <T> T unwrap(Class<T> iface) throws SQLException { throw new SQLException("PBResultSet.unwrap(): Method not implemented", "", 1); }
	public boolean isClosed() throws SQLException { throw new SQLException("PBResultSet.isClosed(): Method not implemented", "", 1); }
	public boolean isWrapperFor(Class<?> iface) throws SQLException { throw new SQLException("PBResultSet.isWrapperFor(): Method not implemented", "", 1); }
	public int getHoldability() throws SQLException { throw new SQLException("PBResultSet.getHoldability(): Method not implemented", "", 1); }
	public Reader getNCharacterStream(int columnIndex) throws SQLException { throw new SQLException("PBResultSet.getNCharacterStream(): Method not implemented", "", 1); }
	public Reader getNCharacterStream(String columnLabel) throws SQLException { throw new SQLException("PBResultSet.getNCharacterStream(): Method not implemented", "", 1); }
	public String getNString(int columnIndex) throws SQLException { throw new SQLException("PBResultSet.getNString(): Method not implemented", "", 1); }
	public String getNString(String columnLabel) throws SQLException { throw new SQLException("PBResultSet.getNString(): Method not implemented", "", 1); }
	public NClob getNClob(int columnIndex) throws SQLException { throw new SQLException("PBResultSet.getNClob(): Method not implemented", "", 1); }
	public NClob getNClob(String columnLabel) throws SQLException { throw new SQLException("PBResultSet.getNClob(): Method not implemented", "", 1); }
	public RowId getRowId(int columnIndex) throws SQLException { throw new SQLException("PBResultSet.getRowId(): Method not implemented", "", 1); }
	public RowId getRowId(String columnLabel) throws SQLException { throw new SQLException("PBResultSet.getRowId(): Method not implemented", "", 1); }
	public SQLXML getSQLXML(int columnIndex) throws SQLException { throw new SQLException("PBResultSet.getSQLXML(): Method not implemented", "", 1); }
	public SQLXML getSQLXML(String columnLabel) throws SQLException { throw new SQLException("PBResultSet.getSQLXML(): Method not implemented", "", 1); }
	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { throw new SQLException("PBResultSet.updateAsciiStream(): Method not implemented", "", 1); }
	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { throw new SQLException("PBResultSet.updateAsciiStream(): Method not implemented", "", 1); }
	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { throw new SQLException("PBResultSet.updateAsciiStream(): Method not implemented", "", 1); }
	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { throw new SQLException("PBResultSet.updateAsciiStream(): Method not implemented", "", 1); }
	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { throw new SQLException("PBResultSet.updateBinaryStream(): Method not implemented", "", 1); }
	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { throw new SQLException("PBResultSet.updateBinaryStream(): Method not implemented", "", 1); }
	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { throw new SQLException("PBResultSet.updateBinaryStream(): Method not implemented", "", 1); }
	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { throw new SQLException("PBResultSet.updateBinaryStream(): Method not implemented", "", 1); }
	public void updateBlob(int columnIndex, InputStream x) throws SQLException { throw new SQLException("PBResultSet.updateBlob(): Method not implemented", "", 1); }
	public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException { throw new SQLException("PBResultSet.updateBlob(): Method not implemented", "", 1); }
	public void updateBlob(String columnLabel, InputStream x) throws SQLException { throw new SQLException("PBResultSet.updateBlob(): Method not implemented", "", 1); }
	public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException { throw new SQLException("PBResultSet.updateBlob(): Method not implemented", "", 1); }
	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { throw new SQLException("PBResultSet.updateCharacterStream(): Method not implemented", "", 1); }
	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw new SQLException("PBResultSet.updateCharacterStream(): Method not implemented", "", 1); }
	public void updateCharacterStream(String columnLabel, Reader x) throws SQLException { throw new SQLException("PBResultSet.updateCharacterStream(): Method not implemented", "", 1); }
	public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException { throw new SQLException("PBResultSet.updateCharacterStream(): Method not implemented", "", 1); }
	public void updateClob(int columnIndex, Reader x) throws SQLException { throw new SQLException("PBResultSet.updateClob(): Method not implemented", "", 1); }
	public void updateClob(int columnIndex, Reader x, long length) throws SQLException { throw new SQLException("PBResultSet.updateClob(): Method not implemented", "", 1); }
	public void updateClob(String columnLabel, Reader x) throws SQLException { throw new SQLException("PBResultSet.updateClob(): Method not implemented", "", 1); }
	public void updateClob(String columnLabel, Reader x, long length) throws SQLException { throw new SQLException("PBResultSet.updateClob(): Method not implemented", "", 1); }
	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { throw new SQLException("PBResultSet.updateNCharacterStream(): Method not implemented", "", 1); }
	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw new SQLException("PBResultSet.updateNCharacterStream(): Method not implemented", "", 1); }
	public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException { throw new SQLException("PBResultSet.updateNCharacterStream(): Method not implemented", "", 1); }
	public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException { throw new SQLException("PBResultSet.updateNCharacterStream(): Method not implemented", "", 1); }
	public void updateNClob(int columnIndex, Reader x) throws SQLException { throw new SQLException("PBResultSet.updateNClob(): Method not implemented", "", 1); }
	public void updateNClob(int columnIndex, Reader x, long length) throws SQLException { throw new SQLException("PBResultSet.updateNClob(): Method not implemented", "", 1); }
	public void updateNClob(int columnIndex, NClob x) throws SQLException { throw new SQLException("PBResultSet.updateNClob(): Method not implemented", "", 1); }
	public void updateNClob(String columnLabel, Reader x) throws SQLException { throw new SQLException("PBResultSet.updateNClob(): Method not implemented", "", 1); }
	public void updateNClob(String columnLabel, Reader x, long length) throws SQLException { throw new SQLException("PBResultSet.updateNClob(): Method not implemented", "", 1); }
	public void updateNClob(String columnLabel, NClob x) throws SQLException { throw new SQLException("PBResultSet.updateNClob(): Method not implemented", "", 1); }
	public void updateNString(int columnIndex, String x) throws SQLException { throw new SQLException("PBResultSet.updateNString(): Method not implemented", "", 1); }
	public void updateNString(String columnLabel, String x) throws SQLException { throw new SQLException("PBResultSet.updateNString(): Method not implemented", "", 1); }
	public void updateRowId(int columnIndex, RowId x) throws SQLException { throw new SQLException("PBResultSet.updateRowId(): Method not implemented", "", 1); }
	public void updateRowId(String columnLabel, RowId x) throws SQLException { throw new SQLException("PBResultSet.updateRowId(): Method not implemented", "", 1); }
	public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException { throw new SQLException("PBResultSet.updateSQLXML(): Method not implemented", "", 1); }
	public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException { throw new SQLException("PBResultSet.updateSQLXML(): Method not implemented", "", 1); }

}
