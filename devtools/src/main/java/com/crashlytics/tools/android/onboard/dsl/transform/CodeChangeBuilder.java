/*
 * Immutable builder that collects class transforms and, being a transform itself, applies them in
 * the order they were added to one ModifiableClass. Each instance method returns a new builder
 * holding one more transform and leaves the receiver unchanged, so a partial builder can be
 * reused. The static helpers only construct standalone transforms, meant for use as conditions or
 * consequents of transformIf.
 */
package com.crashlytics.tools.android.onboard.dsl.transform;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.dsl.ModifiableClass;
import com.crashlytics.tools.android.onboard.dsl.NestedMethodInvocation;

public class CodeChangeBuilder implements ClassTransform<Void> {
	  
	private final ImmutableList<ClassTransform<?>> _transforms;
	
	public static CodeChangeBuilder create() {
		return new CodeChangeBuilder(ImmutableList.of());
	}
	
	public CodeChangeBuilder(ImmutableList<ClassTransform<?>> transforms) {
		_transforms = transforms;
	}
	
    public CodeChangeBuilder with(ClassTransform<?> transform) {
        // Copies the existing list and appends to it, so every call builds a fresh list and the
        // original builder keeps its own transforms.
        return new CodeChangeBuilder(ImmutableList.<ClassTransform<?>>builder().addAll(_transforms).add(transform).build());
    }		
	
	public Void apply(ModifiableClass modifiableClass) throws OnboardException {
		// The result of each transform, Boolean ones included, is discarded; an OnboardException
		// stops the loop, and the transforms already applied stay applied.
		for (ClassTransform<?> t : _transforms) {
			t.apply(modifiableClass);
		}
		return null;
	}
	
    public CodeChangeBuilder addImports(String...imports) {
    	return with(new AddImports(imports));
    }
    
	public CodeChangeBuilder add(NestedMethodInvocation invocation) {
		return with(new AddMethod(invocation));
	}
	
	public static ClassTransform<Boolean> delete(NestedMethodInvocation invocation) {
		return new DeleteMethod(invocation);
	}

	public CodeChangeBuilder transformIf(ClassTransform<Boolean> transformCondition, ClassTransform<?>... transforms) {
		return with(new TransformIf(transformCondition, transforms));
	}
	
	public static ClassTransform<Boolean> addParameterAt(NestedMethodInvocation invocation, String parameter) {
		return new AddParameterAt(invocation, parameter);
	}
	
	public static ClassTransform<Void> insertStatementBefore(NestedMethodInvocation invocation, String statement) {
		return new AddStatementsBefore(invocation, statement);
	}
	
	public static ClassTransform<Void> insertFields(String... statements) {
		return new AddFields(statements);
	}
	
	@Override
	public String toString() {
		return Joiner.on('\n').join(_transforms);
	}
}
