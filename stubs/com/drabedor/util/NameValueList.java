/*
 * Stand-in for the SMB file server's list of configuration items handed to a driver's
 * createContext.
 */
package com.drabedor.util;

import java.util.ArrayList;

public class NameValueList
{
	private ArrayList items = new ArrayList();

	public void addItem(NameValue item)
	{
		items.add(item);
	}

	/**
	 * @return the first item of the name, or null
	 */
	public NameValue findItem(String name)
	{
		for (int i = 0; i < items.size(); i++)
		{
			NameValue item = (NameValue) items.get(i);
			if (item.getName().equals(name))
				return item;
		}
		return null;
	}
}
