/*
 * Checks how GradleParser finds closures and token runs in one build script whose traps are a
 * closure name in a line comment, an open brace in a string, a close brace in a block comment, an
 * empty closure and a repositories closure that is only nested. Each test builds a fresh tokenizer
 * and parser over the same text. Expected positions are computed from indexOf on that text, so
 * editing the script keeps them in step. The position helper turns each SearchResult into an int,
 * so one assertEquals covers both a hit and a miss.
 */
package com.crashlytics.tools.android.onboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.crashlytics.tools.utils.GradleParser;
import com.crashlytics.tools.utils.GradleTokenizer;

import org.junit.Test;

/**
 * The parser's rules: what counts as a closure, where its inside and its end are, and which token
 * runs match.
 */
public class GradleParserTest {
  /**
   * Every line but buildscript's own holds a trap. The comment names repositories at the top
   * level, the string and the block comment each hold an unmatched brace, dependencies is empty,
   * and the top-level repositories only exists inside android.
   */
  private static final String GRADLE =
      "// repositories { in a comment }\n"
      + "buildscript {\n"
      + "    ext.name = 'a { brace in a string'\n"
      + "    repositories {\n"
      + "        jcenter() /* } */\n"
      + "    }\n"
      + "    dependencies {}\n"
      + "}\n"
      + "apply plugin:\"android\"\n"
      + "android { repositories { google() } }\n";

  /**
   * A miss becomes -1, so a lookup that should have found something fails with a readable number.
   */
  private static int position(GradleParser.SearchResult result) {
    return result.wasFound() ? result.getPosition() : -1;
  }

  @Test
  public void closuresAreFoundByTheirPathFromTheTop() {
    GradleParser parser = new GradleParser(new GradleTokenizer(GRADLE));
    // findNestedClosures reports the offset just past the opening brace: indexOf("buildscript {")
    // plus its 13 characters.
    assertEquals(GRADLE.indexOf("buildscript {") + "buildscript {".length(), position(parser.findNestedClosures("buildscript")));
    assertEquals(GRADLE.indexOf("    repositories {") + "    repositories {".length(),
        position(parser.findNestedClosures("buildscript", "repositories")));
    // The ending is right after the last token inside, before the space and the block comment, so
    // the brace in the comment does not close the closure.
    assertEquals(GRADLE.indexOf("jcenter()") + "jcenter()".length(),
        position(parser.findNestedClosuresEnding("buildscript", "repositories")));
    // An empty closure ends just inside its brace.
    assertEquals(GRADLE.indexOf("dependencies {") + "dependencies {".length(),
        position(parser.findNestedClosuresEnding("buildscript", "dependencies")));
    // Closures below the top level, in comments or in strings are not top-level ones.
    assertFalse(parser.findNestedClosures("repositories").wasFound());
    // Both names appear only inside buildscript or android.
    assertFalse(parser.findNestedClosures("dependencies").wasFound());
  }

  @Test
  public void tokenSetsMatchWhateverTheSpacing() {
    GradleParser parser = new GradleParser(new GradleTokenizer(GRADLE));
    // The match ends just past the closing quote, even with no space after the colon and with
    // double quotes.
    assertEquals(GRADLE.indexOf("\"android\"") + "\"android\"".length(),
        position(parser.findTokenSet(GradleParser.ANDROID_PLUGIN_STRINGS)));
    // The script never applies that plugin.
    assertFalse(parser.findTokenSet(GradleParser.CRASHLYTICS_PLUGIN_STRINGS).wasFound());
  }
}
