/*
 * Onboarder that proposes nothing: each method returns an immutable empty list, so subclasses
 * override only the kinds of change they produce.
 */
package com.crashlytics.tools.android.onboard;

import java.util.Collections;
import java.util.List;

public class EmptyOnboarder implements Onboarder {
    @Override
    public List<CodeChange> getCodeChanges() throws OnboardException {
        return Collections.<CodeChange>emptyList();
    }

    @Override
    public List<CodeChange> getCodeChangeDirections() throws OnboardException {
        return Collections.<CodeChange>emptyList();
    }

    @Override
    public List<WorkspaceChange> getWorkspaceChanges() {
        return Collections.<WorkspaceChange>emptyList();
    }
}
