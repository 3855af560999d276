/*
 * Declares the one method through which SingletonC fills the injected members of a CollectorApp.
 */
package com.cynonor.collector;

public interface CollectorApp_GeneratedInjector {
  void injectCollectorApp(CollectorApp collectorApp);
}
