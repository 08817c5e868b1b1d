/*
 * A community thread that opens the P1 API with pbmessagetransferpbt.log. Each execute call runs
 * one PB message transfer and returns THREAD_SLEEP_TIME, which is 25000.
 */
package com.brimevan.p1.transfer;

public class PBMessageTransfer extends CommunityThread {

  private static int THREAD_SLEEP_TIME = 25000;

  public PBMessageTransfer() {
    super(null, "PBMessageTransfer");
    openP1API("pbmessagetransferpbt.log");
  }

  @Override
  public int execute() throws P1APIException {
    p1API.performPBMessageTransfer();
    return THREAD_SLEEP_TIME;
  }

  @Override
  public void cleanUp() {
  }

}
