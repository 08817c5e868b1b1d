/*
 * Runs a session over Commons HttpClient: open builds the client, host and optional proxy, and
 * derives spaceKey and spacePath from the URL. get and upload each build a custom method that adds
 * seek, length, session and key-code headers, execute it, then read P1Session and P1NextCode from
 * the response to update the inherited sessionID and nextCode, calling setInvalid when no next
 * code arrives. Non-2xx statuses become a P1HttpException through throwHTTPStatus. open must run
 * before get or upload, and close(false) drops the client again.
 */
package com.brimevan.p1.transfer;

import com.brimevan.p1.RewindableInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.util.URIUtil;

public class ApacheHttpSession extends HttpSession {
	/**
	 * Null before open and after a close that drops the session; get and upload then throw
	 * "Session not open".
	 */
	protected HttpClient client;
	protected int authorizationType;

	{
		authorizationType = Settings.NO_PROXY;
	}

	public void open(HttpURL url, int authorizationType, String proxyHost, int proxyPort, Credentials proxyCredentials)
			throws IOException {
		client = new HttpClient();
		// 600000 ms, ten minutes.
		client.setTimeout(600000);
		client.setState(new HttpState());
		HostConfiguration hostConfig = client.getHostConfiguration();
		hostConfig.setHost(url);
		this.authorizationType = authorizationType;
		// The proxy is used only when the type is not NO_PROXY, a host is given and the port is
		// positive; a port of 0 means a direct connection.
		if ((this.authorizationType != Settings.NO_PROXY) && (proxyHost != null) && (proxyPort > 0)) {
			hostConfig.setProxy(proxyHost, proxyPort);
		}
		// The URL's user part names the space's folder and its password part supplies the space
		// key in hex.
		String userName = url.getUser();
		String spaceKeyHex = url.getPassword();
		// If credentials are registered, set them up
		if (proxyCredentials != null) {
			HttpState state = client.getState();
			// A null realm matches any realm
			state.setProxyCredentials(null, proxyHost, proxyCredentials);
			// Preemptive mode sends the basic credentials with the first request instead of
			// waiting for a proxy challenge.
			if (authorizationType == Settings.BASIC_AUTHENTICATION) {
				state.setAuthenticationPreemptive(true);
			}
		}
		// Without a password part the key is set to a fixed ten-byte array instead of being parsed
		// from hex.
		if (spaceKeyHex == null) {
			spaceKey = new byte[] {
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0
			};
		} else {
			spaceKey = hex2Bin(spaceKeyHex);
		}
		// No separator is added between path and user, so a path "/store/" and user "box" give
		// "/store/box/".
		spacePath = new StringBuffer().append(url.getPath()).append(userName).append("/").toString();
		interrupt = false;
	}

	/**
	 * Maps settings to credentials: a non-empty domain gives NTCredentials with the local host
	 * name; otherwise a non-empty username gives basic credentials; otherwise none. A disabled
	 * proxy forces NO_PROXY.
	 */
	public void open(HttpURL url, Settings settings) throws IOException {
		UsernamePasswordCredentials proxyCredentials = null;
		if (!settings.proxyDomain.equals("")) {
			proxyCredentials = new NTCredentials(
				settings.proxyUsername,
				settings.proxyPassword,
				InetAddress.getLocalHost().getHostName(),
				settings.proxyDomain);
		} else if (!settings.proxyUsername.equals("")) {
			proxyCredentials = new UsernamePasswordCredentials(settings.proxyUsername, settings.proxyPassword);
		}
		open(
			url,
			(settings.proxyEnabled ? settings.proxyAuthType : Settings.NO_PROXY),
			settings.proxyAddress,
			settings.proxyPort,
			proxyCredentials);
	}

	public boolean close(boolean keepSession) {
		// When the session is to be kept and one exists, the client is kept and false is
		// returned.
		if (!keepSession || sessionID == null) {
			// Later get or upload calls fail until open runs again.
			client = null;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Seek-Pos and Maximum-Length are sent only for positive values, so 0 and 0 request the whole
	 * resource; session headers appear only once a sessionID has been received.
	 */
	static class GetMethod extends HttpMethodBase {
		private final ApacheHttpSession session;

		public GetMethod(ApacheHttpSession p1Session, String uri, int startPosition, int length) throws P1HttpException {
			super(uri);
			session = p1Session;
			if (startPosition > 0) {
				setRequestHeader("Seek-Pos", new Integer(startPosition).toString());
			}
			if (length > 0) {
				setRequestHeader("Maximum-Length", new Integer(length).toString());
			}
			if (session.sessionID != null) {
				setRequestHeader("P1Session", session.sessionID);
				setRequestHeader("P1KeyCode", session.keyCode());
			}
			setRequestHeader("Pragma", "no-cache");
			setRequestHeader("Content-Type", "application/octet-stream");
		}

		public String getName() {
			return "GET";
		}
	}

	/**
	 * retSize and retLength are out-parameters filled only when their headers are present,
	 * otherwise left unchanged. Headers are read before the status check so session state updates
	 * even on error responses.
	 */
	public InputStream get(String resource, int startPosition, int maxLength, Handler.SizeValue retSize,
			Handler.LengthValue retLength) throws P1HttpException, IOException {
		int statusCode;
		Header header;
		if (client == null) {
			throw new IOException("Session not open");
		}
		HttpMethod method = new GetMethod(this, URIUtil.encodePathQuery(resource), startPosition, maxLength);
		statusCode = client.executeMethod(method);
		header = method.getResponseHeader("P1Session");
		if (header != null) {
			sessionID = header.getValue();
		}
		header = method.getResponseHeader("P1NextCode");
		if (header != null) {
			nextCode = hex2Bin(header.getValue());
		} else {
			// A response without P1NextCode invalidates the session key chain.
			setInvalid();
		}
		if (retSize != null) {
			header = method.getResponseHeader("P1Length");
			if (header != null) {
				retSize.value = Long.parseLong(header.getValue());
			}
		}
		if (retLength != null) {
			header = method.getResponseHeader("Content-Length");
			if (header != null) {
				retLength.value = Long.parseLong(header.getValue());
			}
		}
		// 2xx returns the body stream; anything else is thrown by throwHTTPStatus.
		if ((statusCode < 200) || (statusCode >= 300)) {
			throwHTTPStatus(statusCode, method);
		}
		return method.getResponseBodyAsStream();
	}

	/**
	 * Sends any request method name with a body read from a rewindable stream; the short
	 * constructor passes length -1, so no body is written.
	 */
	static class UploadMethod extends HttpMethodBase {
		String name;
		RewindableInputStream in;
		int length;
		private final ApacheHttpSession session;

		public UploadMethod(ApacheHttpSession p1Session, String method, String uri, RewindableInputStream in,
				int seekPosition, int length, String checksum) throws P1HttpException {
			super(uri);
			session = p1Session;
			this.name = method;
			this.in = in;
			this.length = length;
			// A positive seek sends the number, SEEK_EOF sends "EOF", and any other value sends no
			// Seek-Pos.
			if (seekPosition > 0) {
				setRequestHeader("Seek-Pos", Integer.toString(seekPosition));
			} else if (seekPosition == SEEK_EOF) {
				setRequestHeader("Seek-Pos", "EOF");
			}
			if (session.sessionID != null) {
				setRequestHeader("P1Session", session.sessionID);
				setRequestHeader("P1KeyCode", session.keyCode());
			}
			if (checksum != null) {
				setRequestHeader("P1MD5Check", checksum);
			}
			setRequestHeader("Pragma", "no-cache");
			setRequestHeader("Content-Type", "application/octet-stream");
		}

		public UploadMethod(ApacheHttpSession p1Session, String method, String uri, RewindableInputStream in,
				String checksum) throws P1HttpException {
			this(p1Session, method, uri, in, 0, -1, checksum);
		}

		public String getName() {
			return name;
		}

		protected int getLength() {
			return length;
		}

		/**
		 * The Request-Content length
		 */
		protected int getRequestContentLength() {
			return getLength();
		}

		protected boolean writeRequestBody(HttpState state, HttpConnection connection)
				throws IOException, HttpException {
			int len = getLength();
			if (len > 0) {
				// Rewinding to the stream's start mark before each write lets the body be resent
				// from the same place if the method is executed again.
				in.rewind();
				session.inToOut((InputStream) in, connection.getRequestOutputStream(), len);
			}
			return true;
		}
	}

	/**
	 * The stream is closed in finally when requested, even if executeMethod throws. A 200 with a
	 * next code but the network-error text in its body, or a 200 without a next code, becomes a
	 * 403; other non-2xx codes are thrown as received.
	 */
	public void upload(String method, String resource, RewindableInputStream inByteStream, int seekPosition,
			int length, boolean closeInByteStream, String checkSum) throws P1HttpException, IOException {
		boolean nextCodeReceived = false;
		HttpMethod uploadMethod;
		int statusCode;
		if (client == null) {
			throw new IOException("Session not open");
		}
		try {
			uploadMethod = new UploadMethod(
				this,
				method,
				URIUtil.encodePathQuery(resource),
				inByteStream,
				seekPosition,
				length,
				checkSum);
			statusCode = client.executeMethod(uploadMethod);
			Header header = uploadMethod.getResponseHeader("P1Session");
			if (header != null) {
				sessionID = header.getValue();
			}
			header = uploadMethod.getResponseHeader("P1NextCode");
			if (header != null) {
				nextCodeReceived = true;
				nextCode = hex2Bin(header.getValue());
			} else {
				setInvalid();
			}
		} finally {
			if (closeInByteStream) {
				if (inByteStream != null) {
					inByteStream.close();
				}
			}
		}
		// The body is checked only for a 200 that carried a next code.
		if ((statusCode == 200) && (nextCodeReceived == true)) {
			String stringdata = uploadMethod.getResponseBodyAsString();
			if (stringdata.indexOf("A temporary network error occurred while trying to retrieve the requested URL") != -1)
				throwHTTPStatus(403, uploadMethod);
		}
		// A 200 response without P1NextCode did not pass authorization: a 403 as well.
		if ((statusCode == 200) && (nextCodeReceived == false))
			throwHTTPStatus(403, uploadMethod);
		if ((statusCode < 200) || (statusCode >= 300)) {
			throwHTTPStatus(statusCode, uploadMethod);
		}
	}

	/**
	 * Throw an exception based on HTTP status code.
	 * 
	 * @throws P1HttpException
	 */
	protected void throwHTTPStatus(int code, HttpMethod method) throws P1HttpException {
		// 200 and 207 are treated as success and throw nothing.
		if ((code == 207) || (code == 200)) {
			return;
		}
		// The P1 status and error codes are parsed from the response body by inherited helpers.
		int p1Status = getStatusCode(method.getResponseBodyAsString());
		int p1Error = getErrorCode(method.getResponseBodyAsString());
		String message = HttpStatus.getStatusText(code);
		// A 403 also invalidates the session, as a missing next code does.
		if (code == 403) {
			setInvalid();
		}
		// Codes the library has no text for, such as 599, give "Unknown status code: 599".
		if (message == null) {
			message = new StringBuffer().append("Unknown status code: ").append(code).toString();
		}
		P1HttpException exception;
		switch (code) {
			// Redirects carry the Location header value, or null when it is absent.
			case HttpStatus.SC_MOVED_PERMANENTLY :
			case HttpStatus.SC_MOVED_TEMPORARILY :
				String location = null;
				Header header = method.getResponseHeader("Location");
				if (header != null) {
					location = header.getValue();
				}
				exception = new P1HttpException(code, message, p1Status, p1Error, location);
				break;
			default :
				exception = new P1HttpException(code, message, p1Status, p1Error);
		}
		throw exception;
	}
}
