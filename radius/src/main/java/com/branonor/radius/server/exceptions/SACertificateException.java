/*
 * Checked exception with three constructors: one copies another exception's message and that
 * exception's cause, one takes a plain message, and one appends the wrapped message after ".
 * Detail : ".
 */
package com.branonor.radius.server.exceptions;

public class SACertificateException extends Exception {

  public SACertificateException(Exception exc) {
    super(exc.getMessage(), exc.getCause());
  }

  public SACertificateException(String what) {
    super(what);
  }

  public SACertificateException(String what, Exception exc) {
    super(what + ". Detail : " + exc.getMessage(), exc);
  }
}
