/*
 * Class transform that inserts statements before a nested invocation, which getOrCreate first
 * locates or creates in the target class; it yields null.
 */
package com.crashlytics.tools.android.onboard.dsl.transform;

import com.google.common.base.Joiner;
import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.dsl.ModifiableClass;
import com.crashlytics.tools.android.onboard.dsl.NestedMethodInvocation;

public class AddStatementsBefore implements ClassTransform<Void> {
	
	private final NestedMethodInvocation _invocation;
	private final String[] _statements;

	public AddStatementsBefore(NestedMethodInvocation invocation, String... statements) {
		_invocation = invocation;
		_statements = statements;
	}

	public Void apply(ModifiableClass modifiableClass) throws OnboardException {
		modifiableClass.getOrCreate(_invocation).insertBefore(_statements);
		return null;
	}
	
	@Override
	public String toString() {
		// Statements after the header are joined with a plain newline, without the tab that the
		// header line uses.
		return "Add statements: \n\t" + Joiner.on("\n").join(_statements);
	}

}
