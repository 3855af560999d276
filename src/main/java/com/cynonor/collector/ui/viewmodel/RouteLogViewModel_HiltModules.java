/*
 * Registers RouteLogViewModel with Hilt's view-model map, keyed by its class. BindsModule exposes
 * the instance as a ViewModel, and KeyModule marks the class in the key set with the value true.
 */
package com.cynonor.collector.ui.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class RouteLogViewModel_HiltModules {
  private RouteLogViewModel_HiltModules() {
  }

  /**
   * Abstract binding that puts the injected instance into the view-model map under a lazily loaded
   * class key.
   */
  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(
        RouteLogViewModel.class
    )
    @HiltViewModelMap
    public abstract ViewModel binds(RouteLogViewModel vm);
  }

  /**
   * The key-set entry tells the view-model factory that this class comes from Hilt; the value is
   * always true.
   */
  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(
        RouteLogViewModel.class
    )
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
