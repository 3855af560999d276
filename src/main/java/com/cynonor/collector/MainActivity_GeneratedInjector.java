/*
 * Declares the method that ActivityC implements to fill a MainActivity's injected members.
 */
package com.cynonor.collector;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
