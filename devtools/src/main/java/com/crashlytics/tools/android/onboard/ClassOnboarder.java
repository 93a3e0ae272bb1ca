package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.android.project.ManifestData;
import com.crashlytics.tools.utils.FileUtils;

import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public abstract class ClassOnboarder extends EmptyOnboarder {

  @Override
  public abstract List<CodeChange> getCodeChanges() throws OnboardException;

  @Override
  public List<CodeChange> getCodeChangeDirections() {
    String content = getDefaultJavaActivityContents();
    
    // When the example resource cannot be read, the panel gets an empty change.
    if (content == null) {
      return Collections.singletonList(CodeChange.createEmptyChange("Start Activity"));
    }
    
    return Collections.singletonList(createDefaultJavaChanges("Start Activity", content));
  }

  /**
   * Gets the default Java activity content for the example MainActivity.java file
   *
   * @return String containing activity content
   */
  public String getDefaultJavaActivityContents() {
    // Get the example code
    InputStream activityStream = ClassOnboarder.class.
        getClassLoader().getResourceAsStream("examples/MainActivity.java.txt");

    return FileUtils.streamToString(activityStream);
  }

  /**
   * Create a CodeChange that inserts the start() call and imports into the Java class
   *
   * @param panelName The panel name for the CodeChange
   * @param javaContents The java file to modify
   * @return A CodeChange with the appropriate lines inserted
   */
  public static CodeChange createDefaultJavaChanges(String panelName, String javaContents) {
    List<CodeChange.BlockChange> changes = new LinkedList<CodeChange.BlockChange>();

    // Add in some imports to support the start() method call
    String importSearchContent = "import android.app.Activity;";
    // The +1 steps one character past the statement. This puts the import at the start of the next
    // line when lines end with a single newline.
    int importOffset = javaContents.indexOf(importSearchContent) +
        importSearchContent.length() + 1;
    changes.add(new CodeChange.Insertion(importOffset, "import com.crashlytics.android.Crashlytics;\n"));

    // Find the existing onCreate method and insert the start() call
    String startSearchContent = "super.onCreate(savedInstanceState);";
    int startOffset = javaContents.indexOf(startSearchContent) +
        startSearchContent.length() + 1;
    // Same offset rule: the call lands on the line after super.onCreate.
    changes.add(new CodeChange.Insertion(startOffset, "    Crashlytics.start(this);\n\n"));

    // Generate a code change!
    Code exampleCode = new StubCode(javaContents);
    return new CodeChange(panelName, exampleCode, changes);
  }

  /**
   * Get Start Class Name from the given manifest data
   *
   * @param data The manifest data instance to get the main data from
   * @return String containing Start Class Name
   */
  protected static String getStartClassName(ManifestData data) {
    // The main activity takes precedence. Otherwise the application class is used, and the result
    // is null if neither is set.
    String startClass = data.getMainActivity();
    if (startClass == null) {
      startClass = data.getApplicationClass();
    }
    return startClass;
  }
}
