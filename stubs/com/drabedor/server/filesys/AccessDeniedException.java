/*
 * Stand-in for the SMB file server's exception for a refused access.
 */
package com.drabedor.server.filesys;

import java.io.IOException;

public class AccessDeniedException extends IOException
{
	public AccessDeniedException()
	{
		super();
	}

	public AccessDeniedException(String msg)
	{
		super(msg);
	}
}
