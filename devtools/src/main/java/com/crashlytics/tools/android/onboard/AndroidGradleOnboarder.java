/*
 * Builds one CodeChange for a build.gradle that adds the Crashlytics Gradle plugin plus the
 * configured repositories and module dependencies, as text insertions at offsets found by the
 * GradleParser. If the crashlytics plugin line is already found, it returns a change with no
 * edits. When any module is a Crashlytics module, it fills in or creates the buildscript
 * repositories and classpath dependency and adds the apply plugin line at the android plugin line.
 * The project repositories and dependencies blocks are then filled in or created, and every
 * failure is rethrown as an OnboardException. getCodeChangeDirections runs the same logic on a
 * bundled example file.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.utils.FileUtils;
import com.crashlytics.tools.utils.GradleParser;
import com.crashlytics.tools.utils.GradleTokenizer;
import com.crashlytics.tools.utils.GradleUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AndroidGradleOnboarder extends EmptyOnboarder {
  /**
   * Goes into buildscript repositories; the module repository goes into the project repositories
   * block.
   */
  private final Repository _pluginRepository;
  private final Repository _moduleRepository;
  /**
   * Supplies the dependency lines and decides whether plugin setup is needed at all.
   */
  private final List<Module> _modules;
  
  private final GradleParser _parser;
  private final Code _gradleCode;
  
  /**
   * Uses the Crashlytics repository for both roles and a single Crashlytics module.
   */
  public static AndroidGradleOnboarder createDefaultAndroidGradleOnboarder(GradleParser parser, Code code) {
    return new AndroidGradleOnboarder(OnboardingConstants.CRASHLYTICS_REPOSITORY, 
                                      OnboardingConstants.CRASHLYTICS_REPOSITORY, Collections.singletonList(OnboardingConstants.CRASHLYTICS_MODULE), parser, code);
  }
  
  public AndroidGradleOnboarder(Repository pluginRepository, Repository moduleRepository, List<Module> modules, GradleParser parser, Code gradleCode) {
    _pluginRepository = pluginRepository;
    _moduleRepository = moduleRepository;
    _modules = modules;
    _gradleCode = gradleCode;
    _parser = parser;
  }
  
  @Override
  public List<CodeChange> getCodeChanges() throws OnboardException {
    CodeChange codeChanges = null;
    try {
      // Offsets from the parser are applied to _gradleCode's text, so both must be built from the
      // same contents.
      GradleParser.SearchResult applyCrashlyticsResult = _parser.findTokenSet(GradleParser.CRASHLYTICS_PLUGIN_STRINGS);
      String codeAsString = _gradleCode.getCode();
      // Every inserted line uses the separator taken from the file's own contents.
      String lineSeparator = getLineSeparator(codeAsString);
      // The Crashlytics Plugin is already there, no need to modify anything
      if (applyCrashlyticsResult.wasFound() && codeAsString != null) {
        return Collections.singletonList(new CodeChange("build.gradle", _gradleCode, Collections.<CodeChange.BlockChange>emptyList()));
      }

      // If a Crashlytics module is present, then we need to modify the buildscript block
      boolean crashlyticsEnabled = false;
      for (Module module : _modules) {
        // Null entries are skipped; a single Crashlytics module is enough to enable plugin setup.
        crashlyticsEnabled |= module != null && OnboardingConstants.isCrashlyticsModule(module);
      }

      // Insertions are kept in creation order; several can share an offset, such as
      // buildscriptResult.getPosition() for both a new repositories and a new dependencies block.
      List<CodeChange.BlockChange> changesToCodeBlocks = new LinkedList<CodeChange.BlockChange>();

      if (crashlyticsEnabled) {
        GradleParser.SearchResult buildscriptResult = _parser.findNestedClosures("buildscript");

        if (!buildscriptResult.wasFound()) {
          // No buildscript: a whole block with repositories and the classpath line is inserted at
          // offset 0, the start of the file.
          addInsertion(changesToCodeBlocks, 0,
                       GradleUtils.getTabs(0), "buildscript {", lineSeparator,
                       GradleUtils.getTabs(1), "repositories {", lineSeparator,
                       GradleUtils.indentString(_pluginRepository.getGradleRepositoryString(lineSeparator), 2, lineSeparator), lineSeparator,
                       GradleUtils.getTabs(1), "}", lineSeparator, lineSeparator,
                       GradleUtils.getTabs(1), "dependencies {", lineSeparator,
                       GradleUtils.getTabs(2), "classpath 'com.crashlytics.tools.gradle:crashlytics-gradle:1.+'", lineSeparator,
                       GradleUtils.getTabs(1), "}", lineSeparator,
                       GradleUtils.getTabs(0), "}", lineSeparator);
        } else { // We have a buildscript block, inject this stuff
          // Looks for repositories nested in buildscript; its position is where the repository
          // entries get inserted.
          GradleParser.SearchResult buildscriptRepositorySearchResult =
              _parser.findNestedClosuresEnding("buildscript", "repositories");
          if (!buildscriptRepositorySearchResult.wasFound()) {
            addInsertion(changesToCodeBlocks,
                         buildscriptResult.getPosition(), lineSeparator,
                         GradleUtils.getTabs(1), "repositories {", lineSeparator,
                         GradleUtils.indentString(_pluginRepository.getGradleRepositoryString(lineSeparator), 2, lineSeparator), lineSeparator,
                         GradleUtils.getTabs(1), "}", lineSeparator);

          } else { // We have a repositories block, fill it in
            // Two levels of indent place the entries inside buildscript and repositories.
            addInsertion(changesToCodeBlocks,
                         buildscriptRepositorySearchResult.getPosition(), lineSeparator, 
                         GradleUtils.indentString(_pluginRepository.getGradleRepositoryString(lineSeparator), 2, lineSeparator));
          }

          GradleParser.SearchResult buildscriptDependencyResult =
              _parser.findNestedClosuresEnding("buildscript", "dependencies");

          if (!buildscriptDependencyResult.wasFound()) {
            addInsertion(changesToCodeBlocks,
                         buildscriptResult.getPosition(), lineSeparator,
                         GradleUtils.getTabs(1), "dependencies {", lineSeparator,
                         GradleUtils.getTabs(2), "classpath 'com.crashlytics.tools.gradle:crashlytics-gradle:1.+'", lineSeparator,
                         GradleUtils.getTabs(1), "}", lineSeparator);
          } else {
            addInsertion(changesToCodeBlocks,
                         buildscriptDependencyResult.getPosition(), lineSeparator,
                         GradleUtils.getTabs(2), "classpath 'com.crashlytics.tools.gradle:crashlytics-gradle:1.+'");
          }
        }
      }

      // Add the crashlytics plugin if we're supposed to
      GradleParser.SearchResult applyAndroidResult = _parser.findTokenSet(GradleParser.ANDROID_PLUGIN_STRINGS);
      // The apply plugin line is inserted at the android plugin line's position; without that
      // anchor the method fails with an OnboardException.
      if (crashlyticsEnabled) {
        if (!applyAndroidResult.wasFound()) {
          // Caught below and handed on as an OnboardException.
          throw new LineNotFoundException("Failed to find apply plugin: 'android' line.");
        }

        addInsertion(changesToCodeBlocks,
                     applyAndroidResult.getPosition(), lineSeparator,
                     "apply plugin: 'crashlytics'");
      }


      // Project repositories for the modules, indented one level.
      GradleParser.SearchResult repositoryResult = _parser.findNestedClosuresEnding("repositories");
      if (!repositoryResult.wasFound()) {
        // A new block goes at the android plugin position, the same offset as the apply plugin
        // insertion, and follows it in the list.
        addInsertion(changesToCodeBlocks,
                     applyAndroidResult.getPosition(), lineSeparator, lineSeparator,
                     GradleUtils.getTabs(0), "repositories {", lineSeparator,
                     GradleUtils.indentString(_moduleRepository.getGradleRepositoryString(lineSeparator), 1, lineSeparator), lineSeparator,
                     GradleUtils.getTabs(0), "}", lineSeparator);
      } else { // We have a repositories block, fill it in
        addInsertion(changesToCodeBlocks,
                     repositoryResult.getPosition(), lineSeparator,
                     GradleUtils.indentString(_moduleRepository.getGradleRepositoryString(lineSeparator), 1, lineSeparator));
      }


      // Add module dependencies
      GradleParser.SearchResult dependencyPosition = _parser.findNestedClosuresEnding("dependencies");
      StringBuilder dependencyListBuilder = new StringBuilder();
      // Module strings are joined with the file's separator and none before the first; two modules
      // give "A<sep>B", and no modules give an empty string.
      for (int m = 0; m < _modules.size(); m++) {
        if (m != 0) {
          dependencyListBuilder.append(lineSeparator);
        }
        dependencyListBuilder.append(_modules.get(m).getGradleDependencyString(lineSeparator));
      }

      String moduleDependencies = dependencyListBuilder.toString();
      if (!dependencyPosition.wasFound()) {
        addInsertion(changesToCodeBlocks,
                     applyAndroidResult.getPosition(), lineSeparator,
                     GradleUtils.getTabs(0), "dependencies {", lineSeparator,
                     GradleUtils.indentString(moduleDependencies, 1, lineSeparator), lineSeparator,
                     GradleUtils.getTabs(0), "}", lineSeparator);
      } else {
        addInsertion(changesToCodeBlocks,
                     dependencyPosition.getPosition(), lineSeparator,
                     GradleUtils.indentString(moduleDependencies, 1, lineSeparator));
      }
      // All edits form a single change on the "build.gradle" panel.
      codeChanges = new CodeChange("build.gradle", _gradleCode, changesToCodeBlocks);
    } catch(IOException e) {
      // Catch order matters: IOException, then LineNotFoundException, then any other exception,
      // including runtime errors from the parser, each wrapped with its own message.
      throw new OnboardException("Crashlytics was unable to parse build.gradle", e);
    } catch (LineNotFoundException e) {
      // This can happen if the build.gradle file is mangled.
      throw new OnboardException("Crashlytics was unable to find a necessary line in the file.", e);
    } catch(Exception e) {
      throw new OnboardException("Crashlytics was unable to parse file.", e);
    }
    return Collections.singletonList(codeChanges);
  }

  @Override
  public List<CodeChange> getCodeChangeDirections() throws OnboardException {
    String panelName = "build.gradle";
    try {
      // Get the example code
      InputStream gradleStream = AndroidGradleOnboarder.class.
          getClassLoader().getResourceAsStream("examples/build.gradle.txt");

      String gradleContents = FileUtils.streamToString(gradleStream);
      gradleStream.close();

      // Generate the code changes for the example code
      Code exampleCode = new StubCode(gradleContents);

      // Parser and StubCode are built from the same example text, so the found offsets fit the
      // code being changed.
      AndroidGradleOnboarder onboarder = AndroidGradleOnboarder.createDefaultAndroidGradleOnboarder(new GradleParser(new GradleTokenizer(gradleContents)), exampleCode);
      return onboarder.getCodeChanges();
    } catch (OnboardException e) {
      DeveloperTools.logE("Could not onboard build.gradle example at examples/build.gradle.txt", e);
    } catch (IOException e) {
      DeveloperTools.logE("Could not load example source: examples/build.gradle.txt", e);
    }
    // Any failure yields an empty change for the panel instead of an exception.
    return Collections.singletonList(CodeChange.createEmptyChange(panelName));
  }

  /**
   * Thrown only inside getCodeChanges to signal a missing anchor line, and always wrapped there.
   */
  private class LineNotFoundException extends Exception {
    public LineNotFoundException(String lineDescription) {
      super(lineDescription);
    }
  }

  /**
   * Joins the fragments in order into one Insertion at insertPosition and logs it before adding
   * it.
   */
  private void addInsertion(List<CodeChange.BlockChange> changesToCodeBlocks, int insertPosition, String ... text) {
    StringBuilder sb = new StringBuilder();
    for(String item: text) {
      sb.append(item);
    }

    CodeChange.Insertion insertion = new CodeChange.Insertion(insertPosition, sb.toString());
    DeveloperTools.logD(insertion.toString());
    changesToCodeBlocks.add(insertion);
  }

  /**
   * Overridable hook; the default delegates to FileUtils.
   */
  protected String getLineSeparator(String contents) {
    return FileUtils.getLineSeparator(contents);
  }
}
