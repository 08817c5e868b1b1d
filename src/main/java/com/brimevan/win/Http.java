/*
 * One HTTP connection to a host, a request at a time: sendRequest sends a GET, PUT or POST with
 * the given header lines and body, after which getStatus, getHeaders and getBody give the reply.
 * Redirects are not followed and nothing is cached. The reply headers come back as one block of
 * "Name: value" lines, each ending in CRLF, after the status line; the body of an error reply
 * (status 400 and up) is its error text. Proxy user and password are kept as given (never null);
 * no password is saved.
 */
package com.brimevan.win;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Http
{
	private static final String[] METHODS = { null, "GET", "PUT", "POST" };

	private String host;
	private int port;
	private String user = "";
	private String password = "";
	private HttpURLConnection connection;

	/**
	 * @param port the server port, 0 for the default one
	 * @param host the server host name
	 */
	public Http(int port, String host)
	{
		this.port = port;
		this.host = host;
	}

	public void setUserAndPassword(String user, String password)
	{
		this.user = user == null ? "" : user;
		this.password = password == null ? "" : password;
	}

	public String getUser()
	{
		return user;
	}

	public String getPassword()
	{
		return password;
	}

	public boolean getSavePassword()
	{
		return false;
	}

	/**
	 * @param path the absolute path, with its query
	 * @param type 1 GET, 2 PUT, 3 POST
	 * @param headers "Name: value" lines, each ending in CRLF
	 * @param body the request body, or null for none
	 */
	public void sendRequest(String path, int type, String headers, Blob body) throws InetException
	{
		try
		{
			// The previous reply's body may still be read; its connection is left to the JDK
			connection = (HttpURLConnection) new URL("http", host, port == 0 ? -1 : port, path).openConnection();
			connection.setInstanceFollowRedirects(false);
			connection.setUseCaches(false);
			connection.setRequestMethod(METHODS[type]);
			String[] lines = headers.split("\r\n");
			for (int i = 0; i < lines.length; i++)
			{
				int colon = lines[i].indexOf(':');
				if (colon > 0)
					connection.setRequestProperty(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
			}
			if (body != null)
			{
				int length = body.getLength();
				connection.setDoOutput(true);
				connection.setFixedLengthStreamingMode(length);
				body.rewind();
				OutputStream out = connection.getOutputStream();
				byte[] buf = new byte[8192];
				while (length > 0)
				{
					int count = body.readData(Math.min(buf.length, length), buf);
					if (count < 0)
						throw new IOException("Request body ends " + length + " bytes early");
					out.write(buf, 0, count);
					length -= count;
				}
				out.close();
			}
			connection.getResponseCode();
		}
		catch (IOException e)
		{
			throw new InetException(e.toString(), e);
		}
	}

	public int getStatus() throws InetException
	{
		try
		{
			return connection.getResponseCode();
		}
		catch (IOException e)
		{
			throw new InetException(e.toString(), e);
		}
	}

	public String getHeaders()
	{
		// Field 0 is the status line, which has no name
		StringBuffer headers = new StringBuffer();
		for (int i = 0; connection.getHeaderField(i) != null; i++)
		{
			String name = connection.getHeaderFieldKey(i);
			if (name != null)
				headers.append(name).append(": ");
			headers.append(connection.getHeaderField(i)).append("\r\n");
		}
		return headers.toString();
	}

	public InputStream getBody() throws InetException
	{
		try
		{
			if (connection.getResponseCode() < 400)
				return connection.getInputStream();
			InputStream err = connection.getErrorStream();
			return err != null ? err : new ByteArrayInputStream(new byte[0]);
		}
		catch (IOException e)
		{
			throw new InetException(e.toString(), e);
		}
	}

	public void close()
	{
		if (connection != null)
			connection.disconnect();
		connection = null;
	}
}
