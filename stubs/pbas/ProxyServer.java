/*
 * Stand-in for the PBAS proxy server that the JDBC driver reaches over TCP when its URL names a
 * host and port and no native library (jdbc:jdal://127.0.0.1:<port>/;DatabaseName=p1): the other
 * end of jDALSession's proxy path and of the jDALCmd commands. A request is an HTTP/1.0 POST whose
 * body is a list of named values: jdal_command and the command's jdal_* items, preceded by the
 * jdal_param<n> values of a prepared statement, which take the place of the statement's '?' in
 * order. A reply is a list of items. The statements run on the P1 database stand-in
 * (p1db.P1Session): one database session per login, found again by the cookie the login reply
 * sets. A query's rows are kept in the cursor the driver names and handed out in pages of
 * jdal_items_per_page items.
 * Start: java -cp target/classes:$(cat target/classpath) pbas.ProxyServer <port>
 * It listens on the loopback address only; the data folder is system property p1.data.
 */
package pbas;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import p1db.P1Session;
import p1db.Result;

public class ProxyServer implements Runnable
{
	// jdal_command values (jDALCmd)
	private static final int LOGIN = 1;
	private static final int CLOSE_CURSOR = 3;
	private static final int EXECUTE_QUERY = 4;
	private static final int GET_RESULT = 5;
	private static final int EXECUTE_UPDATE = 7;
	private static final int COMMIT = 8;

	// Escape values of the reply (jDALFieldItem.J_*): 0 is a plain "done"
	private static final int DONE = 0;
	private static final int ERROR = -2;
	private static final int BEGIN_DATA = -4;
	private static final int BEGIN_COLS = -5;
	private static final int MORE_DATA = -6;
	private static final int NO_MORE_DATA = -7;
	private static final int AUTO_CLOSED = -8;

	// Item flags (jDALSession.AF_*)
	private static final int ISNULL = 4;
	private static final int MOREDATA = 8;
	private static final int ESCAPE = 16;

	// An item carries at most this many bytes (its u16 length); longer values go in segments flagged MOREDATA
	private static final int MAX_ITEM = 65535;

	private final ServerSocket server;
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private int lastSession = 0;

	/** One login: its database session, its options and its open cursors. */
	private static class Session
	{
		String cookie;
		P1Session db;
		int itemsPerPage;
		boolean autoCloseCursor;
		boolean useUnicode;
		Map<String, Cursor> cursors = new HashMap<String, Cursor>();
	}

	/** The rows of a query and the next one to hand out. */
	private static class Cursor
	{
		Result result;
		int next = 0;
		int end;
	}

	public ProxyServer(int port) throws IOException
	{
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length != 1)
		{
			System.err.println("usage: pbas.ProxyServer <port>");
			System.exit(2);
		}
		ProxyServer proxy = new ProxyServer(Integer.parseInt(args[0]));
		System.out.println("PBAS proxy stand-in on 127.0.0.1:" + proxy.getPort() + ", data folder "
				+ new java.io.File(System.getProperty("p1.data", ".")).getAbsolutePath());
		proxy.run();
	}

	/** Accepts connections until close(), each served by its own thread. */
	public void run()
	{
		while (!server.isClosed())
		{
			try
			{
				final Socket socket = server.accept();
				Thread t = new Thread(new Runnable()
				{
					public void run()
					{
						serve(socket);
					}
				}, "pbas " + socket.getPort());
				t.setDaemon(true);
				t.start();
			}
			catch (IOException e)
			{
				if (!server.isClosed())
					System.out.println("PBAS proxy stand-in: " + e);
			}
		}
	}

	/** Stops accepting connections and ends every session. */
	public void close() throws IOException
	{
		server.close();
		synchronized (sessions)
		{
			for (Session s : sessions.values())
				s.db.close();
			sessions.clear();
		}
	}

	/**
	 * Serves the requests of one connection. A client that asks for Keep-Alive keeps its
	 * connection for the life of its session, so the end of such a connection ends the session.
	 */
	private void serve(Socket socket)
	{
		Session session = null;
		boolean keepAlive = false;
		try
		{
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			OutputStream out = new BufferedOutputStream(socket.getOutputStream());
			String line;
			while ((line = readLine(in)) != null)
			{
				if (line.length() == 0)
					continue;
				int length = 0;
				String cookie = null;
				keepAlive = false;
				String header;
				while ((header = readLine(in)) != null && header.length() > 0)
				{
					int colon = header.indexOf(':');
					if (colon < 0)
						continue;
					String name = header.substring(0, colon).trim();
					String value = header.substring(colon + 1).trim();
					if (name.equalsIgnoreCase("Content-length"))
						length = Integer.parseInt(value);
					else if (name.equalsIgnoreCase("Cookie"))
						cookie = value;
					else if (name.equalsIgnoreCase("Connection"))
						keepAlive = value.equalsIgnoreCase("Keep-Alive");
				}
				byte[] body = new byte[length];
				in.readFully(body);
				Reply reply = new Reply();
				Session s = handle(cookie, body, reply);
				if (s != null)
					session = s;
				reply.send(out, keepAlive);
				if (!keepAlive)
					break;
			}
		}
		catch (IOException | RuntimeException e)
		{
		}
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
		}
		if (keepAlive && session != null)
			end(session);
	}

	private void end(Session session)
	{
		synchronized (sessions)
		{
			if (sessions.remove(session.cookie) == null)
				return;
		}
		synchronized (session)
		{
			session.db.close();
		}
	}

	/** Runs one command; gives the session it ran in (null if none). */
	private Session handle(String cookie, byte[] body, Reply reply)
	{
		Session session = null;
		String sql = "";
		try
		{
			Map<String, Object> values = parse(body);
			int command = intValue(values, "jdal_command");
			if (command == LOGIN)
			{
				session = login(values);
				reply.cookie = session.cookie;
				reply.escape(DONE);
				return session;
			}
			synchronized (sessions)
			{
				session = cookie == null ? null : sessions.get(cookie);
			}
			if (session == null)
				throw new SQLException("Not logged in (no session for cookie " + cookie + ")");
			synchronized (session)
			{
				switch (command)
				{
				case EXECUTE_QUERY:
				{
					sql = stringValue(values, "jdal_sql");
					Cursor c = new Cursor();
					c.result = run(session, values, sql);
					if (c.result == null)
						c.result = new Result(new String[0], new int[0]);
					int maxRows = intValue(values, "jdal_maxrows");
					c.end = maxRows > 0 ? Math.min(maxRows, c.result.rows.size()) : c.result.rows.size();
					reply.escape(BEGIN_COLS);
					for (int col = 0; col < c.result.names.length; col++)
						reply.value(describe(c.result, col, session.useUnicode), Types.VARCHAR, session.useUnicode);
					page(session, stringValue(values, "jdal_cursor"), c, reply);
					break;
				}
				case GET_RESULT:
				{
					String name = stringValue(values, "jdal_cursor");
					page(session, name, cursor(session, name), reply);
					break;
				}
				case CLOSE_CURSOR:
				{
					String name = stringValue(values, "jdal_cursor");
					cursor(session, name);
					session.cursors.remove(name);
					reply.escape(DONE);
					break;
				}
				case EXECUTE_UPDATE:
				{
					sql = stringValue(values, "jdal_sql");
					run(session, values, sql);
					reply.escape(BEGIN_DATA);
					reply.value(Integer.valueOf(session.db.updateCount), Types.INTEGER, session.useUnicode);
					break;
				}
				case COMMIT:
					if (intValue(values, "jdal_abort") == 0)
						session.db.commit();
					else
						session.db.rollback();
					reply.escape(DONE);
					break;
				default:
					throw new SQLException("Unknown jdal_command " + command);
				}
			}
		}
		catch (SQLException e)
		{
			reply.error(e.getErrorCode() != 0 ? e.getErrorCode() : 1, e.getMessage(),
					"P1 database" + (e.getSQLState() != null ? " SQLState " + e.getSQLState() : ""), sql);
		}
		catch (IOException | RuntimeException e)
		{
			reply.error(1, "Bad request: " + e, "PBAS proxy", sql);
		}
		return session;
	}

	private Session login(Map<String, Object> values) throws SQLException
	{
		String database = stringValue(values, "jdal_database_name");
		if (database == null || database.length() == 0)
			throw new SQLException("Login failed: no database name (URL option DatabaseName)");
		Session session = new Session();
		session.itemsPerPage = intValue(values, "jdal_items_per_page");
		session.autoCloseCursor = "true".equalsIgnoreCase(stringValue(values, "jdal_auto_close_cursor"));
		session.useUnicode = !"false".equalsIgnoreCase(stringValue(values, "jdal_use_unicode"));
		session.db = new P1Session(database);
		synchronized (sessions)
		{
			session.cookie = "pb-id=" + (++lastSession);
			sessions.put(session.cookie, session);
		}
		return session;
	}

	/** Runs jdal_sql with the jdal_param<n> values for its placeholders. */
	private Result run(Session session, Map<String, Object> values, String sql) throws SQLException
	{
		List<Object> params = new ArrayList<Object>();
		for (int n = 1; values.containsKey("jdal_param" + n); n++)
			params.add(values.get("jdal_param" + n));
		session.db.setAutoCommit(intValue(values, "jdal_autocommit") != 0);
		return session.db.run(session.db.compile(sql), params.toArray());
	}

	private Cursor cursor(Session session, String name) throws SQLException
	{
		Cursor c = session.cursors.get(name);
		if (c == null)
			throw new SQLException("Unknown cursor " + name);
		return c;
	}

	/**
	 * Sends the cursor's next page, then whether more follow; a cursor with nothing left is
	 * closed here when the login asked for jdal_auto_close_cursor.
	 */
	private void page(Session session, String name, Cursor c, Reply reply) throws IOException
	{
		int columns = c.result.names.length;
		int end = Math.min(c.end, c.next + Math.max(1, session.itemsPerPage / Math.max(1, columns)));
		reply.escape(BEGIN_DATA);
		for (; c.next < end; c.next++)
		{
			Object[] row = c.result.rows.get(c.next);
			for (int col = 0; col < columns; col++)
				reply.value(row[col], c.result.types[col], session.useUnicode);
		}
		if (c.next < c.end)
		{
			session.cursors.put(name, c);
			reply.escape(MORE_DATA);
		}
		else if (session.autoCloseCursor)
		{
			session.cursors.remove(name);
			reply.escape(AUTO_CLOSED);
		}
		else
		{
			session.cursors.put(name, c);
			reply.escape(NO_MORE_DATA);
		}
	}

	/**
	 * The column descriptor jDALMetaResult reads: type [4,7), precision [8,15), scale [16,18),
	 * display width [19,27), name from 29. Precision and width are the longest value's text.
	 */
	private static String describe(Result r, int col, boolean unicode)
	{
		int width = 0;
		for (Object[] row : r.rows)
		{
			Object v = row[col];
			if (v != null)
				width = Math.max(width, v instanceof byte[] ? ((byte[]) v).length : v.toString().length());
		}
		return String.format("    %03d %07d %02d %08d  %s", dalType(r.types[col], unicode), width, 0, width, r.names[col]);
	}

	/** The DAL type of a java.sql.Types column type. */
	private static int dalType(int sqlType, boolean unicode)
	{
		switch (sqlType)
		{
		case Types.BOOLEAN:
		case Types.BIT:
			return 1;
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			return 3;
		case Types.BIGINT:
			return 29;
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
		case Types.DECIMAL:
		case Types.NUMERIC:
			return 5;
		case Types.DATE:
			return 6;
		case Types.TIME:
			return 7;
		case Types.TIMESTAMP:
			return 8;
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			return 13;
		default:
			return unicode ? 27 : 12;
		}
	}

	//////////////////////////////////////////////////
	// Request
	//////////////////////////////////////////////////

	/** A line up to LF (a CR before it is dropped); null at the end of the stream. */
	private static String readLine(DataInputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != '\n')
		{
			if (b < 0)
				return line.size() == 0 ? null : line.toString();
			if (b != '\r')
				line.write(b);
		}
		return line.toString();
	}

	/**
	 * The named values of a request body, in the form jDALSession.exec writes them: per value a
	 * name (type byte, a scale byte for DECIMAL and MONEY, length byte, name) and the value (type
	 * byte and data); the body ends with 00 0D 0A.
	 */
	private static Map<String, Object> parse(byte[] body) throws IOException
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		while (true)
		{
			int nameType = in.readUnsignedByte();
			if (nameType == 0)
			{
				if (in.readUnsignedByte() != '\r' || in.readUnsignedByte() != '\n' || in.available() != 0)
					throw new IOException("request body does not end with 00 0D 0A where Content-length says");
				return values;
			}
			if (nameType == 10 || nameType == 11)
				in.readUnsignedByte();
			byte[] name = new byte[in.readUnsignedByte()];
			in.readFully(name);
			values.put(new String(name), readValue(in));
		}
	}

	private static Object readValue(DataInputStream in) throws IOException
	{
		int type = in.readUnsignedByte();
		switch (type)
		{
		case 0:
			return null;
		case 1:
			return Boolean.valueOf(in.readUnsignedByte() != 0);
		case 20:
			return Integer.valueOf(in.readByte());
		case 3:
			return Integer.valueOf(in.readInt());
		case 5:
			return Double.valueOf(Double.longBitsToDouble(in.readLong()));
		case 29:
			return Long.valueOf(in.readLong());
		case 9:
		case 12:
		case 14:
		{
			byte[] b = new byte[in.readUnsignedShort()];
			in.readFully(b);
			return new String(b);
		}
		case 13:
		case 25:
		{
			byte[] b = new byte[in.readUnsignedShort()];
			in.readFully(b);
			return b;
		}
		case 15:
		{
			byte[] b = new byte[in.readInt()];
			in.readFully(b);
			return b;
		}
		case 27:
		case 28:
		{
			StringBuilder s = new StringBuilder();
			char c;
			while ((c = in.readChar()) != 0)
				s.append(c);
			return s.toString();
		}
		case 6:
		{
			Calendar c = Calendar.getInstance();
			c.clear();
			c.set(in.readUnsignedShort(), in.readUnsignedByte() - 1, in.readUnsignedByte());
			return new java.sql.Date(c.getTimeInMillis());
		}
		case 7:
		{
			Calendar c = Calendar.getInstance();
			c.clear();
			c.set(1970, 0, 1, in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte());
			c.set(Calendar.MILLISECOND, in.readUnsignedByte() * 10);
			return new java.sql.Time(c.getTimeInMillis());
		}
		case 8:
		{
			int h = in.readUnsignedByte(), m = in.readUnsignedByte(), s = in.readUnsignedByte(), cs = in.readUnsignedByte();
			Calendar c = Calendar.getInstance();
			c.clear();
			c.set(in.readUnsignedShort(), in.readUnsignedByte() - 1, in.readUnsignedByte(), h, m, s);
			c.set(Calendar.MILLISECOND, cs * 10);
			return new java.sql.Timestamp(c.getTimeInMillis());
		}
		default:
			throw new IOException("value of unknown type " + type);
		}
	}

	private static int intValue(Map<String, Object> values, String name) throws SQLException
	{
		Object v = values.get(name);
		if (!(v instanceof Integer))
			throw new SQLException("Request without " + name);
		return (Integer) v;
	}

	private static String stringValue(Map<String, Object> values, String name)
	{
		Object v = values.get(name);
		// text over 32767 bytes comes as bytes (type 15)
		return v == null ? null : v instanceof byte[] ? new String((byte[]) v) : v.toString();
	}

	//////////////////////////////////////////////////
	// Reply
	//////////////////////////////////////////////////

	/**
	 * A reply body of items, each [0][flags][type][scale][u16 length][data] as jDALSession.getItem
	 * reads them, sent after its header.
	 */
	private static class Reply
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		String cookie;

		void item(int flags, int type, byte[] data) throws IOException
		{
			int off = 0;
			do
			{
				int n = Math.min(MAX_ITEM, data.length - off);
				out.writeByte(0);
				out.writeByte(flags | (off + n < data.length ? MOREDATA : 0));
				out.writeByte(type);
				out.writeByte(0);
				out.writeShort(n);
				out.write(data, off, n);
				off += n;
			}
			while (off < data.length);
		}

		void escape(int value) throws IOException
		{
			item(ESCAPE, 3, intBytes(value));
		}

		private static byte[] intBytes(int value)
		{
			return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
		}

		/** A value of a column of the given java.sql.Types type (whose DAL type a NULL takes). */
		void value(Object v, int sqlType, boolean unicode) throws IOException
		{
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			int type;
			if (v == null)
			{
				item(ISNULL, dalType(sqlType, unicode), new byte[0]);
				return;
			}
			else if (v instanceof Boolean)
			{
				type = 1;
				d.writeByte((Boolean) v ? 1 : 0);
			}
			else if (v instanceof Integer || v instanceof Short || v instanceof Byte)
			{
				type = 3;
				d.writeInt(((Number) v).intValue());
			}
			else if (v instanceof Long)
			{
				type = 29;
				d.writeLong((Long) v);
			}
			else if (v instanceof Number)
			{
				type = 5;
				d.writeLong(Double.doubleToLongBits(((Number) v).doubleValue()));
			}
			else if (v instanceof byte[])
			{
				type = 13;
				d.write((byte[]) v);
			}
			else if (v instanceof java.util.Date)
			{
				Calendar c = Calendar.getInstance();
				c.setTime((java.util.Date) v);
				if (v instanceof java.sql.Date)
				{
					type = 6;
					d.writeShort(c.get(Calendar.YEAR));
					d.writeByte(c.get(Calendar.MONTH) + 1);
					d.writeByte(c.get(Calendar.DATE));
				}
				else
				{
					type = v instanceof java.sql.Time ? 7 : 8;
					d.writeByte(c.get(Calendar.HOUR_OF_DAY));
					d.writeByte(c.get(Calendar.MINUTE));
					d.writeByte(c.get(Calendar.SECOND));
					d.writeByte(c.get(Calendar.MILLISECOND) / 10);
					if (type == 8)
					{
						d.writeShort(c.get(Calendar.YEAR));
						d.writeByte(c.get(Calendar.MONTH) + 1);
						d.writeByte(c.get(Calendar.DATE));
					}
				}
			}
			else if (unicode)
			{
				type = 27;
				d.writeChars(v.toString());
			}
			else
			{
				type = 12;
				d.write(v.toString().getBytes());
			}
			item(0, type, b.toByteArray());
		}

		/**
		 * An error: escape -2, then the items jDALError reads: code, secondary code 0, where it
		 * arose, the statement, the message (the SQLException's).
		 */
		void error(int code, String message, String source, String sql)
		{
			bytes.reset();
			try
			{
				escape(ERROR);
				value(Integer.valueOf(code), Types.INTEGER, true);
				value(Integer.valueOf(0), Types.INTEGER, true);
				value(source, Types.VARCHAR, true);
				value(sql == null ? "" : sql, Types.VARCHAR, true);
				value(message == null ? "" : message, Types.VARCHAR, true);
			}
			catch (IOException e)
			{
				throw new IllegalStateException(e);
			}
		}

		void send(OutputStream socket, boolean keepAlive) throws IOException
		{
			StringBuilder h = new StringBuilder("HTTP/1.0 200 OK\r\n");
			h.append("Content-Type: application/pbas-form-data\r\n");
			if (cookie != null)
				h.append("Set-Cookie: ").append(cookie).append("; path=/\r\n");
			if (keepAlive)
				h.append("Connection: Keep-Alive\r\n");
			h.append("Content-Length: ").append(bytes.size()).append("\r\n\r\n");
			socket.write(h.toString().getBytes());
			bytes.writeTo(socket);
			socket.flush();
		}
	}
}
