/*
 * The name/value pairs a jDALSession sends with one command. System values are the jdal_* items
 * jDALCmd adds for the command itself; user values are the parameters of a jDALPreparedStatement.
 * The index functions count the user values first, so parameters go out ahead of the command's
 * items. Freed values go back to the jDALFieldItem free list, and the object stays usable.
 */
package com.brimevan.jdbc;

import java.util.Vector;

public class jDALNamedValues
{
	private Vector userNames = new Vector();
	private Vector userValues = new Vector();
	private Vector systemNames = new Vector();
	private Vector systemValues = new Vector();

	public void addSystemValue(String name, jDALFieldItem value)
	{
		systemNames.addElement(new jDALFieldName(jDALSession.A_NONE, name));
		systemValues.addElement(value);
	}

	// Sets the user value of the given name, replacing (and freeing) an earlier value of that name.
	// The scale travels with the name; jDALSession reads it as the length of a stream value.
	public void setUserValue(String name, int scale, jDALFieldItem value)
	{
		for (int i = 0; i < userNames.size(); i++)
		{
			if (((jDALFieldName)userNames.elementAt(i)).name.equals(name))
			{
				((jDALFieldItem)userValues.elementAt(i)).free();
				userNames.setElementAt(new jDALFieldName(jDALSession.A_NONE, scale, name), i);
				userValues.setElementAt(value, i);
				return;
			}
		}
		userNames.addElement(new jDALFieldName(jDALSession.A_NONE, scale, name));
		userValues.addElement(value);
	}

	public int valueCount()
	{
		return userValues.size() + systemValues.size();
	}

	public jDALFieldName nameAt(int i)
	{
		int n = userNames.size();
		return (jDALFieldName)(i < n ? userNames.elementAt(i) : systemNames.elementAt(i - n));
	}

	public jDALFieldItem dataAt(int i)
	{
		int n = userValues.size();
		return (jDALFieldItem)(i < n ? userValues.elementAt(i) : systemValues.elementAt(i - n));
	}

	public void resetUserValues()
	{
		freeAll(userValues);
		userNames.removeAllElements();
	}

	public void resetSystemValues()
	{
		freeAll(systemValues);
		systemNames.removeAllElements();
	}

	public void free()
	{
		resetUserValues();
		resetSystemValues();
	}

	private static void freeAll(Vector values)
	{
		for (int i = 0; i < values.size(); i++)
			((jDALFieldItem)values.elementAt(i)).free();
		values.removeAllElements();
	}
}
