/*
 * Holds proxy, transfer-limit, online and WinHttp settings as public fields of one shared
 * instance, which getInstance creates on first use. refreshSettings reads each value by name
 * through this instance's P1API object, puts a default in place of a missing value, and notifies
 * observers once if any proxy, limit or communication value changed. A change of the tray online
 * flag calls Main.wakeUpAll instead of notifying observers. setSetting writes a value back through
 * the same P1API object.
 */
package com.brimevan.p1.transfer;

import java.util.Observable;

public class Settings extends Observable
{

	public static int NO_PROXY = 0;
	
	public static int BASIC_AUTHENTICATION = 1;

	public static int NTLM_AUTHENTICATION = 2;
	
	public boolean proxyEnabled = false;
	
	public int proxyAuthType = NO_PROXY;

	public String proxyAddress = "";
	
	public int proxyPort = 3128;
	
	public String proxyDomain = "";
	
	public String proxyUsername = "";
	
	public String proxyPassword = "";

	public boolean commEnabled = true;

	public boolean trayOnline = true;
	
	public boolean useWinInet = true;
	
	/**
	 * Limits are in bytes: 24*1024 is 24576.
	 */
	public static int DEFAULT_READ_LIMIT = 24*1024;

	public static int DEFAULT_WRITE_LIMIT = 24*1024;
	
	public static int MINIMUM_WRITE_LIMIT = 24*1024;

	/** 2 minutes. */
	public static int INC_WAIT_TIME = 120000;
	
	static {
		/* Use a higher read limit in debug mode */
		if (Main.debugOn) DEFAULT_READ_LIMIT = 100000;
	}

	
	/**
	 * Instance fields are set after the static block has run, so in debug mode readLimit starts at
	 * 100000.
	 */
	public int readLimit = DEFAULT_READ_LIMIT;
	
	public int writeLimit = DEFAULT_WRITE_LIMIT;

	public String winHttpUsername = "";
	
	public String winHttpPassword = "";

	private static Settings settings = null;
	
	private P1API p1API = new P1API("Java_Settings","Java_Settingspbt.log");
	
	protected Settings()
	{
		super();
	}
	
	/**
	 * Create an instance if necessary & return it.
	 * @return the instance
	 */
	public static Settings getInstance()
	{
		// The first call creates the instance; every later call returns that same object.
		if (settings == null)
			settings = new Settings();
		
		return settings;
	}
	
	/**
	 * Set value of a setting.
	 * @param name	name of setting
	 * @param value	value of setting
	 */
	public void setSetting(String name, String value)
		throws P1APIException
	{
		p1API.setSetting(name, value);
	}

	/**
	 * Refresh settings with current values.
	 */
	public void refreshSettings()
		throws P1APIException
	{
		String value = "";
		// Records whether any observed value differs from its old one; once true, the later
		// comparisons are skipped.
		boolean changed = false;
		
		value = p1API.getSetting("sz_ProxyEnabled");
		boolean oldProxyEnabled = proxyEnabled;
		// Only the value "1" enables the proxy; a value that is not a number makes parseInt throw
		// NumberFormatException out of this method.
		if (value != null)
			proxyEnabled = (Integer.parseInt(value) == 1);
		else
			proxyEnabled = false;
		if(!changed && oldProxyEnabled != proxyEnabled)
			changed = true;
		
		value = p1API.getSetting("sz_ProxyAuthType");
		int oldProxyAuthType = proxyAuthType;
		if (value != null)
			proxyAuthType = Integer.parseInt(value);
		else
			proxyAuthType = NO_PROXY;
		if(!changed && oldProxyAuthType != proxyAuthType)
			changed = true;

		String oldProxyAddress = new String(proxyAddress);
		proxyAddress = p1API.getSetting("sz_ProxyAddress");
		if (proxyAddress == null)
			proxyAddress = "";
		if(!changed && !proxyAddress.equals(oldProxyAddress))
			changed = true;
		
		value = p1API.getSetting("sz_ProxyPort");
		int oldProxyPort = proxyPort;
		if (value != null)
			proxyPort = Integer.parseInt(value);
		else
			proxyPort = 3128;
		if(!changed && oldProxyPort != proxyPort)
			changed = true;
		
		String oldProxyDomain = new String(proxyDomain);
		proxyDomain = p1API.getSetting("sz_ProxyDomain");
		if (proxyDomain == null)
			proxyDomain = "";
		if(!changed && !proxyDomain.equals(oldProxyDomain))
			changed = true;
		
		String oldProxyUser = new String(proxyUsername);
		proxyUsername = p1API.getSetting("sz_ProxyUser");
		if (proxyUsername == null)
			proxyUsername = "";
		if(!changed && !proxyUsername.equals(oldProxyUser))
			changed = true;
		
		String oldProxyPassword = new String(proxyPassword);
		proxyPassword = p1API.getSetting("sz_ProxyPasswd");
		if (proxyPassword == null)
			proxyPassword = "";
		if(!changed && !proxyPassword.equals(oldProxyPassword))
			changed = true;
		
		int oldReadLimit = readLimit;
		value = p1API.getSetting("sz_ReadLimit");
		// The stored limit is in kilobytes: a value of "24" gives 24*1024 = 24576 bytes, equal to
		// the default.
		if (value != null)
			readLimit = Integer.parseInt(value) * 1024;
		else
			readLimit = DEFAULT_READ_LIMIT;
		if(!changed && oldReadLimit != readLimit)
			changed = true;

		int oldWriteLimit = writeLimit;
		value = p1API.getSetting("sz_WriteLimit");
		if (value != null)
			writeLimit = Integer.parseInt(value) * 1024;
		else
			writeLimit = DEFAULT_WRITE_LIMIT;
		if(!changed && oldWriteLimit != writeLimit)
			changed = true;
		
		/** Online / Offline Status */
		boolean oldCommEnabled = commEnabled;
		value = p1API.getSetting("sz_ComStatus");
		// Only the exact text "offline" turns communication off; a missing value or any other text
		// turns it on.
		if (value == null) {
			commEnabled = true; /* Default if value is not set */
		} else if (value.equals("offline")) {
			commEnabled = false;
		} else {
			commEnabled = true;
		}
		if(!changed && oldCommEnabled != commEnabled)
			changed = true;
		
		/* Tray Online / Offline Status */
		value = p1API.getSetting("OnlineStatus");
		boolean nowOnline = true;
		if(value != null && value.equals("FALSE"))
			nowOnline = false;
		// The tray flag is kept out of the changed flag, so observers are not told of it.
		if(nowOnline != trayOnline) {
			trayOnline = nowOnline;
			Main.wakeUpAll(null);
		}

		/* Use WinInet */
		value = p1API.getSetting("UseWinInet");
		// Only the exact text "FALSE" turns this off; like the WinHttp fields below, it is not
		// part of the changed check.
		if(value != null && value.equals("FALSE"))
			useWinInet = false;
		else
			useWinInet = true;

		// No default is applied, so these fields hold null when the setting is missing.
		winHttpUsername = p1API.getSetting("sz_WinHttpUser");
		winHttpPassword = p1API.getSetting("sz_WinHttpPassword");
		
		if(changed)
		{
			// Observable.notifyObservers does nothing unless setChanged was called first.
			setChanged();
			notifyObservers();
		}
	}
}
