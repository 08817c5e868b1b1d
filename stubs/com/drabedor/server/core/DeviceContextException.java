/*
 * Stand-in for the SMB file server's exception for a device context that cannot be created.
 */
package com.drabedor.server.core;

public class DeviceContextException extends Exception
{
	public DeviceContextException(String msg)
	{
		super(msg);
	}
}
