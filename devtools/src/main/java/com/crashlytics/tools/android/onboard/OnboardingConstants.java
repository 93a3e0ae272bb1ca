/*
 * Fixed repository and module values used by onboarding, plus a test of a module's ModuleClass.
 */
package com.crashlytics.tools.android.onboard;

public class OnboardingConstants {
  /**
   * Built without credentials, so getGradleRepositoryString gives the one-line url form for it.
   */
  public static final Repository CRASHLYTICS_REPOSITORY = new Repository("https://maven.crashlytics.com/public");
  /** Where the build plugin named in the buildscript classpath comes from. */
  public static final Repository BUILDSCRIPT_REPOSITORY = CRASHLYTICS_REPOSITORY;
  /**
   * "1.+" is a Gradle dynamic version that resolves to the newest 1.x release.
   */
  public static final Module CRASHLYTICS_MODULE =
      new Module("com.crashlytics.android", "crashlytics", "1.+", ModuleClass.CRASHLYTICS);

  /**
   * Compares only the ModuleClass, by identity, so any Module tagged CRASHLYTICS passes, not just
   * CRASHLYTICS_MODULE.
   */
  public static boolean isCrashlyticsModule(Module module) {
    return module.getModuleClass() == ModuleClass.CRASHLYTICS;
  }
}
