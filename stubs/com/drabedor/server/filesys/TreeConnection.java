/*
 * Stand-in for the SMB file server's connection of a client to a shared device.
 */
package com.drabedor.server.filesys;

import com.drabedor.server.core.DeviceContext;

public class TreeConnection
{
	private DeviceContext context;

	public TreeConnection(DeviceContext context)
	{
		this.context = context;
	}

	public DeviceContext getContext()
	{
		return context;
	}
}
