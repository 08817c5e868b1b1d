/*
 * Stand-in for the SMB file server's context of a disk device; its device name is the driver's
 * LocalPath.
 */
package com.drabedor.server.filesys;

import com.drabedor.server.core.DeviceContext;

public class DiskDeviceContext extends DeviceContext
{
	public DiskDeviceContext(String deviceName)
	{
		super(deviceName);
	}
}
