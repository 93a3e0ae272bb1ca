/*
 * Runs a CodeChangeBuilder chain against RecordingClass, which logs each edit it receives as a
 * string, and compares the log with the expected order. The chain adds an import and an
 * invocation, then two transformIf steps. In each step the first transform is a condition, and the
 * transforms after it run only when it reports success. The log therefore shows both which edits
 * ran and their order.
 */
package com.crashlytics.tools.android.onboard.dsl;

import static org.junit.Assert.assertEquals;

import com.crashlytics.tools.android.onboard.dsl.transform.CodeChangeBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The class-change DSL run over a ModifiableClass that its caller hands in; this one records the
 * edits it is asked for.
 */
public class CodeChangeBuilderTest {

  /**
   * The invocations list starts with super.onCreate, so reaching it through getOrCreate logs no
   * creation. The Invocation returned here always reports success from addParameter, and delete
   * reports whether anything was removed.
   */
  private static class RecordingClass implements ModifiableClass {
    final List<String> edits = new ArrayList<String>();
    final List<String> invocations = new ArrayList<String>(Arrays.asList("onCreate > super.onCreate"));

    public void addImports(String... imports) {
      edits.add("imports " + Arrays.asList(imports));
    }

    public void addFields(String... fields) {
      edits.add("fields " + Arrays.asList(fields));
    }

    public Invocation getOrCreate(final NestedMethodInvocation invocation) {
      // Invocations are compared by toString, which gives the "method > call" form seen in the
      // expected log.
      if (!invocations.contains(invocation.toString())) {
        invocations.add(invocation.toString());
        edits.add("created " + invocation);
      }
      return new Invocation() {
        public boolean addParameter(String parameter) {
          edits.add("parameter " + parameter + " to " + invocation);
          return true;
        }

        public void insertBefore(String... statements) {
          edits.add("before " + invocation + " " + Arrays.asList(statements));
        }
      };
    }

    public boolean delete(NestedMethodInvocation invocation) {
      edits.add("delete " + invocation);
      // A missing invocation returns false, which is the case that blocks a transformIf's
      // consequents.
      return invocations.remove(invocation.toString());
    }
  }

  @Test
  public void transformsRunInOrderAndConditionsGuardTheirConsequents() throws Exception {
    NestedMethodInvocation superOnCreate = new NestedMethodInvocation("onCreate", "super.onCreate");
    NestedMethodInvocation start = new NestedMethodInvocation("onCreate", "Sdk.start");
    NestedMethodInvocation missing = new NestedMethodInvocation("onResume", "track");
    // The first condition adds a parameter and succeeds, so the statement and the field "int a;"
    // follow in order. The second condition deletes an invocation that was never created, so "int
    // b;" is never added.
    CodeChangeBuilder builder = CodeChangeBuilder.create()
        .addImports("com.example.Sdk")
        .add(start)
        .transformIf(CodeChangeBuilder.addParameterAt(start, "new Sdk()"),
            CodeChangeBuilder.insertStatementBefore(superOnCreate, "Sdk.init();"), CodeChangeBuilder.insertFields("int a;"))
        .transformIf(CodeChangeBuilder.delete(missing), CodeChangeBuilder.insertFields("int b;"));
    RecordingClass modifiableClass = new RecordingClass();
    builder.apply(modifiableClass);
    // No "created" entry appears for super.onCreate, and no fields entry for "int b;".
    assertEquals(Arrays.asList(
        "imports [com.example.Sdk]",
        "created onCreate > Sdk.start",
        "parameter new Sdk() to onCreate > Sdk.start",
        "before onCreate > super.onCreate [Sdk.init();]",
        "fields [int a;]",
        "delete onResume > track"), modifiableClass.edits);
  }
}
