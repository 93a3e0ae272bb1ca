package com.crashlytics.tools.android.project;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The build-id resource file's format.
 */
public class ResourceHelper {
  public static final String BUILD_ID_NAME = "com.crashlytics.android.build_id";

  /**
   * The root resources element comes first in the file, as XmlBuildIdManager.updateBuildId
   * expects.
   */
  private static final String EMPTY_RESOURCE_FILE =
      "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n</resources>\n";

  public static InputStream createEmptyResourceFileStream() {
    return new ByteArrayInputStream(EMPTY_RESOURCE_FILE.getBytes(Charset.forName("UTF-8")));
  }

  /**
   * Replaces the file's contents with the stream's and closes the stream.
   */
  public static void writeInputStreamToFile(InputStream in, File file) throws IOException {
    OutputStream out = new FileOutputStream(file);
    try {
      IOUtils.copy(in, out);
    } finally {
      IOUtils.closeQuietly(in);
      out.close();
    }
  }

  /**
   * @return the string element named BUILD_ID_NAME, or null when the document has none
   */
  public static Element getBuildIdElement(Document doc) {
    NodeList strings = doc.getElementsByTagName("string");
    for (int i = 0; i < strings.getLength(); i++) {
      Element string = (Element) strings.item(i);
      if (BUILD_ID_NAME.equals(string.getAttribute("name"))) {
        return string;
      }
    }
    return null;
  }
}
