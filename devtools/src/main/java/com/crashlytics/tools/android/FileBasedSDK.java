/*
 * Represents an SDK jar kept at one file path. It reports whether that file exists, reads the SDK
 * version from the jar manifest, opens the file as a stream, and overwrites it by copying another
 * SDK's stream into it. A null location makes exists report false, toString print "empty" and
 * getVersion return null.
 */
package com.crashlytics.tools.android;

import com.crashlytics.tools.utils.FileUtils;
import com.crashlytics.tools.utils.JarUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Manifest;

/**
 * SDK whose home is a File on the local filesystem. 
 * 
 *
 */
public class FileBasedSDK implements PersistedSDK {

  private File _location;

  public FileBasedSDK(File location) {
    _location = location;
  }
  
  @Override
  public boolean exists() {
    if(_location != null && _location.exists()) {
      return true;
    }
    
    return false;
  }

  @Override
  public String toString() {
    if(_location != null) {
     return String.format("SDK File:( %s )", _location.getAbsolutePath());
    }
    return String.format("SDK File:( empty )");
  }

  @Override
  public File getLocation() {
    return _location;
  }
  
  @Override
  public String getVersion() {
    if(_location == null) {
      return null;
    }
    
    // Either a missing manifest or a missing version entry under the given package path yields
    // null, which DefaultSDKManager treats as an unknown or absent SDK.
    Manifest manifest = JarUtils.getMaybeManifest(_location);
    
    if(manifest == null) {
      return null;
    }
    
    return JarUtils.getVersion(manifest, "com/crashlytics/android/");
  }

  @Override
  public void replaceWith(SDK defaultSDK) throws IOException {
    // When the source SDK does not exist, the target file is left untouched and only an info line
    // is logged; no exception reaches the caller.
    if(defaultSDK.exists()) {
      FileOutputStream fos = null;
      try {
        // append=false truncates the target before copying, so a failed copy is thrown to the
        // caller.
        fos = new FileOutputStream(_location, false);
        FileUtils.redirect(defaultSDK.getStream(), fos);
        fos.flush();
      } catch (Exception e) {
        // Any exception, runtime ones included, is wrapped as an IOException that names the target
        // path.
        throw new IOException("An error occurred creating the default SDK at " + _location, e);
      } finally {
        // Runs even when the copy fails; a failure to close is only logged, so it never replaces
        // the exception already being thrown.
        closeIfNonNull(fos, "SDK Stream");
      }
    } else {
      DeveloperTools.logI("Crashlytics could not replace an SDK with an empty one.");
    }
  }

  private void closeIfNonNull(Closeable closable, String name) {
    if(closable != null) {
      try {
        closable.close();
      } catch (IOException e) {
        DeveloperTools.logE("Could not close " + name, e);
      }
    }
  }

  @Override
  public InputStream getStream() {
    try {
      // On a missing file this logs and returns null, so callers get null rather than an
      // exception.
      return new FileInputStream(_location);
    } catch (FileNotFoundException e) {
      DeveloperTools.logE("Crashlytics could not create a file stream for an sdk.", e);
    }
    
    return null;
  }

}
