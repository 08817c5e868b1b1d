/*
 * Implements JDBC result-set metadata on top of a page whose first row holds one fixed-width text
 * record per column. A caller first obtains an empty page through getData and fills it; after that
 * every column getter goes through getMetaItem, which cuts a slice out of the column's record and
 * trims it. The slices hold a numeric type code, precision, scale, display width and a possibly
 * table-qualified name. Static tables turn the type code into java.sql.Types values, Java class
 * names and type names. Several properties are fixed answers that never read the page.
 */
package com.brimevan.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * a MetaResult instance is associated with a result cursor after executing a
 * statement
 */
public class jDALMetaResult implements ResultSetMetaData {
	/**
	 * Each column record is sliced at these positions, so the type code is the three characters at
	 * positions 4 to 6, the precision occupies 8 to 14, the scale 16 and 17, and the display width
	 * 19 to 26; the name runs from 29 to the end of the record.
	 */
	private static final int ColTypeOffset = 4;
	private static final int ColTypeLen = 3;
	private static final int ColSizeOffset = 8;
	private static final int ColSizeLen = 7;
	private static final int ColScaleOffset = 16;
	private static final int ColScaleLen = 2;
	private static final int ColWidthOffset = 19;
	private static final int ColWidthLen = 8;
	private static final int ColNameOffset = 29;
	/**
	 * reference to connection object to execcute statements through
	 */
	public jDALConnection conn;

	/**
	 * cursor id for the cursor associated with this MetaResult
	 */
	private String cursor;

	/**
	 * page with data on the field association
	 */
	private jDALPage data = null;
	/**
	 * Some helper functions to extract the meta data
	 */
	private String getMetaItem(int colidx, int offset, int length) throws SQLException {
		// Columns are numbered from 1 as in JDBC, so column 1 reads page item 0 of row 0. A length
		// of -1 takes everything from the offset onward, which is used for the variable-length
		// name. A record shorter than the requested slice makes substring throw
		// StringIndexOutOfBoundsException.
		String s;
		try {
			jDALFieldItem fld = data.getItem(0, colidx - 1);
			s = (String) fld.object;
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new SQLException("getMetaItem: column index out of range");
		}
		if (length == -1) {
			return s.substring(offset).trim();
		}
		return s.substring(offset, offset + length).trim();
	}
	/**
	 * creates a new page to hold the column descriptions
	 */
	public jDALPage getData() {
		// Each call replaces the page that all the getters read, so the page must be filled after
		// this call and before any column is queried.
		data = new jDALPage(200);
		return data;
	}

	public jDALMetaResult() {
	}
	/**
	 * release all the resources used by this MetaResult instance
	 */
	public void free() {
		// Does nothing when getData was never called.
		if (data != null) {
			data.removeItems();
		}
	}
	/**
	 * builds a new MetaResult instance
	 * 
	 * @param conn
	 *            a jDALConnection to the database containing the cursor
	 * @param cursor
	 *            the id of the cursor
	 */
	public jDALMetaResult(jDALConnection conn, String cursor) {
		this.conn = conn;
		this.cursor = cursor;
	}
	/**
	 * @see ResultSetMetaData
	 */
	public String getCatalogName(int column) throws SQLException {
		return "";
	}
	/**
	 * @see ResultSetMetaData
	 */
	public int getColumnCount() {
		// Counts the items on the page. data is only set by getData, so this needs getData to have
		// been called first.
		return data.itemCount();
	}
	/**
	 * @see ResultSetMetaData
	 */
	public int getColumnDisplaySize(int column) throws SQLException {
		// The trimmed slice is parsed with new Integer, so a non-numeric field throws
		// NumberFormatException rather than SQLException.
		return new Integer(getMetaItem(column, ColWidthOffset, ColWidthLen)).intValue();
	}
	/**
	 * @see ResultSetMetaData
	 */
	public String getColumnLabel(int column) throws SQLException {
		// The label is the same as the unqualified name.
		return getColumnName(column);
	}
	/**
	 * @see ResultSetMetaData
	 */
	public String getColumnName(int column) throws SQLException {
		int pointPosition;
		String fullName = getMetaItem(column, ColNameOffset, -1);
		// Only the text after the first dot is kept, so "ORDERS.ID" gives "ID", and a name without
		// a dot comes back whole.
		if ((pointPosition = fullName.indexOf('.')) == -1) {
			return fullName;
		}
		return fullName.substring(pointPosition + 1);
	}
	/**
	 * @see ResultSetMetaData
	 */
	public String getFullColumnName(int column) throws SQLException {
		return getMetaItem(column, ColNameOffset, -1);
	}
	/**
	 * get java database type for database type which is passed as argument
	 */
	public static int getJavaDatabaseType(int databaseType) {
		// Codes 10 and 11 both map to DECIMAL. Codes 16, 18, 23, 24 and any code that is not
		// listed map to Types.NULL.
		switch (databaseType) {
		case 1:
			return java.sql.Types.BIT;
		case 2:
			return java.sql.Types.SMALLINT;
		case 3:
			return java.sql.Types.INTEGER;
		case 4:
			return java.sql.Types.FLOAT;
		case 5:
			return java.sql.Types.DOUBLE;
		case 6:
			return java.sql.Types.DATE;
		case 7:
			return java.sql.Types.TIME;
		case 8:
			return java.sql.Types.TIMESTAMP;
		case 9:
			return java.sql.Types.CHAR;
		case 10:
			return java.sql.Types.DECIMAL;
		case 11:
			return java.sql.Types.DECIMAL;
		case 12:
			return java.sql.Types.VARCHAR;
		case 13:
			return java.sql.Types.VARBINARY;
		case 14:
			return java.sql.Types.LONGVARCHAR;
		case 15:
			return java.sql.Types.LONGVARBINARY;
		case 16:
			return java.sql.Types.NULL;
		case 17:
			return java.sql.Types.VARCHAR;
		case 18:
			return java.sql.Types.NULL;
		case 19:
			return java.sql.Types.SMALLINT;
		case 20:
			return java.sql.Types.TINYINT;
		case 21:
			return java.sql.Types.INTEGER;
		case 22:
			return java.sql.Types.INTEGER;
		case 23:
			return java.sql.Types.NULL;
		case 24:
			return java.sql.Types.NULL;
		case 25:
			return java.sql.Types.BINARY;
		case 26:
			return java.sql.Types.VARCHAR;
		case 27:
			return java.sql.Types.VARCHAR;
		case 28:
			return java.sql.Types.LONGVARCHAR;
		case 100:
			return java.sql.Types.VARCHAR;
		default:
			return java.sql.Types.NULL;
		}
	}
	/**
	 * get java database classname that is associated with the database type
	 * which is passed as argument
	 */
	public static String getJavaDatabaseClass(int databaseType) {
		// Unlike getJavaDatabaseType, this table has an entry for code 29 (Long). Unlisted codes
		// fall back to String.
		switch (databaseType) {
		case 1:
			return "java.lang.Boolean";
		case 2:
			return "java.lang.Short";
		case 3:
			return "java.lang.Integer";
		case 4:
			return "java.lang.Float";
		case 5:
			return "java.lang.Double";
		case 6:
			return "java.sql.Date";
		case 7:
			return "java.sql.Time";
		case 8:
			return "java.sql.Timestamp";
		case 9:
			return "java.lang.String";
		case 10:
			return "java.math.BigDecimal";
		case 11:
			return "java.math.BigDecimal";
		case 12:
			return "java.lang.String";
		case 13:
			return "byte[]";
		case 14:
			return "java.lang.String";
		case 15:
			return "byte[]";
		case 16:
			return "java.lang.String";
		case 17:
			return "java.lang.String";
		case 18:
			return "java.lang.String";
		case 19:
			return "java.lang.Byte";
		case 20:
			return "java.lang.Byte";
		case 21:
			return "java.lang.Integer";
		case 22:
			return "java.lang.Integer";
		case 23:
			return "java.lang.String";
		case 24:
			return "java.lang.String";
		case 25:
			return "byte[]";
		case 26:
			return "java.lang.String";
		case 27:
			return "java.lang.String";
		case 28:
			return "java.lang.String";
		case 29:
			return "java.lang.Long";
		case 100:
			return "java.lang.String";
		default:
			return "java.lang.String";
		}
	}
	/**
	 * @see ResultSetMetaData
	 */
	public int getColumnType(int column) throws SQLException {
		// The three-character type slice is parsed as an integer and then translated through the
		// static table.
		return getJavaDatabaseType(new Integer(getMetaItem(column, ColTypeOffset, ColTypeLen)).intValue());
	}
	/**
	 * @see ResultSetMetaData
	 */
	public static String getTypeName(int typenr) {
		// Codes 27 and 100 both give "UNICODE". Unlisted codes and code 18 give "GENERIC".
		switch (typenr) {
		case 1:
			return "BOOLEAN";
		case 2:
			return "SMINT";
		case 3:
			return "INTEGER";
		case 4:
			return "SMFLOAT";
		case 5:
			return "FLOAT";
		case 6:
			return "DATE";
		case 7:
			return "TIME";
		case 8:
			return "TIMESTAMP";
		case 9:
			return "CHAR";
		case 10:
			return "DECIMAL";
		case 11:
			return "MONEY";
		case 12:
			return "VARCHAR";
		case 13:
			return "VARBIN";
		case 14:
			return "LONGCHAR";
		case 15:
			return "LONGBIN";
		case 16:
			return "CURSOR";
		case 17:
			return "OBJNAME";
		case 18:
			return "GENERIC";
		case 19:
			return "SINT1";
		case 20:
			return "TINYINT";
		case 21:
			return "UINT2";
		case 22:
			return "UINT4";
		case 23:
			return "FLOAT10";
		case 24:
			return "FLOAT12";
		case 25:
			return "BINARY";
		case 26:
			return "CSTRING";
		case 27:
			return "UNICODE";
		case 28:
			return "LONGUNI";
		case 100:
			return "UNICODE";
		}
		return "GENERIC";
	}
	/**
	 * @see ResultSetMetaData
	 */
	public String getColumnTypeName(int column) throws SQLException {
		return getTypeName(new Integer(getMetaItem(column, ColTypeOffset, ColTypeLen)).intValue());
	}
	/**
	 * @see ResultSetMetaData
	 */
	public int getPrecision(int column) throws SQLException {
		// Precision is read straight from the size slice, with no adjustment for the column type.
		return new Integer(getMetaItem(column, ColSizeOffset, ColSizeLen)).intValue();
	}
	/**
	 * @see ResultSetMetaData
	 */
	public int getScale(int column) throws SQLException {
		return new Integer(getMetaItem(column, ColScaleOffset, ColScaleLen)).intValue();
	}
	/**
	 * @see ResultSetMetaData
	 */
	public String getSchemaName(int column) throws SQLException {
		return "";
	}
	/**
	 * @see ResultSetMetaData
	 */
	public String getTableName(int column) throws SQLException {
		int pointPosition;
		String fullName = getMetaItem(column, ColNameOffset, -1);
		// Returns the part before the first dot, so "ORDERS.ID" gives "ORDERS". Without a
		// qualifier the table name is the empty string.
		if ((pointPosition = fullName.indexOf('.')) == -1) {
			return "";
		}
		return fullName.substring(0, pointPosition);
	}
	/**
	 * @see ResultSetMetaData
	 */
	public boolean isAutoIncrement(int column) throws SQLException {
		return false;
	}
	/**
	 * @see ResultSetMetaData
	 */
	public boolean isCaseSensitive(int column) throws SQLException {
		return true;
	}
	/**
	 * @see ResultSetMetaData
	 */
	public boolean isCurrency(int column) throws SQLException {
		// Type code 11 is the one getTypeName calls MONEY, so only that code counts as currency. A
		// DECIMAL column answers false.
		if (new Integer(getMetaItem(column, ColTypeOffset, ColTypeLen)).intValue() == 11) {
			return true;
		}
		return false;
	}
	/**
	 * @see ResultSetMetaData
	 */
	public boolean isDefinitelyWritable(int column) throws SQLException {
		return true;
	}
	/**
	 * @see ResultSetMetaData
	 */
	int columnNoNulls = ResultSetMetaData.columnNoNulls;
	/**
	 * @see ResultSetMetaData
	 */
	int columnNullable = ResultSetMetaData.columnNullable;
	/**
	 * @see ResultSetMetaData
	 */
	int columnNullableUnknown = ResultSetMetaData.columnNullableUnknown;

	/**
	 * Nullability is not part of the column record, so every column reports unknown.
	 */
	public int isNullable(int column) throws SQLException {
		return columnNullableUnknown;
	}
	/**
	 * @see ResultSetMetaData
	 */
	public boolean isReadOnly(int column) throws SQLException {
		return false;
	}
	/**
	 * @see ResultSetMetaData
	 */
	public boolean isSearchable(int column) throws SQLException {
		return true;
	}
	/**
	 * @see ResultSetMetaData
	 */
	public boolean isSigned(int column) throws SQLException {
		int columnType = new Integer(getMetaItem(column, ColTypeOffset, ColTypeLen)).intValue();
		// Only the numeric codes listed here count as signed. TINYINT is absent, which matches
		// initFromDALValue reading it as an unsigned byte.
		if (columnType == jDALSession.A_SMINT || columnType == jDALSession.A_INTEGER || columnType == jDALSession.A_SMFLOAT
				|| columnType == jDALSession.A_FLOAT || columnType == jDALSession.A_DECIMAL || columnType == jDALSession.A_MONEY
				|| columnType == jDALSession.A_SINT1 || columnType == jDALSession.A_FLOAT10 || columnType == jDALSession.A_FLOAT12
				|| columnType == jDALSession.A_BIGINT) {
			return true;
		}
		return false;
	}
	/**
	 * @see ResultSetMetaData
	 */
	public boolean isWritable(int column) throws SQLException {
		return true;
	}
	/**
	 * @see ResultSetMetaData
	 */
	public String getColumnClassName(int column) throws SQLException {
		// The class-name table in getJavaDatabaseClass is not used here; this call always throws.
		throw new SQLException("jDALMetaResult.getColumnClassName(): Method not implemented.", "", 1);
	}

	// JDBC 4.0 methods, not supported
	public boolean isWrapperFor(Class<?> iface) throws SQLException { throw new SQLException("jDALMetaResult.isWrapperFor(): Method not implemented", "", 1); }
	public <T> T unwrap(Class<T> iface) throws SQLException { throw new SQLException("jDALMetaResult.unwrap(): Method not implemented", "", 1); }
}
