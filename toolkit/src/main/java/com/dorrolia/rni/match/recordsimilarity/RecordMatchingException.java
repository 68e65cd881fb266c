/*
 * Unchecked exception for record matching failures; its constructors are package-private, so only
 * code in this package can create it.
 */
package com.dorrolia.rni.match.recordsimilarity;

public class RecordMatchingException extends RuntimeException {
  RecordMatchingException() {
    // nothing to do
  }

  RecordMatchingException(String message) {
    super(message);
  }

  RecordMatchingException(String message, Throwable cause) {
    super(message, cause);
  }

  RecordMatchingException(Throwable cause) {
    super(cause);
  }
}
