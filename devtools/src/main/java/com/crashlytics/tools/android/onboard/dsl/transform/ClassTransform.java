package com.crashlytics.tools.android.onboard.dsl.transform;

import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.dsl.ModifiableClass;

/**
 * One step of a class change. Its result, where it has one, can serve as a TransformIf condition.
 */
public interface ClassTransform<T> {
  T apply(ModifiableClass modifiableClass) throws OnboardException;
}
