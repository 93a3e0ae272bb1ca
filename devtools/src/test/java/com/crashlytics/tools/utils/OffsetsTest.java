/*
 * Checks how FileUtils.locatorCharacterOffset turns a SAX locator's one-based line and column into
 * a zero-based character offset, and how ElementOffsetFinder places locators around an element's
 * start tag. The XML sample uses CRLF line breaks throughout, so the offsets the finder reports
 * must count both characters.
 */
package com.crashlytics.tools.utils;

import static org.junit.Assert.assertEquals;

import com.crashlytics.tools.utils.xml.ElementOffsetFinder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;
import org.xml.sax.helpers.LocatorImpl;

/**
 * Element positions in XML text, as the manifest and layout edits use them.
 */
public class OffsetsTest {
  private static InputStream stream(String text) {
    return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * The locator is filled by hand, so line breaks can be tested without a parser.
   */
  private static int offset(String text, int line, int column) throws Exception {
    LocatorImpl locator = new LocatorImpl();
    locator.setLineNumber(line);
    locator.setColumnNumber(column);
    return FileUtils.locatorCharacterOffset(stream(text), locator);
  }

  @Test
  public void locatorsBecomeOffsetsWhateverTheLineBreaks() throws Exception {
    assertEquals(0, offset("ab\ncd", 1, 1));
    assertEquals(4, offset("ab\ncd", 2, 2));
    assertEquals(5, offset("ab\r\ncd", 2, 2));
    assertEquals(4, offset("ab\rcd", 2, 2));
    assertEquals(6, offset("ab\ncd\n", 3, 1));
    assertEquals(-1, offset("ab", 3, 1));
    // Text that mixes CRLF and LF reports CRLF here.
    assertEquals("\r\n", FileUtils.getLineSeparator("a\r\nb\nc"));
    assertEquals("\r", FileUtils.getLineSeparator("a\rb"));
  }

  @Test
  public void elementOffsetsSurroundTheStartTag() throws Exception {
    String xml = "<?xml version=\"1.0\"?>\r\n<root xmlns:android=\"urn:a\">\r\n  <item android:name=\"a\"/>\r\n"
        + "  <!-- note -->\r\n  <item android:name=\"b\">text</item>\r\n</root>\r\n";
    // The attribute map selects the second item.
    ElementOffsetFinder b = ElementOffsetFinder.getElementOffset(stream(xml), "item",
        Collections.singletonMap("android:name", "b"));
    int start = FileUtils.locatorCharacterOffset(stream(xml), b.getStartOffsetLocator());
    int end = FileUtils.locatorCharacterOffset(stream(xml), b.getEndOffsetLocator());
    // The start locator lies just after the preceding comment's "-->", and the end locator just
    // after the start tag's ">", where the content begins.
    assertEquals(xml.indexOf("-->") + 3, start);
    assertEquals(xml.indexOf("text"), end);

    ElementOffsetFinder first = ElementOffsetFinder.getElementOffset(stream(xml), "item");
    // For the self-closing first item, the end locator lies after "/>", so subtracting the tag's
    // length gives where it starts.
    assertEquals(xml.indexOf("<item"), FileUtils.locatorCharacterOffset(stream(xml), first.getEndOffsetLocator())
        - "<item android:name=\"a\"/>".length());
  }
}
