/*
 * Static helpers that split a string around a delimiter, plus readers that load a whole file into
 * memory. left and right split at the first match, and their three-argument forms use locate to
 * pick the count-th match from the start or, with a negative count, from the end.
 */
package com.brimevan.p1;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class defines misc string methods.
 */
public class P1Util
{
	// Convert a string into a array of bytes
	public static byte[] stringToBytes(String str)
	{
		// Each char is cut to its low 8 bits, so only characters up to 0xFF come through
		// unchanged.
		byte[] bytes = new byte[str.length()];
		
		for (int i = 0; i < str.length(); i++)
			bytes[i]=(byte)str.charAt(i);
		
		return (bytes);
	}

	// Find a string
	static public boolean contains(String target, String match)
	{
		return (target.indexOf(match) != -1);
	}

	// Copy the left charactes from a string up to a delimiter.
	static public String left(String target, String match)
	{
		int pos = target.indexOf(match);
		// Without the delimiter, left returns the whole string while right returns an empty
		// string.
		if (pos == -1)
			return target;
		return target.substring(0, pos);
	}

	// Copy the right charactes from a string up to a delimiter.
	static public String right(String target, String match)
	{
		int pos = target.indexOf(match);
		if (pos == -1)
			return "";
		// For example, right("a=b=c", "=") gives "b=c" and left gives "a".
		return target.substring(pos + match.length());
	}

	// Find the count-th occurrence of match, counting from the end when count is negative
	static public int locate(String target, String match, int count)
	{
		int pos = -1;
		
		// Example with target "a.b.c" and match ".": count 2 finds 1, then 3, and returns 3. Count
		// -1 searches back from the end and returns 3, and count -2 returns 1. A count of 0
		// returns -1.
		if (count > 0)
		{
			int fromIndex = 0;
			while (true)
			{
				pos = target.indexOf(match, fromIndex);
				if (pos == -1 || --count == 0)
					return pos;
				fromIndex = pos + match.length();
			}
		}
		else if (count < 0)
		{
			int fromIndex = target.length()-1;
			count = -count;
			while (true)
			{
				pos = target.lastIndexOf(match, fromIndex);
				if (pos == -1 || --count == 0)
					return pos;
				fromIndex = pos - match.length();
			}
		}

		return pos;
	}
	
	// Copy the right charactes from a string up to the delimiter index.
	static public String right(String target, String match, int count)
	{
		int pos = locate(target, match, count);
		
		if (pos == -1)
		{
			// When the delimiter is missing, counting from the start leaves nothing to the right
			// while counting from the end yields the whole string; left mirrors this.
			if (count >= 0)
				return "";
			return target; 
		}

		return target.substring(pos + match.length());
	}

	// Copy the left charactes from a string up to the delimiter index.
	static public String left(String target, String match, int count)
	{
		int pos = locate(target, match, count);

		if (pos == -1)
		{
			if (count >= 0)
				return target; 
			return "";
		}

		return target.substring(0, pos);
	}
	
	// Get file contents in a String
	static public String getFileContentsAsString(String filePathName) throws IOException
	{
		try {
			// The bytes are decoded with the platform default charset.
			return new String(getFileContentsAsBytes(filePathName));
		}
		catch (IOException e){
			throw e;
		}
	}
	
	// Get file contents in bytes
	static public byte[] getFileContentsAsBytes(String filePathName) throws IOException
	{
		RandomAccessFile input = null;
		byte[] buffer = null;
		
		try {
			input = new RandomAccessFile(filePathName, "r");
			// The buffer is sized from the file length and filled in one readFully call.
			buffer = new byte[(int)input.length()];
			input.readFully(buffer, 0, (int)input.length());
		}
		catch (Exception e){
			e.printStackTrace();
			// A missing or unreadable file is thrown to the caller, not answered with null.
			throw e;
		} finally{
			if(input != null) {
				input.close();
			}
		}
		return buffer;
	}
	
}
