/*
 * Class transform that finds or creates the given nested invocation in the target class and adds a
 * parameter to it, returning the Boolean from addParameter so that the result can serve as the
 * condition of a TransformIf.
 */
package com.crashlytics.tools.android.onboard.dsl.transform;

import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.dsl.ModifiableClass;
import com.crashlytics.tools.android.onboard.dsl.NestedMethodInvocation;

public class AddParameterAt implements ClassTransform<Boolean> {

	private final NestedMethodInvocation _invocation;
	private final String _parameter;

	public AddParameterAt(NestedMethodInvocation invocation, String parameter) {
		_invocation = invocation;
		_parameter = parameter;
	}

	@Override
	public Boolean apply(ModifiableClass modifiableClass) throws OnboardException {
		return modifiableClass.getOrCreate(_invocation).addParameter(_parameter);
	}

	@Override
	public String toString() {
		return "Add parameter: \n\t"  + _parameter + " to " + _invocation;
	}
}
