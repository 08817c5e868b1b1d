package com.brimevan.p1.transfer;

import java.net.URISyntaxException;

/**
 * The queue of FTPS spaces: the layout of P1TransactionLog (protolog/, messages/, data/ from the FTP
 * account's root), its handler runs curl with TLS.
 */
public class FtpsMessageQueue extends P1TransactionLog {

  public Handler getHandler(String aURL, String aFileServerCache) throws URISyntaxException {
    Handler aHandler=new FTPS();
    aHandler.setURL(aURL);
    aHandler.setFileServerCache(aFileServerCache);
    return aHandler;
  }
}
