/*
 * Checked exception that either wraps another exception as its cause or carries a message.
 */
package com.fennenex.lib.exceptions;

public class WrappedException extends Exception {
  
  public WrappedException(Exception e) {
    
    super(e);
  }
  
  public WrappedException(String message) {
    
    super(message);
  }
}
