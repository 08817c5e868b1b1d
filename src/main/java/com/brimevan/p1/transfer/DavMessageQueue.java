package com.brimevan.p1.transfer;

import java.net.URISyntaxException;

/**
 * This simple MessageQueue uses the same optimization as the FTP one.
 */
public class DavMessageQueue extends FTPMessageQueue {

  public Handler getHandler(String aURL, String aFileServerCache) throws URISyntaxException {
    Handler aHandler=new DAV(this);
    aHandler.setURL(aURL);
    aHandler.setFileServerCache(aFileServerCache);
    return aHandler;
  }

 public boolean isUnixServer(Handler aHandler) {
  return false;
 }
}
