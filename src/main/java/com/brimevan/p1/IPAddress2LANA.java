/*
 * Command-line helper that prints the value Win32NetBIOS.getLANAForIPAddress returns for its
 * single IP address argument, and does nothing for any other number of arguments.
 */
package com.brimevan.p1;

import com.drabedor.netbios.win32.Win32NetBIOS;

class IPAddress2LANA
{
	public static void main(String args[])
	{
		if (args.length != 1)
			return;
		
		System.out.println(Win32NetBIOS.getLANAForIPAddress(args[0]));
	}
}
