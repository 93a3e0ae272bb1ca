/*
 * Class transform that passes its import strings to the target class's addImports and yields null;
 * toString lists each import on its own tab-indented line for logging.
 */
package com.crashlytics.tools.android.onboard.dsl.transform;

import com.google.common.base.Joiner;
import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.dsl.ModifiableClass;

public class AddImports implements ClassTransform<Void> {

	private final String[] _imports;
	
	public AddImports(String... imports) {
		_imports = imports;
	}
	
	public Void apply(ModifiableClass modifiableClass) throws OnboardException {
		modifiableClass.addImports(_imports);
		return null;
	}
	
	@Override
	public String toString() {
		return "Add imports: \n\t" + Joiner.on("\n\t").join(_imports);
	}

}
