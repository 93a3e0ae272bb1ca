/*
 * Class transform that runs its consequent transforms in array order only when the condition
 * transform returns true. The condition is applied to the class first and may change it, as
 * AddParameterAt can by creating the invocation.
 */
package com.crashlytics.tools.android.onboard.dsl.transform;

import com.google.common.base.Joiner;
import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.dsl.ModifiableClass;
import com.crashlytics.tools.utils.StringUtils;

import java.util.Arrays;

public class TransformIf implements ClassTransform<Void> {
	
	private final ClassTransform<Boolean> _conditionTransformer;
	private final ClassTransform<?>[] _consequentTransformers;
	
	public TransformIf(ClassTransform<Boolean> conditionTransformer, ClassTransform<?>... consequentTransformers) {
		_conditionTransformer = conditionTransformer;
		_consequentTransformers = consequentTransformers;
	}
	
	@Override
	public Void apply(ModifiableClass modifiableClass) throws OnboardException {
		// The Boolean result is auto-unboxed, so a condition that returns null throws a
		// NullPointerException here.
		if (_conditionTransformer.apply(modifiableClass)) {
			for (ClassTransform<?> consequent : _consequentTransformers) {
				consequent.apply(modifiableClass);
			}
		}
		return null;
	}
	@Override
	public String toString() {
		// Consequents are joined by newlines, and the whole body with its closing brace is passed
		// through StringUtils.tabAppender(2).
		return "if " + _conditionTransformer + " then {\n"
				+ StringUtils.tabAppender(2).apply(Joiner.on("\n").join(Arrays.asList(_consequentTransformers)) + "\n\t}");

	}
}
