/*
 * Compile-time annotation processor that checks each method carrying HopsworksActionAnnotation and
 * reports each violation as a compiler error on that method. For every such method, process runs
 * the name, public-modifier, parameter and self-call checks in turn; elements that are not
 * methods, such as annotated classes, are skipped. The self-call check walks the source trees of
 * every method in the declaring class with MethodInvocationScanner. It uses the Trees instance
 * that init must set up first, and it flags calls that reach the annotated method without going
 * through the container, since those calls skip the interceptor.
 */
package io.hops.hopsworks.common.hopsworksAction.annotation;

import com.google.common.base.Strings;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.util.TreePathScanner;
import com.sun.source.util.Trees;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.tools.Diagnostic;

@SupportedAnnotationTypes("io.hops.hopsworks.common.hopsworksAction.annotation.HopsworksActionAnnotation")
@SupportedSourceVersion(SourceVersion.RELEASE_21)
public class HopsworksActionAnnotationValidator extends AbstractProcessor {
  //SET THE PARAMETER TYPES HERE
  private final Class[] expectedParameters = new Class[0];
  /**
   * Javac tree access, set in init and used by verifyMethodCall to map elements to their source
   * trees.
   */
  private Trees trees;
  
  @Override
  public synchronized void init(ProcessingEnvironment processingEnv) {
    super.init(processingEnv);
    trees = Trees.instance(processingEnv);
    processingEnv.getMessager().printMessage(Diagnostic.Kind.NOTE, "Initializing HopsworksActionAnnotationValidator");
  }
  
  @Override
  public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
    for (Element element : roundEnv.getElementsAnnotatedWith(HopsworksActionAnnotation.class)) {
      if (element.getKind() != ElementKind.METHOD) {
        continue;
      }
      
      ExecutableElement method = (ExecutableElement) element;
      // Check if the method is public
      if (!method.getModifiers().contains(Modifier.PUBLIC)) {
        processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, "Method '" + method.getSimpleName() + "' " +
            "must be public.", method);
      }
      verifyAnnotation(method);
      verifyMethodModifier(method);
      verifyMethodArguments(method);
      verifyMethodCall(method);
    }
    // Returning true claims the annotation, so later processors are not asked to handle it.
    return true;
  }
  
  protected void verifyAnnotation(ExecutableElement methodElement) {
    HopsworksActionAnnotation annotation = methodElement.getAnnotation(HopsworksActionAnnotation.class);
    // The default name is the empty string, so leaving name out of the annotation fails here.
    if (Strings.isNullOrEmpty(annotation.name())) {
      processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, "HopsworksActionAnnotation must have name",
          methodElement);
    }
  }
  
  protected void verifyMethodModifier(ExecutableElement methodElement) {
    if (!methodElement.getModifiers().contains(Modifier.PUBLIC)) {
      processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, "Method '" + methodElement.getSimpleName() + "'"
          + " must be public.", methodElement);
    }
  }
  
  protected void verifyMethodArguments(ExecutableElement methodElement) {
    // A method with fewer parameters than expected gets one error listing all expected types;
    // extra trailing parameters are accepted.
    if (methodElement.getParameters().size() < expectedParameters.length) {
      processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, "Method '" + methodElement.getSimpleName() + "' "
          + "does not have the required parameters: " + Arrays.stream(expectedParameters)
          .map(parameter -> parameter.getCanonicalName()).collect(Collectors.joining(", ")), methodElement);
      return;
    }
    
    for (int i = 0; i < expectedParameters.length; i++) {
      // Types are compared as text: a String parameter prints as java.lang.String and matches
      // String.class's canonical name, while a generic type such as List<String> prints with its
      // type arguments and would not equal java.util.List.
      String methodParameterType = ((VariableElement) methodElement.getParameters().get(i)).asType().toString();
      String expectedParameterType = expectedParameters[i].getCanonicalName();
      if (!expectedParameterType.equals(methodParameterType)) {
        processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, "Method '" + methodElement.getSimpleName() + "'"
            + " does not have the required parameters. expected: " +
            expectedParameterType + " received: " + methodParameterType, methodElement);
        return;
      }
    }
  }
  
  protected void verifyMethodCall(ExecutableElement methodElement) {
    TypeElement declaringClass = (TypeElement) methodElement.getEnclosingElement();
    // Every method of the class is scanned, including the annotated one, so recursive self-calls
    // are caught too.
    for (Element element : declaringClass.getEnclosedElements()) {
      if (element.getKind() != ElementKind.METHOD) {
        continue;
      }
      
      ExecutableElement method = (ExecutableElement) element;
      new MethodInvocationScanner(processingEnv, methodElement).scan(trees.getPath(method), trees.getTree(method));
    }
  }
  
  /**
   * Matches calls by simple name and argument count only, so an overload of the annotated method
   * with the same number of arguments is treated as the same call.
   */
  private class MethodInvocationScanner extends TreePathScanner<Void, MethodTree> {
    private ProcessingEnvironment processingEnv;
    private ExecutableElement methodElement;
    
    public MethodInvocationScanner(ProcessingEnvironment processingEnv, ExecutableElement methodElement) {
      this.processingEnv = processingEnv;
      this.methodElement = methodElement;
    }
    
    @Override
    public Void visitMethodInvocation(MethodInvocationTree node, MethodTree methodTree) {
      check(node);
      // Continuing into the child nodes means nested calls, such as one used as an argument or
      // inside a lambda, get checked too.
      return super.visitMethodInvocation(node, methodTree);
    }
    
    private void check(MethodInvocationTree node) {
      String invokedMethodName = getMethodName(node);
      int invokedMethodArgCount = node.getArguments().size();
      String methodName = methodElement.getSimpleName().toString();
      int methodArgCount = methodElement.getParameters().size();
      if (methodName.equals(invokedMethodName) && methodArgCount == invokedMethodArgCount && bypassingInterceptor(node)) {
        // The error is attached to the annotated method rather than to the calling line, and the
        // offending call is printed in the message.
        processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, "Method '" + methodName + "' is called " +
            "localy by '" + node + "', this is not allowed as it bypasses Inteceptor. Instead you can use self " +
            "injection to call this method.", this.methodElement);
      }
    }
    
    private String getMethodName(MethodInvocationTree node) {
      ExpressionTree methodSelect = node.getMethodSelect();
      if (methodSelect instanceof IdentifierTree) {
        // Method call on 'this'
        return ((IdentifierTree) methodSelect).getName().toString();
      } else if (methodSelect instanceof MemberSelectTree) {
        // The invocation could have a method that is the same as the one you want to atify, you need to compare the argument count too.
        return ((MemberSelectTree) methodSelect).getIdentifier().toString();
      }
      // Other shapes of method select yield null, which never equals the method name, so they are
      // not reported.
      return null;
    }
    
    /**
     * Only a receiver that prints exactly as this counts, so a call through Outer.this is not
     * flagged.
     */
    private boolean bypassingInterceptor(MethodInvocationTree node) {
      ExpressionTree methodSelect = node.getMethodSelect();
      if (methodSelect instanceof IdentifierTree) {
        // Method call on 'this'
        return true;
      } else if (methodSelect instanceof MemberSelectTree) {
        // Qualified call; only an explicit 'this.' receiver bypasses the interceptor
        return((MemberSelectTree) methodSelect).getExpression().toString().equals("this");
      }
      return false;
    }
    
  }
}
