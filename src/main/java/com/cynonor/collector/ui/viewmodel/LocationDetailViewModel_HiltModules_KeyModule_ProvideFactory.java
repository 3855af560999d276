/*
 * Wraps the LocationDetailViewModel key-set entry as a Boolean factory: get, create and provide
 * all lead to KeyModule.provide, which returns true.
 */
package com.cynonor.collector.ui.viewmodel;

import dagger.internal.Factory;

public final class LocationDetailViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  /**
   * Returns the one shared instance, which the nested holder creates on first use through class
   * initialization.
   */
  public static LocationDetailViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Delegates to the module so that the module method stays the only source of the value.
   */
  public static boolean provide() {
    return LocationDetailViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final LocationDetailViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new LocationDetailViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
