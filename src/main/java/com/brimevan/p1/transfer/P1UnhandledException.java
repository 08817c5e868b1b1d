/*
 * Wraps another exception as a P1Exception and keeps it for getUnhandledException. The message is
 * taken from the wrapped exception or from the given reason.
 */
package com.brimevan.p1.transfer;

public class P1UnhandledException extends P1Exception {

  private Exception unhandledException = null;

  public P1UnhandledException(Exception exception) {
    super(exception.getMessage());
    unhandledException = exception;
  }

  public P1UnhandledException(Exception exception, String reason) {
    super(reason);
    unhandledException = exception;
  }

  public Exception getUnhandledException() {
    return unhandledException;
  }

}
