/*
 * Provides the RouteLogViewModel key-set flag as a Boolean factory; get and provide both defer to
 * KeyModule.provide, which returns true.
 */
package com.cynonor.collector.ui.viewmodel;

import dagger.internal.Factory;

public final class RouteLogViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  /**
   * Returns one shared instance, which the holder class creates on first access.
   */
  public static RouteLogViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Delegates so that the value lives only in the module.
   */
  public static boolean provide() {
    return RouteLogViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final RouteLogViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RouteLogViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
