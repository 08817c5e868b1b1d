/*
 * Stand-in for the patched WebDAV library DAV was written against: slide-webdavlib 2.1's
 * WebdavResource plus the members DAV calls that no published version has. Request headers set
 * by setRequestHeader go with the next GET or PUT. A GET that fails throws an HttpException
 * carrying the status as its reason code; a MOVE never overwrites (Overwrite: F). GET, PUT and
 * MOVE record their status for getStatusCode/getStatusMessage.
 */
package com.brimevan.webdav;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.util.URIUtil;

public class WebdavResource extends org.apache.webdav.lib.WebdavResource
{
	// Headers for the next GET or PUT
	private Hashtable pendingHeaders = new Hashtable();

	public WebdavResource(HttpURL httpURL) throws HttpException, IOException
	{
		super(httpURL);
	}

	public void setRequestHeader(String name, String value)
	{
		pendingHeaders.put(name, value);
	}

	/**
	 * Runs the method on this resource's client, with the pending headers if asked, and records
	 * its status.
	 */
	private int execute(HttpMethod method, boolean withPendingHeaders) throws IOException
	{
		setClient();
		if (withPendingHeaders)
		{
			for (Enumeration names = pendingHeaders.keys(); names.hasMoreElements();)
			{
				String name = (String) names.nextElement();
				method.setRequestHeader(name, (String) pendingHeaders.get(name));
			}
			pendingHeaders.clear();
		}
		int status = client.executeMethod(method);
		setStatusCode(status, method.getStatusText());
		return status;
	}

	/**
	 * GET of the path.
	 * @return the body of a 2xx reply
	 * @throws HttpException with the status as reason code for any other reply
	 */
	public InputStream getMethodData(String path) throws HttpException, IOException
	{
		GetMethod method = new GetMethod(URIUtil.encodePathQuery(path));
		int status = execute(method, true);
		if (status >= 200 && status < 300)
			return method.getResponseBodyAsStream();

		method.releaseConnection();
		HttpException e = new HttpException(status + " " + method.getStatusText());
		e.setReasonCode(status);
		e.setReason(method.getStatusText());
		throw e;
	}

	/**
	 * PUT of length bytes from in to the path.
	 */
	public PutMethod getPutMethod(String path, InputStream in, int length) throws HttpException, IOException
	{
		PutMethod method = new PutMethod(URIUtil.encodePathQuery(path));
		method.setRequestBody(in);
		method.setRequestContentLength(length);
		execute(method, true);
		method.releaseConnection();
		return method;
	}

	/**
	 * MOVE of source to destination, failing when the destination exists.
	 */
	public MoveMethod getMoveMethod(String source, String destination) throws HttpException, IOException
	{
		MoveMethod method = new MoveMethod(URIUtil.encodePath(source), URIUtil.encodePath(destination));
		execute(method, false);
		method.releaseConnection();
		return method;
	}

	/**
	 * The header of this resource's reply to a HEAD, null when it has none.
	 */
	public String getResponseHeader(String name) throws HttpException, IOException
	{
		HeadMethod method = new HeadMethod(httpURL.getEscapedPath());
		execute(method, false);
		method.releaseConnection();
		Header header = method.getResponseHeader(name);
		return header == null ? null : header.getValue();
	}

	/**
	 * The reply body of the provider's USERINFO request on the URI.
	 */
	public InputStream userinfoMethod(String uri) throws HttpException, IOException
	{
		GetMethod method = new GetMethod(uri)
		{
			public String getName()
			{
				return "USERINFO";
			}
		};
		execute(method, false);
		return method.getResponseBodyAsStream();
	}
}
