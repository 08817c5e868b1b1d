/*
 * IPAddress2LANA prints the LANA number of the adapter holding its address argument: that of the
 * loopback interface for 127.0.0.1, -1 for an address no adapter of this machine has.
 */
package com.brimevan.p1;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.NetworkInterface;

import org.junit.jupiter.api.Test;

class IPAddress2LANATest
{
	private static String run(String address)
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try
		{
			IPAddress2LANA.main(new String[] { address });
		}
		finally
		{
			System.setOut(out);
		}
		return printed.toString().trim();
	}

	@Test
	void printsTheLanaOfTheAdapterHoldingTheAddress() throws Exception
	{
		int loopback = NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1")).getIndex();
		assertEquals(String.valueOf(loopback), run("127.0.0.1"));
		// An address of the documentation range, held by no adapter here
		assertEquals("-1", run("203.0.113.77"));
	}
}
