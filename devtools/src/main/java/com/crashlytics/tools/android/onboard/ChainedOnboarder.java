/*
 * Concatenates the results of the wrapped onboarders in list order, for code changes, directions
 * and workspace changes alike. The first OnboardException stops the chain and propagates, and
 * changes already collected are discarded.
 */
package com.crashlytics.tools.android.onboard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class that wraps other onboarders and runs them in a chain, in the order they are added.
 */
public class ChainedOnboarder implements Onboarder {

  private final List<Onboarder> _onboarders;

  public ChainedOnboarder(List<Onboarder> onboarders) {
    // The list is held as given; the varargs form wraps the array in a fixed-size Arrays.asList
    // view.
    _onboarders = onboarders;
  }

  public ChainedOnboarder(Onboarder... onboarders) {
    this(Arrays.asList(onboarders));
  }

  @Override
  public List<CodeChange> getCodeChanges() throws OnboardException {
    List<CodeChange> changes = new ArrayList<CodeChange>();
    for (Onboarder o : _onboarders) {
      changes.addAll(o.getCodeChanges());
    }
    return changes;
  }

  @Override
  public List<CodeChange> getCodeChangeDirections() throws OnboardException {
    List<CodeChange> changes = new ArrayList<CodeChange>();
    for(Onboarder o : _onboarders) {
      changes.addAll(o.getCodeChangeDirections());
    }
    return changes;
  }

  @Override
  public List<WorkspaceChange> getWorkspaceChanges() {
    List<WorkspaceChange> changes = new ArrayList<WorkspaceChange>();
    for(Onboarder o : _onboarders) {
      changes.addAll(o.getWorkspaceChanges());
    }
    return changes;
  }
}
