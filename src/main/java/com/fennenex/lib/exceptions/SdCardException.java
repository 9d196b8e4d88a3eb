/*
 * Checked exception carrying only a message; the entry loader raises it when the SD card cannot be
 * used.
 */
package com.fennenex.lib.exceptions;

public class SdCardException extends Exception {
  
  public SdCardException(String message) {
    
    super(message);
  }
}
