/*
 * Runs the annotation processor inside the system Java compiler on an in-memory source and returns
 * the error messages it reports. The source is the fixed header, then the given members, then a
 * closing brace. The -proc:only option runs annotation processing without producing class files,
 * and the test's own class path lets the annotation resolve.
 */
package io.hops.hopsworks.common.hopsworksAction.annotation;

import org.junit.jupiter.api.Test;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;
import java.net.URI;
import java.util.List;
import java.util.Locale;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The annotation processor run by javac on a small annotated source.
 */
public class HopsworksActionAnnotationValidatorTest {

  private static final String HEAD = "package demo;\n"
    + "import io.hops.hopsworks.common.hopsworksAction.annotation.HopsworksActionAnnotation;\n"
    + "public class Jobs {\n";

  private static List<String> errors(String body) {
    // Returns null on a runtime that has no compiler, so these tests need a JDK.
    JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
    DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
    // javac requires a public class to sit in a file named after it, so the URI path must end in
    // Jobs.java.
    JavaFileObject source = new SimpleJavaFileObject(URI.create("string:///demo/Jobs.java"),
      JavaFileObject.Kind.SOURCE) {
      @Override
      public CharSequence getCharContent(boolean ignoreEncodingErrors) {
        return HEAD + body + "}\n";
      }
    };
    JavaCompiler.CompilationTask task = javac.getTask(null, null, diagnostics,
      List.of("-proc:only", "-classpath", System.getProperty("java.class.path")), null, List.of(source));
    // The processor is set explicitly, so it runs whether or not it is registered for service
    // discovery.
    task.setProcessors(List.of(new HopsworksActionAnnotationValidator()));
    task.call();
    // Only errors are kept and warnings and notes are dropped. Messages are rendered in the root
    // locale, and repeats are removed so that a message reported twice is compared once.
    return diagnostics.getDiagnostics().stream().filter(d -> d.getKind() == Diagnostic.Kind.ERROR)
      .map(d -> d.getMessage(Locale.ROOT)).distinct().toList();
  }

  @Test
  public void aNonPublicAnnotatedMethodIsReported() {
    assertEquals(List.of("Method 'start' must be public."),
      errors("  @HopsworksActionAnnotation(name = \"start\")\n  void start() {}\n"));
  }

  @Test
  public void aNamelessActionAndACallOnThisAreReportedAndAProperActionIsNot() {
    // A public, named action produces no error. Adding an unnamed action that calls stop through
    // this gives two errors, which are compared in the order reported.
    assertEquals(List.of(), errors("  @HopsworksActionAnnotation(name = \"stop\")\n  public void stop(int id) {}\n"));
    assertEquals(List.of("Method 'stop' is called localy by 'this.stop(id)', this is not allowed as it bypasses "
        + "Inteceptor. Instead you can use self injection to call this method.",
        "HopsworksActionAnnotation must have name"),
      errors("  @HopsworksActionAnnotation(name = \"stop\")\n  public void stop(int id) {}\n"
        + "  @HopsworksActionAnnotation\n  public void restart(int id) { this.stop(id); }\n"));
  }
}
