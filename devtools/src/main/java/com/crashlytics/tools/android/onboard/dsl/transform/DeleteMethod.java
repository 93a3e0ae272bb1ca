package com.crashlytics.tools.android.onboard.dsl.transform;

import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.dsl.ModifiableClass;
import com.crashlytics.tools.android.onboard.dsl.NestedMethodInvocation;

/**
 * Its result tells whether the invocation was there to delete, so it can serve as a condition.
 */
public class DeleteMethod implements ClassTransform<Boolean> {

	private final NestedMethodInvocation _invocation;

	public DeleteMethod(NestedMethodInvocation invocation) {
		_invocation = invocation;
	}

	@Override
	public Boolean apply(ModifiableClass modifiableClass) throws OnboardException {
		return modifiableClass.delete(_invocation);
	}

	@Override
	public String toString() {
		return "Delete method: \n\t" + _invocation;
	}
}
