/*
 * Walks an XML stream with a StAX reader until the first start tag whose prefixed name and
 * requested attributes all match. It records two reader positions as SAX locators, which
 * FileUtils.locatorCharacterOffset can turn into character offsets. DTD support is switched off on
 * the factory. When nothing matches, the whole stream is read and a SAXException ends the search.
 */
package com.crashlytics.tools.utils.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.LocatorImpl;

/**
 * Finds where the first element of a name (and, optionally, attribute values) stands in an XML
 * stream. The start locator points just after the markup before the element, so text inserted
 * there comes before the element's leading white space; the end locator points just after the
 * element's start tag.
 */
public class ElementOffsetFinder {
  private final Locator _startOffsetLocator;
  private final Locator _endOffsetLocator;

  private ElementOffsetFinder(Locator startOffsetLocator, Locator endOffsetLocator) {
    _startOffsetLocator = startOffsetLocator;
    _endOffsetLocator = endOffsetLocator;
  }

  public static ElementOffsetFinder getElementOffset(InputStream xml, String elementName)
      throws SAXException, ParserConfigurationException, IOException, XMLStreamException {
    return getElementOffset(xml, elementName, Collections.<String, String>emptyMap());
  }

  /**
   * Attributes are matched by their prefixed name, e.g. "android:name".
   *
   * @throws SAXException if no such element is in the stream
   */
  public static ElementOffsetFinder getElementOffset(InputStream xml, String elementName,
      Map<String, String> attributes)
      throws SAXException, ParserConfigurationException, IOException, XMLStreamException {
    XMLInputFactory factory = XMLInputFactory.newInstance();
    // DTD support is off, so a document type declaration's definitions are not processed.
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    XMLStreamReader reader = factory.createXMLStreamReader(xml);
    try {
      // Before any event this is the reader's initial position, used when the matching element is
      // the first event read.
      Locator afterLastMarkup = locatorOf(reader.getLocation());
      while (reader.hasNext()) {
        int event = reader.next();
        if (event == XMLStreamConstants.START_ELEMENT && elementName.equals(qualifiedName(reader))
            && matches(reader, attributes)) {
          return new ElementOffsetFinder(afterLastMarkup, locatorOf(reader.getLocation()));
        }
        // Text and whitespace events don't move the start locator, so for "<a>\n  <b>" a match on
        // b starts right after "<a>", before the newline and indent.
        if (event != XMLStreamConstants.CHARACTERS && event != XMLStreamConstants.SPACE) {
          afterLastMarkup = locatorOf(reader.getLocation());
        }
      }
    } finally {
      reader.close();
    }
    // Reached only after the stream ends without a match. The map's toString names the attributes
    // that were searched for.
    throw new SAXException("No element <" + elementName + "> with " + attributes);
  }

  private static String qualifiedName(XMLStreamReader reader) {
    String prefix = reader.getPrefix();
    // Builds the name as written in the document, prefix included, because elementName is compared
    // against that text rather than a namespace URI.
    return (prefix == null || prefix.isEmpty()) ? reader.getLocalName() : prefix + ":" + reader.getLocalName();
  }

  /**
   * An empty map matches every element, so the two-argument overload finds the first element with
   * the given name.
   */
  private static boolean matches(XMLStreamReader reader, Map<String, String> attributes) {
    for (Map.Entry<String, String> attribute : attributes.entrySet()) {
      boolean found = false;
      for (int i = 0; i < reader.getAttributeCount(); i++) {
        String prefix = reader.getAttributePrefix(i);
        String name = (prefix == null || prefix.isEmpty()) ? reader.getAttributeLocalName(i)
            : prefix + ":" + reader.getAttributeLocalName(i);
        // The |= keeps scanning after a hit. The entry passes if any attribute has both the key's
        // name and exactly the key's value.
        found |= name.equals(attribute.getKey()) && attribute.getValue().equals(reader.getAttributeValue(i));
      }
      if (!found) return false;
    }
    return true;
  }

  private static Locator locatorOf(Location location) {
    LocatorImpl locator = new LocatorImpl();
    // Only the line and column are copied; the public and system ids stay unset.
    locator.setLineNumber(location.getLineNumber());
    locator.setColumnNumber(location.getColumnNumber());
    return locator;
  }

  public Locator getStartOffsetLocator() {
    return _startOffsetLocator;
  }

  public Locator getEndOffsetLocator() {
    return _endOffsetLocator;
  }
}
