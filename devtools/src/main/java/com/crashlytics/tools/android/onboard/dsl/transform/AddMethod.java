package com.crashlytics.tools.android.onboard.dsl.transform;

import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.dsl.ModifiableClass;
import com.crashlytics.tools.android.onboard.dsl.NestedMethodInvocation;

/**
 * Adds the invocation where the class lacks it; one that is there is left as it is.
 */
public class AddMethod implements ClassTransform<Void> {

	private final NestedMethodInvocation _invocation;

	public AddMethod(NestedMethodInvocation invocation) {
		_invocation = invocation;
	}

	@Override
	public Void apply(ModifiableClass modifiableClass) throws OnboardException {
		modifiableClass.getOrCreate(_invocation);
		return null;
	}

	@Override
	public String toString() {
		return "Add method: \n\t" + _invocation;
	}
}
