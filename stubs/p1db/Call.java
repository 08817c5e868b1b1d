/*
 * Stand-in for the P1 database server (P1Server): one procedure call, with its arguments
 * (1-based, converted as the procedure asks) and the session's database and data folder.
 */
package p1db;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class Call
{
	public final P1Session session;
	final String name;
	private final Object[] args;

	Call(P1Session session, String name, Object[] args)
	{
		this.session = session;
		this.name = name;
		this.args = args;
	}

	private Object arg(int n) throws SQLException
	{
		if (n > args.length)
			throw new SQLException(name + ": argument " + n + " missing");
		return args[n - 1];
	}

	/** Argument n as an int; NULL is an error. */
	public int i(int n) throws SQLException
	{
		Object v = arg(n);
		if (v instanceof Number)
			return ((Number) v).intValue();
		if (v instanceof Boolean)
			return ((Boolean) v) ? 1 : 0;
		if (v == null)
			throw new SQLException(name + ": argument " + n + " is NULL");
		try
		{
			return Integer.parseInt(v.toString().trim());
		}
		catch (NumberFormatException e)
		{
			throw new SQLException(name + ": argument " + n + " is not a number: " + v);
		}
	}

	/** Argument n as text (NULL stays null). */
	public String s(int n) throws SQLException
	{
		Object v = arg(n);
		return v == null ? null : v.toString();
	}

	/** Argument n as a boolean: true, 1, $true (NULL is false). */
	public boolean b(int n) throws SQLException
	{
		Object v = arg(n);
		if (v instanceof Boolean)
			return (Boolean) v;
		if (v instanceof Number)
			return ((Number) v).intValue() != 0;
		return v != null && (v.toString().equalsIgnoreCase("true") || v.toString().equals("1") || v.toString().equalsIgnoreCase("$true"));
	}

	private PreparedStatement prepare(String sql, Object[] values) throws SQLException
	{
		PreparedStatement ps = session.db.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
		for (int i = 0; i < values.length; i++)
			ps.setObject(i + 1, values[i]);
		return ps;
	}

	/** Runs a query with its values as parameters. */
	public Result query(String sql, Object... values) throws SQLException
	{
		try (PreparedStatement ps = prepare(sql, values); ResultSet rs = ps.executeQuery())
		{
			return new Result(rs);
		}
	}

	/** Runs an update with its values as parameters; gives the count of rows changed. */
	public int update(String sql, Object... values) throws SQLException
	{
		try (PreparedStatement ps = prepare(sql, values))
		{
			int count = ps.executeUpdate();
			session.updateCount += count;
			return count;
		}
	}

	/** Runs an insert; gives the generated ID. */
	public int insert(String sql, Object... values) throws SQLException
	{
		try (PreparedStatement ps = prepare(sql, values))
		{
			session.updateCount += ps.executeUpdate();
			try (ResultSet rs = ps.getGeneratedKeys())
			{
				rs.next();
				return rs.getInt(1);
			}
		}
	}

	/** A folder under the data folder, created when missing. */
	public File folder(String name)
	{
		File f = new File(session.dataDir, name);
		f.mkdirs();
		return f;
	}
}
