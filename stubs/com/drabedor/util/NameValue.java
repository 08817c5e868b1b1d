/*
 * Stand-in for the SMB file server's configuration item: a name and its value.
 */
package com.drabedor.util;

public class NameValue
{
	private String name;
	private String value;

	public NameValue(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}
}
