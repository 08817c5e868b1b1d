package com.brimevan.p1.transfer;

import java.net.URISyntaxException;

/**
 * The FTP queue over FTPS: the same layout, its handler runs curl with TLS.
 */
public class FtpsMessageQueue extends FTPMessageQueue {

  public Handler getHandler(String aURL, String aFileServerCache) throws URISyntaxException {
    Handler aHandler=(Handler)new FTPS();
    aHandler.setURL(aURL);
    aHandler.setFileServerCache(aFileServerCache);
    return aHandler;
  }
}
