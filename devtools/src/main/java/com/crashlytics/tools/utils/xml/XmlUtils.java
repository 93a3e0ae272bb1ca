/*
 * Advances the reader up to the first start tag named xmlNode and returns the whitespace on that
 * tag's line before it, or a single space when no whitespace directly precedes it.
 */
package com.crashlytics.tools.utils.xml;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class XmlUtils {

  public static String getIndent(XMLStreamReader xmlReader, String lineSep, String xmlNode)
      throws XMLStreamException {
    String indent = null;

    while (xmlReader.hasNext()) {
      xmlReader.next();

      if (xmlReader.isStartElement() && xmlReader.getLocalName().equals(xmlNode)) {
        break;
      }

      // Any non-whitespace event clears this, so only whitespace right before the tag counts.
      indent = (xmlReader.isWhiteSpace()) ? xmlReader.getText() : null;
    }

    if (indent == null) {
      indent = " ";
    } else {
      // For example, "\n    " with lineSep "\n" keeps just "    ".
      int lastLineBreak = indent.lastIndexOf(lineSep);
      if (lastLineBreak >= 0) {
        indent = indent.substring(lastLineBreak + lineSep.length());
      }
    }

    return indent;
  }
}
