/*
 * Stand-in for the SMB file server's Windows NetBIOS access (a native Windows library): the LANA
 * number of an address is here the index of the local network interface that holds it.
 */
package com.drabedor.netbios.win32;

import java.net.InetAddress;
import java.net.NetworkInterface;

public class Win32NetBIOS
{
	/**
	 * @return the interface index, or -1 when no local interface has the address
	 */
	public static int getLANAForIPAddress(String ipAddress)
	{
		// Only address literals: a host name is no address and is not looked up
		if (!ipAddress.matches("[0-9.]+") && ipAddress.indexOf(':') < 0)
			return -1;
		try
		{
			NetworkInterface nif = NetworkInterface.getByInetAddress(InetAddress.getByName(ipAddress));
			return nif == null ? -1 : nif.getIndex();
		}
		catch (Exception e)
		{
			return -1;
		}
	}
}
