package com.crashlytics.tools.android.onboard.dsl;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A method invocation found by its nesting: the names of the enclosing methods or invocations from
 * the class down, the last being the invocation itself, e.g. onCreate, super.onCreate.
 */
public class NestedMethodInvocation {
  private final List<String> _path;

  public NestedMethodInvocation(String... path) {
    _path = Collections.unmodifiableList(Arrays.asList(path));
  }

  public List<String> getPath() {
    return _path;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (String name : _path) {
      if (sb.length() > 0) sb.append(" > ");
      sb.append(name);
    }
    return sb.toString();
  }
}
