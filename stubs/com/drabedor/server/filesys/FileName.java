/*
 * Stand-in for the SMB file server's path helpers.
 */
package com.drabedor.server.filesys;

public class FileName
{
	/**
	 * Splits a path at its last separator into the folder and the name; the name is null when
	 * the path ends with the separator.
	 */
	public static String[] splitPath(String path, char sep)
	{
		int pos = path.lastIndexOf(sep);
		String[] parts = new String[2];
		parts[0] = pos <= 0 ? String.valueOf(sep) : path.substring(0, pos);
		parts[1] = pos + 1 < path.length() ? path.substring(pos + 1) : null;
		return parts;
	}

	/**
	 * Joins the non-null parts with the separator.
	 */
	public static String buildPath(String dev, String path, String name, char sep)
	{
		StringBuffer buf = new StringBuffer();
		String[] parts = { dev, path, name };
		for (int i = 0; i < parts.length; i++)
		{
			if (parts[i] == null || parts[i].length() == 0)
				continue;
			if (buf.length() > 0 && buf.charAt(buf.length() - 1) != sep && parts[i].charAt(0) != sep)
				buf.append(sep);
			buf.append(parts[i]);
		}
		return buf.toString();
	}
}
