/*
 * Stand-in for the patched WebDAV library's MOVE method: slide-webdavlib 2.1's MoveMethod,
 * never overwriting (Overwrite: F), plus the status of one resource of a 207 multi-status reply.
 */
package com.brimevan.webdav;

import java.util.Enumeration;

import org.apache.webdav.lib.ResponseEntity;

public class MoveMethod extends org.apache.webdav.lib.methods.MoveMethod
{
	public MoveMethod(String source, String destination)
	{
		super(source, destination, false);
	}

	/**
	 * @return the status of the reply entry whose href ends with href, else the reply's status
	 */
	public int getResponseStatus(String href)
	{
		for (Enumeration responses = getResponses(); responses.hasMoreElements();)
		{
			ResponseEntity response = (ResponseEntity) responses.nextElement();
			if (response.getHref() != null && response.getHref().endsWith(href))
				return response.getStatusCode();
		}
		return getStatusCode();
	}
}
