package com.crashlytics.tools.android.onboard.dsl;

import com.crashlytics.tools.android.onboard.OnboardException;

/**
 * A class that the DSL's transforms edit. The caller of the DSL hands in the implementation.
 */
public interface ModifiableClass {

  /**
   * One invocation inside the class.
   */
  interface Invocation {
    /**
     * @return true if the parameter was added, false if the invocation already had it
     */
    boolean addParameter(String parameter) throws OnboardException;

    void insertBefore(String... statements) throws OnboardException;
  }

  void addImports(String... imports) throws OnboardException;

  void addFields(String... fields) throws OnboardException;

  /**
   * Finds the invocation, adding it where it is missing.
   */
  Invocation getOrCreate(NestedMethodInvocation invocation) throws OnboardException;

  /**
   * @return true if the invocation was there and is now removed
   */
  boolean delete(NestedMethodInvocation invocation) throws OnboardException;
}
