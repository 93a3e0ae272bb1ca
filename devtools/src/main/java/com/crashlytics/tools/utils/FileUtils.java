package com.crashlytics.tools.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.xml.sax.Locator;

/**
 * File and stream helpers. Text is read as UTF-8.
 */
public class FileUtils {
  private static final Charset UTF_8 = Charset.forName("UTF-8");

  /**
   * The first line break in the text decides: "\r\n", "\r" or "\n". Text without one gives the
   * platform separator.
   */
  public static String getLineSeparator(String contents) {
    for (int i = 0; i < contents.length(); i++) {
      char c = contents.charAt(i);
      if (c == '\n') {
        return "\n";
      } else if (c == '\r') {
        return (i + 1 < contents.length() && contents.charAt(i + 1) == '\n') ? "\r\n" : "\r";
      }
    }
    return System.getProperty("line.separator");
  }

  /**
   * Reads the whole stream and closes it.
   */
  public static String getLineSeparator(InputStream contents) {
    return getLineSeparator(streamToString(contents));
  }

  /**
   * Reads the whole stream and closes it. A null stream, as getResourceAsStream gives for a
   * missing resource, gives null.
   */
  public static String streamToString(InputStream stream) {
    if (stream == null) return null;
    try {
      return IOUtils.toString(stream, UTF_8);
    } catch (IOException e) {
      throw new RuntimeException("Could not read stream", e);
    } finally {
      IOUtils.closeQuietly(stream);
    }
  }

  public static String fileToString(File file) throws IOException {
    return org.apache.commons.io.FileUtils.readFileToString(file, UTF_8);
  }

  /**
   * Turns a SAX locator (1-based line and column) into a 0-based character offset in the text of
   * the stream. "\r\n", "\r" and "\n" each end one line, as the XML parser counts them. Returns
   * -1 when the text has no such position. The stream is read but not closed.
   */
  public static int locatorCharacterOffset(InputStream stream, Locator locator) throws IOException {
    int targetLine = locator.getLineNumber();
    int targetColumn = locator.getColumnNumber();
    Reader reader = new InputStreamReader(stream, UTF_8);
    int line = 1;
    int column = 1;
    int offset = 0;
    int c = reader.read();
    while (true) {
      if (line == targetLine && column == targetColumn) {
        return offset;
      }
      if (c == -1) {
        return -1;
      }
      int next = reader.read();
      offset++;
      if (c == '\r' && next == '\n') {
        next = reader.read();
        offset++;
        line++;
        column = 1;
      } else if (c == '\r' || c == '\n') {
        line++;
        column = 1;
      } else {
        column++;
      }
      c = next;
    }
  }

  /**
   * A name for a project folder that stays the same across runs and differs between folders:
   * the folder's name and a hash of its canonical path.
   */
  public static String getIdentifier(File projectRoot) {
    File canonical;
    try {
      canonical = projectRoot.getCanonicalFile();
    } catch (IOException e) {
      canonical = projectRoot.getAbsoluteFile();
    }
    return canonical.getName() + "-" + DigestUtils.sha1Hex(canonical.getPath());
  }

  /**
   * Makes sure the directory exists, creating it and its parents when missing.
   *
   * @throws IOException if the path is a file or the directory could not be created
   */
  public static void verifyDirectory(File dir) throws IOException {
    if (dir.exists() && !dir.isDirectory()) {
      throw new IOException("Not a directory: " + dir.getAbsolutePath());
    } else if (!dir.exists() && !dir.mkdirs()) {
      throw new IOException("Could not create directory: " + dir.getAbsolutePath());
    }
  }

  /**
   * Copies the stream into the output and closes the input; the output stays open.
   */
  public static void redirect(InputStream in, OutputStream out) throws IOException {
    try {
      IOUtils.copy(in, out);
    } finally {
      IOUtils.closeQuietly(in);
    }
  }
}
