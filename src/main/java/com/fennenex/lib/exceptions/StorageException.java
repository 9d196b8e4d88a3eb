/*
 * Checked exception that carries only a message string given by the caller.
 */
package com.fennenex.lib.exceptions;

public class StorageException extends Exception {
  
  public StorageException(String message) {
    
    super(message);
  }
}
