package com.crashlytics.tools.android;

import java.io.File;
import java.io.IOException;

/**
 * An SDK stored at a location that another SDK's contents can replace.
 */
public interface PersistedSDK extends SDK {
  File getLocation();

  void replaceWith(SDK sdk) throws IOException;
}
