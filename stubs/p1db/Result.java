/*
 * Stand-in for the P1 database server (P1Server): the rows a procedure gives back, with the name
 * and java.sql.Types type of each column. Values are Integer, Long, Boolean, String, byte[],
 * Double, Timestamp or null.
 */
package p1db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class Result
{
	public final String[] names;
	public final int[] types;
	public final List<Object[]> rows = new ArrayList<Object[]>();

	public Result(String[] names, int[] types)
	{
		this.names = names;
		this.types = types;
	}

	/** Reads all rows of an H2 result; the column labels become the names. */
	public Result(ResultSet rs) throws SQLException
	{
		ResultSetMetaData md = rs.getMetaData();
		names = new String[md.getColumnCount()];
		types = new int[names.length];
		for (int i = 0; i < names.length; i++)
		{
			names[i] = md.getColumnLabel(i + 1);
			types[i] = md.getColumnType(i + 1);
		}
		while (rs.next())
		{
			Object[] row = new Object[names.length];
			for (int i = 0; i < names.length; i++)
				row[i] = rs.getObject(i + 1);
			rows.add(row);
		}
	}
}
