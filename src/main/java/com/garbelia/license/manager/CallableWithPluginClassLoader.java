/*
 * Runs a subclass's call() with the thread context class loader set to the class loader of the
 * object given to the constructor. The caller's loader is restored in a finally block, whether
 * call() returns or throws.
 */
package com.garbelia.license.manager;

public abstract class CallableWithPluginClassLoader<T, E extends Throwable> {
  private ClassLoader pluginClassLoader;
  private ClassLoader originalClassLoader;

  @SuppressWarnings("rawtypes")
  public CallableWithPluginClassLoader(final Object _caller) {
    this.pluginClassLoader = _caller.getClass().getClassLoader();
  }

  public T callWithPluginClassLoader() throws E, Exception {
    final Thread currentThread = Thread.currentThread();
    this.originalClassLoader = currentThread.getContextClassLoader();
    T t = null;
    try {
      currentThread.setContextClassLoader(this.pluginClassLoader);
      t = this.call();
    } catch (final Exception e) {
      // The cast to E is unchecked, so the caught exception propagates unchanged.
      throw (E) e;
    } finally {
      currentThread.setContextClassLoader(this.originalClassLoader);
    }
    return t;
  }

  public abstract T call() throws E;
}
