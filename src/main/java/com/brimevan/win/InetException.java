/*
 * A failed HTTP request of Http: the connection could not be made, or the request or its reply
 * could not be sent or read.
 */
package com.brimevan.win;

public class InetException extends Exception
{
	public InetException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
