/*
 * Produces one gradle.properties CodeChange that sets the repository user, password and URL
 * properties from the Repository. Each name is found by plain text search in contents read once at
 * construction; a differing value is replaced by a deletion plus an insertion, a matching value is
 * left alone, and an absent property is appended at the end. All offsets refer to those original
 * contents.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.utils.FileUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AndroidGradlePropertiesOnboarder extends EmptyOnboarder {
  private final Code _propertiesFile;
  private final Repository _repository;

  private final String _lineSeparator;
  private final String _currentContents;

  public AndroidGradlePropertiesOnboarder(Repository repository, Code propertiesFile) throws IOException {
      _repository = repository;
      _propertiesFile = propertiesFile;
      // Read once; later edits to the file are not seen by this instance.
      _currentContents = _propertiesFile.getCode();
      _lineSeparator = FileUtils.getLineSeparator(_currentContents);
  }

  @Override
  public List<CodeChange> getCodeChanges() throws OnboardException {
    List<CodeChange.BlockChange> changes = new LinkedList<CodeChange.BlockChange>();
    changes.addAll(setProperty("TWITTERSDK_REPOSITORY_USER", _repository.getUsername()));
    changes.addAll(setProperty("TWITTERSDK_REPOSITORY_PASSWORD", _repository.getPassword()));
    changes.addAll(setProperty("TWITTERSDK_REPOSITORY_URL", _repository.getUrl()));

    return Collections.singletonList(new CodeChange("gradle.properties", _propertiesFile, changes));
  }

  /**
   * Returns the changes that set the property to the given value, replacing an existing value
   * or appending a new line at the end of the file.
   */
  private List<CodeChange.BlockChange> setProperty(String property, String value) {
    // If the property exists, swap for the correct value
    int propertyPos = _currentContents.indexOf(property);
    // The first occurrence anywhere in the text is used, whether or not it starts a line.
    if (propertyPos != -1) {
      // The range starts right after the name and runs to the next separator or end of file.
      // Example: "KEY=old\n" with KEY at 0 gives replaceStart 3 and replaceEnd 7, covering "=old".
      int replaceStart = property.length() + propertyPos;
      int replaceEnd = _currentContents.indexOf(_lineSeparator, replaceStart);
      replaceEnd = (replaceEnd == -1) ? _currentContents.length() : replaceEnd;

      // Compared exactly, so spaces around "=" count as different and the value is rewritten.
      if (!_currentContents.substring(replaceStart, replaceEnd).equals("="+value)) {
        return replace(value, replaceStart, replaceEnd);
      } else {
        return Collections.emptyList();
      }
    } else { // Regular insert
      return insert(property, value, _currentContents.length());
    }
  }

  private List<CodeChange.BlockChange> replace(String value, int propertyStart, int propertyEnd) {
    // Both edits start at propertyStart, so "=value" takes the place of the deleted text.
    CodeChange.BlockChange codeDeletion = new CodeChange.Deletion(propertyStart, propertyEnd);
    CodeChange.BlockChange codeInsertion = new CodeChange.Insertion(propertyStart, "=" + value);

    return Arrays.asList(codeDeletion, codeInsertion);
  }

  private List<CodeChange.BlockChange> insert(String property, String value, int position) {
    // The separator comes first, so the new line starts after the last line even when the file has
    // no trailing newline.
    String insertString = _lineSeparator + property + "=" + value;
    CodeChange.BlockChange codeInsertion = new CodeChange.Insertion(position, insertString);

    return Collections.singletonList(codeInsertion);
  }

}
