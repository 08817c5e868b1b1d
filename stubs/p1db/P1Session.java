/*
 * Stand-in for the P1 database server (P1Server): one client session on the H2 database that keeps
 * the P1 data. It compiles and runs statements of the form
 *   [tmp_result := ]Module:proc(args)[;[return_tmp_result();]]
 * whose args are (type)? placeholders or literals ((int) 5, 5, 'text', $false, $true, $NULL).
 * A procedure is the method proc(Call) of the class p1db.Module (P1Messages, ...); it returns a
 * Result or nothing. With auto-commit on, each call is committed (or rolled back on error).
 * The database is the file <DatabaseName> in the folder of system property p1.data (default: the
 * working directory), opened with AUTO_SERVER=TRUE; p1.sql creates its tables on first use.
 * Knows nothing of how a client talks to it (jDALNative, the proxy).
 */
package p1db;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class P1Session
{
	private static final Pattern STATEMENT = Pattern.compile("\\s*(?:(\\w+)\\s*:=\\s*)?(\\w+)\\s*:\\s*(\\w+)\\s*\\((.*)\\)\\s*", Pattern.DOTALL);
	private static final Pattern SUFFIX = Pattern.compile("(;\\s*return_tmp_result\\s*\\(\\s*\\)\\s*)?;?\\s*$");

	/** The folder that holds the database file, the BLOBs and the logs. */
	public final File dataDir;
	final Connection db;
	private boolean autoCommit = true;
	/** The rows the last run changed through Call.update and Call.insert (the proxy's update count). */
	public int updateCount = 0;
	private File debugLog = null;
	long profileStart = 0;
	int profileCalls = 0;

	/** A compiled statement: the procedure, its arguments (Placeholder n or a literal value). */
	public static class Compiled
	{
		public final String text;
		public final int paramCount;
		final boolean returnsResult;
		final Object module;
		final Method method;
		final Object[] args;

		Compiled(String text, boolean returnsResult, Object module, Method method, Object[] args, int paramCount)
		{
			this.text = text;
			this.returnsResult = returnsResult;
			this.module = module;
			this.method = method;
			this.args = args;
			this.paramCount = paramCount;
		}
	}

	private static class Placeholder
	{
		final int index;

		Placeholder(int index)
		{
			this.index = index;
		}
	}

	public P1Session(String databaseName) throws SQLException
	{
		dataDir = new File(System.getProperty("p1.data", ".")).getAbsoluteFile();
		dataDir.mkdirs();
		db = DriverManager.getConnection("jdbc:h2:" + new File(dataDir, databaseName).getPath() + ";AUTO_SERVER=TRUE", "sa", "");
		try (InputStream in = P1Session.class.getResourceAsStream("p1.sql"); Statement st = db.createStatement())
		{
			for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "").split(";"))
				if (sql.trim().length() > 0)
					st.execute(sql);
		}
		catch (IOException e)
		{
			throw new SQLException("Cannot read the schema p1.sql: " + e);
		}
		db.setAutoCommit(false);
		db.commit();
	}

	/** Parses a statement and finds its procedure. */
	public Compiled compile(String text) throws SQLException
	{
		Matcher m = STATEMENT.matcher(SUFFIX.matcher(text).replaceFirst(""));
		if (!m.matches())
			throw new SQLException("Syntax error in statement: " + text);
		Object module;
		Method method;
		try
		{
			module = Class.forName("p1db." + m.group(2)).getDeclaredConstructor().newInstance();
			method = module.getClass().getMethod(m.group(3), Call.class);
		}
		catch (ReflectiveOperationException e)
		{
			throw new SQLException("Unknown procedure " + m.group(2) + ":" + m.group(3));
		}
		List<Object> args = new ArrayList<Object>();
		String a = m.group(4);
		int params = 0;
		int i = 0;
		while (i < a.length())
		{
			char ch = a.charAt(i);
			if (Character.isWhitespace(ch) || ch == ',')
			{
				i++;
				continue;
			}
			if (ch == '(')
			{
				// a type cast such as (int) or (varchar): the procedure converts its arguments
				int end = a.indexOf(')', i);
				if (end < 0)
					throw new SQLException("Syntax error in arguments: " + text);
				i = end + 1;
				continue;
			}
			if (ch == '?')
			{
				args.add(new Placeholder(++params));
				i++;
			}
			else if (ch == '\'')
			{
				StringBuilder s = new StringBuilder();
				i++;
				while (true)
				{
					if (i >= a.length())
						throw new SQLException("Unterminated string in: " + text);
					if (a.charAt(i) == '\'')
					{
						if (i + 1 < a.length() && a.charAt(i + 1) == '\'')
						{
							s.append('\'');
							i += 2;
							continue;
						}
						i++;
						break;
					}
					s.append(a.charAt(i++));
				}
				args.add(s.toString());
			}
			else
			{
				int end = i;
				while (end < a.length() && a.charAt(end) != ',' && !Character.isWhitespace(a.charAt(end)))
					end++;
				String word = a.substring(i, end);
				i = end;
				if (word.equalsIgnoreCase("$true"))
					args.add(Boolean.TRUE);
				else if (word.equalsIgnoreCase("$false"))
					args.add(Boolean.FALSE);
				else if (word.equalsIgnoreCase("$null"))
					args.add(null);
				else
				{
					try
					{
						args.add(Integer.valueOf(word));
					}
					catch (NumberFormatException e)
					{
						throw new SQLException("Bad argument '" + word + "' in: " + text);
					}
				}
			}
		}
		boolean returnsResult = m.group(1) != null;
		if (returnsResult && method.getReturnType() != Result.class)
			throw new SQLException(m.group(2) + ":" + m.group(3) + " returns no result");
		return new Compiled(text, returnsResult, module, method, args.toArray(), params);
	}

	/**
	 * Runs a compiled statement with the values of its placeholders (params[0] for the first);
	 * gives its rows when the statement assigns the result, null otherwise.
	 */
	public Result run(Compiled c, Object[] params) throws SQLException
	{
		Object[] args = c.args.clone();
		for (int i = 0; i < args.length; i++)
		{
			if (args[i] instanceof Placeholder)
			{
				int n = ((Placeholder) args[i]).index;
				if (params == null || params.length < n)
					throw new SQLException("Parameter " + n + " not set: " + c.text);
				args[i] = params[n - 1];
			}
		}
		profileCalls++;
		updateCount = 0;
		Result result = null;
		try
		{
			result = (Result) c.method.invoke(c.module, new Call(this, c.method.getName(), args));
			if (autoCommit)
				db.commit();
		}
		catch (InvocationTargetException e)
		{
			Throwable t = e.getCause();
			if (autoCommit)
				db.rollback();
			log(c.method.getName() + " " + java.util.Arrays.toString(args) + " failed: " + t);
			if (t instanceof SQLException)
				throw (SQLException) t;
			throw new SQLException(c.method.getName() + ": " + t, t);
		}
		catch (IllegalAccessException e)
		{
			throw new SQLException(e.toString());
		}
		return c.returnsResult ? result : null;
	}

	/** Compiles and runs a statement without placeholders. */
	public Result execute(String text) throws SQLException
	{
		return run(compile(text), new Object[0]);
	}

	public void setAutoCommit(boolean on) throws SQLException
	{
		if (on)
			db.commit();
		autoCommit = on;
	}

	public void commit() throws SQLException
	{
		db.commit();
	}

	public void rollback() throws SQLException
	{
		db.rollback();
	}

	public void close()
	{
		try
		{
			db.rollback();
			db.close();
		}
		catch (SQLException e)
		{
		}
	}

	/** v_setDebugLog: failed calls and profiles of this session go to this file (in the data folder). */
	void setDebugLog(String name)
	{
		debugLog = new File(dataDir, name);
	}

	/** Appends a line to the debug log; false when none is set. */
	boolean log(String line)
	{
		if (debugLog == null)
			return false;
		try (FileWriter w = new FileWriter(debugLog, true))
		{
			w.write(new java.sql.Timestamp(System.currentTimeMillis()) + " " + line + "\n");
		}
		catch (IOException e)
		{
			System.out.println("P1 database: cannot write " + debugLog + ": " + e);
		}
		return true;
	}
}
