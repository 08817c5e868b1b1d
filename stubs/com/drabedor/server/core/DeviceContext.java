/*
 * Stand-in for the SMB file server's device context: the shared device and its name.
 */
package com.drabedor.server.core;

public class DeviceContext
{
	private String deviceName;

	public DeviceContext(String deviceName)
	{
		this.deviceName = deviceName;
	}

	public String getDeviceName()
	{
		return deviceName;
	}
}
