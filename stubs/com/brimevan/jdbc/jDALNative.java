/*
 * Stand-in for the P1PBVM client library, the native side of the jDAL driver that jDALSession
 * loads with System.loadLibrary("P1PBVM") and calls through this class: the 18 calls of the
 * native path, answered in this JVM by the P1 database stand-in (p1db.P1Session on H2).
 * Script channel (CLSend, CLSendItem, CLSendString, CLExec): "DECLARE GENERIC <name> = <value>;"
 * pairs and jdal#process_cmd(), acting on jdal_command 1 (login: opens jdal_database_name) and 8
 * (commit, or rollback when jdal_abort is 1). Command channel (CLSendParameter slots, CLSet*,
 * CLExecCommand): 10 compile, 11 execute, 12 release, 13 clear parameters, 14 open the cursor of a
 * result, 15 close it, 16 move it to a row, 17/18 auto-commit on/off. Replies are items for
 * CLGetItemViaArray and fields for CLGetFieldViaArray, CLGetBlob, CLGetBlobString; a failing call
 * returns A_ERROR and CLGetErr describes it. libP1PBVM.so (stubs/native/p1pbvm.c) holds only
 * setInteger, which fills the Integer output parameters.
 */
package com.brimevan.jdbc;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import p1db.P1Session;
import p1db.Result;

class jDALNative
{
	private static final short A_OK = 0;
	private static final short A_ERROR = -1;
	private static final short A_READY = -2;
	private static final int AF_ISNULL = 4;
	private static final int AF_MOREDATA = 8;
	private static final int AF_ESCAPE = 16;
	/** Reported by CLConInfo: 17157 and above select the Native* classes. */
	private static final int VERSION = 17157;
	private static final Pattern DECLARE = Pattern.compile("DECLARE GENERIC\\s+(\\w+)\\s*=\\s*$");

	private static final Map<Integer, Session> sessions = new ConcurrentHashMap<Integer, Session>();
	private static final AtomicInteger lastSession = new AtomicInteger();
	/** Holds the error of a call with an unknown session id. */
	private static final Session noSession = new Session();

	/** Sets Integer.value; in C because a write from Java goes stale once the caller is compiled. */
	private static native void setInteger(Integer box, int value);

	/** A reply item; offset is how much CLGetItemViaArray has handed out. */
	private static class Item
	{
		final int type;
		final int flags;
		final byte[] data;
		int offset = 0;

		Item(int type, int flags, byte[] data)
		{
			this.type = type;
			this.flags = flags;
			this.data = data;
		}
	}

	private static class Statement
	{
		P1Session.Compiled compiled;
		Object[] params;
		ByteArrayOutputStream pending = null;
		int pendingParam;
	}

	private static class Cursor
	{
		Result result;
		int row = 0;
	}

	private static class Session
	{
		P1Session db = null;
		final StringBuilder script = new StringBuilder();
		final Map<String, Object> values = new HashMap<String, Object>();
		ByteArrayOutputStream moreData = null;
		final ArrayDeque<Item> reply = new ArrayDeque<Item>();
		final int[] slotValue = new int[8];
		final String[] slotText = new String[8];
		final Map<Integer, Statement> statements = new HashMap<Integer, Statement>();
		final Map<String, Result> results = new HashMap<String, Result>();
		final Map<Integer, Cursor> cursors = new HashMap<Integer, Cursor>();
		final Map<Integer, Object> lobs = new HashMap<Integer, Object>();
		int lastHandle = 0;
		String sql = "";
		int err = 0;
		String errText = "";
		String errSql = "";
		String errState = "";

		P1Session db() throws SQLException
		{
			if (db == null)
				throw new SQLException("Not logged in");
			return db;
		}

		void fail(Exception e)
		{
			err = (e instanceof SQLException && ((SQLException) e).getErrorCode() != 0) ? ((SQLException) e).getErrorCode() : 1;
			errState = e instanceof SQLException ? e.getMessage() : e.toString();
			errText = "P1 database" + (e instanceof SQLException && ((SQLException) e).getSQLState() != null ? " SQLState " + ((SQLException) e).getSQLState() : "");
			errSql = sql;
		}
	}

	private interface Work
	{
		short run(Session s) throws Exception;
	}

	/** Runs a call on its session; an exception becomes A_ERROR with the error kept for CLGetErr. */
	private static short call(int sid, Work w)
	{
		Session s = sessions.get(sid);
		if (s == null)
		{
			synchronized (noSession)
			{
				noSession.sql = "";
				noSession.fail(new SQLException("Invalid session identifier " + sid));
			}
			return A_ERROR;
		}
		synchronized (s)
		{
			try
			{
				return w.run(s);
			}
			catch (Exception e)
			{
				s.fail(e);
				return A_ERROR;
			}
		}
	}

	private static int int4(byte[] d, int off)
	{
		return ((d[off] & 0xff) << 24) | ((d[off + 1] & 0xff) << 16) | ((d[off + 2] & 0xff) << 8) | (d[off + 3] & 0xff);
	}

	private static long int8(byte[] d)
	{
		return ((long) int4(d, 0) << 32) | (int4(d, 4) & 0xffffffffL);
	}

	private static byte[] bytes4(int v)
	{
		return new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v };
	}

	private static byte[] bytes8(long v)
	{
		byte[] b = new byte[8];
		System.arraycopy(bytes4((int) (v >>> 32)), 0, b, 0, 4);
		System.arraycopy(bytes4((int) v), 0, b, 4, 4);
		return b;
	}

	/** A value sent by the driver, as Java object. */
	private static Object decode(int type, byte[] d, int len)
	{
		if (d == null)
			return null;
		switch (type)
		{
			case 1:
				return d[0] != 0;
			case 2:
				return (int) (short) (((d[0] & 0xff) << 8) | (d[1] & 0xff));
			case 3:
				return int4(d, 0);
			case 4:
				return (double) Float.intBitsToFloat(int4(d, 0));
			case 5:
				return Double.longBitsToDouble(int8(d));
			case 20:
				return d[0] & 0xff;
			case 29:
				return int8(d);
			case 9:
			case 12:
			case 14:
				return new String(d, 0, len);
			case 27:
			case 28:
				return new String(d, 0, len, StandardCharsets.UTF_16BE);
			default:
				return java.util.Arrays.copyOf(d, len);
		}
	}

	/** The jDAL type of a column. */
	private static int dalType(int sqlType)
	{
		switch (sqlType)
		{
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.TINYINT:
				return 3;
			case Types.BIGINT:
				return 29;
			case Types.BOOLEAN:
			case Types.BIT:
				return 1;
			case Types.DOUBLE:
			case Types.FLOAT:
			case Types.REAL:
				return 5;
			case Types.TIMESTAMP:
				return 8;
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BLOB:
				return 13;
			default:
				return 27;
		}
	}

	/** A column value in the form jDALFieldItem reads for its jDAL type. */
	private static byte[] encode(int type, Object v)
	{
		switch (type)
		{
			case 1:
				return new byte[] { (byte) (Boolean.TRUE.equals(v) ? 1 : 0) };
			case 3:
				return bytes4(((Number) v).intValue());
			case 29:
				return bytes8(((Number) v).longValue());
			case 5:
				return bytes8(Double.doubleToLongBits(((Number) v).doubleValue()));
			case 8:
				Calendar c = Calendar.getInstance();
				Timestamp t = v instanceof Timestamp ? (Timestamp) v : Timestamp.valueOf(v.toString());
				c.setTime(t);
				int year = c.get(Calendar.YEAR);
				return new byte[] { (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND),
						(byte) (t.getNanos() / 10000000), (byte) (year >> 8), (byte) year, (byte) (c.get(Calendar.MONTH) + 1),
						(byte) c.get(Calendar.DATE) };
			case 13:
				return v instanceof byte[] ? (byte[]) v : v.toString().getBytes();
			default:
				return v.toString().getBytes(StandardCharsets.UTF_16BE);
		}
	}

	private static void escape(Session s, int value)
	{
		s.reply.add(new Item(3, AF_ESCAPE, bytes4(value)));
	}

	/** Queues the reply of command 11: a result set (its rows kept for command 14) or nothing. */
	private static void reply(Session s, Result r, int maxRows)
	{
		if (r == null)
			return;
		while (maxRows > 0 && r.rows.size() > maxRows)
			r.rows.remove(r.rows.size() - 1);
		String cmdText = "jdal#result" + (++s.lastHandle);
		s.results.put(cmdText, r);
		escape(s, -9);
		s.reply.add(new Item(27, 0, cmdText.getBytes(StandardCharsets.UTF_16BE)));
		s.reply.add(new Item(3, 0, bytes4(r.rows.size())));
		for (int i = 0; i < r.names.length; i++)
			s.reply.add(new Item(27, 0, String.format("    %03d %07d %02d %08d  %s", dalType(r.types[i]), 0, 0, 0, r.names[i])
					.getBytes(StandardCharsets.UTF_16BE)));
		escape(s, -7);
	}

	/** Takes a value of the script channel: it completes the pending DECLARE GENERIC. */
	private static void scriptValue(Session s, Object value) throws SQLException
	{
		Matcher m = DECLARE.matcher(s.script);
		if (!m.find())
			throw new SQLException("Value without DECLARE GENERIC: " + s.script);
		s.values.put(m.group(1), value);
		s.script.setLength(0);
	}

	short CLConInfo(int sid, short what, Object a3, Integer version, Object a5, Object a6, Object a7, Object a8, Object a9, Object a10)
	{
		setInteger(version, VERSION);
		return A_OK;
	}

	short UCLInit(Integer sidOut, String alias, String user, String password, String connectOptions)
	{
		int sid = lastSession.incrementAndGet();
		sessions.put(sid, new Session());
		setInteger(sidOut, sid);
		return A_OK;
	}

	short CLInit(Integer sidOut, byte[] alias, byte[] user, byte[] password, byte[] connectOptions)
	{
		return UCLInit(sidOut, new String(alias), new String(user), new String(password), new String(connectOptions));
	}

	short CLEnd(int sid)
	{
		Session s = sessions.remove(sid);
		if (s != null && s.db != null)
		{
			synchronized (s)
			{
				s.db.close();
				s.db = null;
			}
		}
		return A_OK;
	}

	/** Error code, and as NUL-terminated texts: the cause (stext), the statement (ssql), the message (sstate). */
	short CLGetErr(int sid, Integer err, Integer subErr, byte[] stext, byte[] ssql, byte[] sstate)
	{
		Session s = sessions.get(sid);
		if (s == null)
			s = noSession;
		synchronized (s)
		{
			setInteger(err, s.err);
			setInteger(subErr, 0);
			String[] texts = { s.errText, s.errSql, s.errState };
			byte[][] out = { stext, ssql, sstate };
			for (int i = 0; i < 3; i++)
			{
				byte[] b = (texts[i] == null ? "" : texts[i]).getBytes();
				int n = Math.min(b.length, out[i].length - 1);
				System.arraycopy(b, 0, out[i], 0, n);
				out[i][n] = 0;
			}
		}
		return A_OK;
	}

	short CLSend(int sid, byte[] data, short len)
	{
		return call(sid, s -> {
			String text = new String(data, 0, len);
			if (text.trim().startsWith("$NULL"))
				scriptValue(s, null);
			else
				s.script.append(text);
			return A_OK;
		});
	}

	short CLSendItem(int sid, short type, short len, short remain, short flags, byte[] data)
	{
		return call(sid, s -> {
			byte[] d = java.util.Arrays.copyOf(data, len);
			if (s.moreData != null || (flags & AF_MOREDATA) != 0)
			{
				if (s.moreData == null)
					s.moreData = new ByteArrayOutputStream();
				s.moreData.write(d);
				if ((flags & AF_MOREDATA) != 0)
					return A_OK;
				d = s.moreData.toByteArray();
				s.moreData = null;
			}
			scriptValue(s, decode(type, d, d.length));
			return A_OK;
		});
	}

	short CLSendString(int sid, String data)
	{
		return call(sid, s -> {
			scriptValue(s, data);
			return A_OK;
		});
	}

	/** Runs the script sent: login (jdal_command 1) or commit/rollback (8); replies escape 0. */
	short CLExec(int sid)
	{
		return call(sid, s -> {
			String script = s.script.toString();
			Map<String, Object> v = new HashMap<String, Object>(s.values);
			s.script.setLength(0);
			s.values.clear();
			s.reply.clear();
			s.sql = script;
			if (script.indexOf("jdal#process_cmd()") < 0)
				throw new SQLException("Script not supported: " + script);
			Object command = v.get("jdal_command");
			if (Integer.valueOf(1).equals(command))
			{
				if (v.get("jdal_database_name") == null)
					throw new SQLException("No database name");
				if (s.db != null)
					s.db.close();
				s.db = null;
				s.db = new P1Session(v.get("jdal_database_name").toString());
			}
			else if (Integer.valueOf(8).equals(command))
			{
				if (Integer.valueOf(0).equals(v.get("jdal_abort")))
					s.db().commit();
				else
					s.db().rollback();
			}
			else
				throw new SQLException("jdal_command " + command + " not supported");
			escape(s, 0);
			return A_OK;
		});
	}

	/** The next reply item (parts of at most params[1] bytes, AF_MOREDATA on all but the last); A_READY when none is left. */
	short CLGetItemViaArray(int sid, int reserved, short[] params, byte[] data)
	{
		return call(sid, s -> {
			Item it = s.reply.peek();
			if (it == null)
				return A_READY;
			int max = Math.min(params[1] > 0 ? params[1] : data.length, data.length);
			int n = Math.min(max, it.data.length - it.offset);
			System.arraycopy(it.data, it.offset, data, 0, n);
			it.offset += n;
			params[0] = (short) it.type;
			params[1] = (short) n;
			params[2] = 0;
			params[3] = (short) (it.offset < it.data.length ? it.flags | AF_MOREDATA : it.flags);
			if (it.offset >= it.data.length)
				s.reply.poll();
			return A_OK;
		});
	}

	short CLSendParameter(int sid, int slot, int value, String text)
	{
		return call(sid, s -> {
			s.slotValue[slot] = value;
			s.slotText[slot] = text;
			return A_OK;
		});
	}

	private static Statement statement(Session s, int handle) throws SQLException
	{
		Statement st = s.statements.get(handle);
		if (st == null)
			throw new SQLException("Invalid statement handle " + handle);
		return st;
	}

	private static Cursor cursor(Session s, int handle) throws SQLException
	{
		Cursor c = s.cursors.get(handle);
		if (c == null)
			throw new SQLException("Invalid cursor " + handle);
		return c;
	}

	short CLExecCommand(int sid, Integer result, int command)
	{
		return call(sid, s -> {
			int value = 0;
			switch (command)
			{
				case 10:
					s.sql = s.slotText[3];
					Statement st = new Statement();
					st.compiled = s.db().compile(s.slotText[3]);
					st.params = new Object[st.compiled.paramCount];
					value = ++s.lastHandle;
					s.statements.put(value, st);
					break;
				case 11:
					st = statement(s, s.slotValue[1]);
					s.sql = st.compiled.text;
					s.reply.clear();
					reply(s, s.db().run(st.compiled, st.params), s.slotValue[4]);
					break;
				case 12:
					s.statements.remove(s.slotValue[1]);
					break;
				case 13:
					st = statement(s, s.slotValue[1]);
					st.params = new Object[st.params.length];
					break;
				case 14:
					Cursor c = new Cursor();
					c.result = s.results.remove(s.slotText[2]);
					if (c.result == null)
						throw new SQLException("No result " + s.slotText[2]);
					value = ++s.lastHandle;
					s.cursors.put(value, c);
					break;
				case 15:
					s.cursors.remove(s.slotValue[2]);
					s.lobs.clear();
					break;
				case 16:
					c = cursor(s, s.slotValue[2]);
					int n = s.slotValue[3];
					value = n < 1 ? 0 : n > c.result.rows.size() ? -1 : n;
					c.row = n < 1 ? 0 : Math.min(n, c.result.rows.size() + 1);
					break;
				case 17:
				case 18:
					s.db().setAutoCommit(command == 17);
					break;
				default:
					throw new SQLException("Command " + command + " not supported");
			}
			if (result != null)
				setInteger(result, value);
			return A_OK;
		});
	}

	/** Binds parameter param of statement stmt; chunks flagged AF_MOREDATA are joined. */
	short CLSetItem(int sid, short type, short size, short extra, short flags, byte[] data, int stmt, int param, short typeHint)
	{
		return call(sid, s -> {
			Statement st = statement(s, stmt);
			if (param < 1 || param > st.params.length)
				throw new SQLException("Parameter index " + param + " out of range");
			byte[] d = data == null ? null : java.util.Arrays.copyOf(data, size);
			if ((st.pending != null && st.pendingParam == param) || (flags & AF_MOREDATA) != 0)
			{
				if (st.pending == null || st.pendingParam != param)
				{
					st.pending = new ByteArrayOutputStream();
					st.pendingParam = param;
				}
				st.pending.write(d);
				if ((flags & AF_MOREDATA) != 0)
					return A_OK;
				d = st.pending.toByteArray();
				st.pending = null;
			}
			st.params[param - 1] = decode(type, d, d == null ? 0 : d.length);
			return A_OK;
		});
	}

	short CLSetString(int sid, String data, int stmt, int param, short typeHint)
	{
		return call(sid, s -> {
			Statement st = statement(s, stmt);
			if (param < 1 || param > st.params.length)
				throw new SQLException("Parameter index " + param + " out of range");
			st.params[param - 1] = data;
			return A_OK;
		});
	}

	short CLBreak(int sid, short how)
	{
		return call(sid, s -> {
			s.reply.clear();
			return A_OK;
		});
	}

	/** Column col of the cursor's current row; NULL is flagged AF_ISNULL, a value over data.length becomes a LOB handle. */
	short CLGetFieldViaArray(int sid, int[] iparams, byte[] data, int row, int col)
	{
		return call(sid, s -> {
			Cursor c = cursor(s, row);
			if (c.row < 1 || c.row > c.result.rows.size())
				throw new SQLException("No current row");
			if (col < 1 || col > c.result.names.length)
				throw new SQLException("Column " + col + " out of range");
			Object v = c.result.rows.get(c.row - 1)[col - 1];
			int type = dalType(c.result.types[col - 1]);
			iparams[0] = type;
			iparams[1] = 0;
			iparams[2] = 0;
			iparams[3] = 0;
			if (v == null)
			{
				iparams[3] = AF_ISNULL;
				return A_OK;
			}
			byte[] b = encode(type, v);
			iparams[1] = b.length;
			if (b.length > data.length)
			{
				iparams[0] = type == 27 ? 28 : 15;
				int handle = ++s.lastHandle;
				s.lobs.put(handle, type == 27 ? v.toString() : b);
				System.arraycopy(bytes4(handle), 0, data, 0, 4);
			}
			else
				System.arraycopy(b, 0, data, 0, b.length);
			return A_OK;
		});
	}

	short CLGetBlob(int sid, byte[] handle, int len, int num, byte[] out)
	{
		return call(sid, s -> {
			byte[] b = (byte[]) s.lobs.get(int4(handle, 0));
			if (b == null)
				throw new SQLException("Invalid LOB handle");
			System.arraycopy(b, 0, out, 0, Math.min(num, b.length));
			return A_OK;
		});
	}

	short CLGetBlobString(int sid, byte[] handle, int len, int num, char[] out)
	{
		return call(sid, s -> {
			String t = (String) s.lobs.get(int4(handle, 0));
			if (t == null)
				throw new SQLException("Invalid LOB handle");
			t.getChars(0, Math.min(num, t.length()), out, 0);
			return A_OK;
		});
	}
}
