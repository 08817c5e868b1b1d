/*
 * Stand-in for the SMB file server's exception for a file that already exists.
 */
package com.drabedor.server.filesys;

import java.io.IOException;

public class FileExistsException extends IOException
{
	public FileExistsException(String msg)
	{
		super(msg);
	}
}
