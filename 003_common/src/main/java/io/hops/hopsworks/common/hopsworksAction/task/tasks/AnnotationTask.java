/*
 * Holds one bean-method call as data that cannot be reassigned. The constructor fixes all four
 * fields, and the getters give back those same references.
 */
package io.hops.hopsworks.common.hopsworksAction.task.tasks;

/**
 * A call of an annotated bean method: the bean's JNDI name, the method and its arguments.
 */
public class AnnotationTask extends AbstractTask {

  private static final long serialVersionUID = 1L;

  private final String className;
  private final String methodName;
  private final Class<?>[] parameterTypes;
  private final Object[] parameters;

  public AnnotationTask(String className, String methodName, Class<?>[] parameterTypes, Object[] parameters) {
    this.className = className;
    this.methodName = methodName;
    // Both arrays are stored as given. A caller that changes an array after construction also
    // changes what this task returns.
    this.parameterTypes = parameterTypes;
    this.parameters = parameters;
  }

  public String getClassName() {
    return className;
  }

  public String getMethodName() {
    return methodName;
  }

  public Class<?>[] getParameterTypes() {
    return parameterTypes;
  }

  public Object[] getParameters() {
    return parameters;
  }
}
