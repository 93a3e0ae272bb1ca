package com.crashlytics.tools.utils.xml;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class XmlUtils {

  /**
   * Leaves the reader on the xmlNode start element, or exhausted if that element never appears.
   */
  public static String getIndent(XMLStreamReader xmlReader, String lineSep, String xmlNode)
      throws XMLStreamException {
    String applicationIndent = null;

    while (xmlReader.hasNext()) {
      xmlReader.next();

      if (xmlReader.isStartElement() && xmlReader.getLocalName().equals(xmlNode)) {
        break;
      }

      // Other events reset this, so only whitespace directly before the node counts.
      applicationIndent = (xmlReader.isWhiteSpace()) ? xmlReader.getText() : null;
    }

    if (applicationIndent == null) {
      applicationIndent = " ";
    } else {
      // Keeps the text after the last separator, so "\n    " yields four spaces.
      int lastLineBreak = applicationIndent.lastIndexOf(lineSep);
      if (lastLineBreak >= 0) {
        applicationIndent = applicationIndent.substring(lastLineBreak + lineSep.length());
      }
    }

    return applicationIndent;
  }
}
