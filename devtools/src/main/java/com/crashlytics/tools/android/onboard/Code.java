package com.crashlytics.tools.android.onboard;

import java.io.IOException;

/**
 * Text that a CodeChange edits. Edits come between start() and complete(), at offsets of the text
 * as it was at start(), in increasing order.
 */
public interface Code {

  class CodeModificationException extends Exception {
    public CodeModificationException(String message) {
      super(message);
    }

    public CodeModificationException(String message, Throwable cause) {
      super(message, cause);
    }
  }

  String getCode() throws IOException;

  void start() throws CodeModificationException;

  void delete(int start, int numCharsDeleting) throws CodeModificationException;

  void insert(int start, String text) throws CodeModificationException;

  void complete() throws CodeModificationException;
}
