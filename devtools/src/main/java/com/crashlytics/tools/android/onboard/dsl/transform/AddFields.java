/*
 * Class transform that hands its field declaration strings to the target class's addFields and
 * yields null; toString lists each statement on its own tab-indented line for logging.
 */
package com.crashlytics.tools.android.onboard.dsl.transform;

import com.google.common.base.Joiner;
import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.dsl.ModifiableClass;

public class AddFields implements ClassTransform<Void> {
	
	private final String[] _statements;

	public AddFields(String... statements) {
		_statements = statements;
	}

	public Void apply(ModifiableClass modifiableClass) throws OnboardException {
		modifiableClass.addFields(_statements);
		return null;
	}
	
	@Override
	public String toString() {
		return "Add fields: \n\t" + Joiner.on("\n\t").join(_statements);
	}

}
