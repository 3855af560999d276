/*
 * Registers CollectionViewModel with Hilt's view-model map under its class as key. BindsModule
 * supplies the injected instance as a plain ViewModel, and KeyModule puts the same class key into
 * the key set with the value true.
 */
package com.cynonor.collector.ui.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CollectionViewModel_HiltModules {
  private CollectionViewModel_HiltModules() {
  }

  /**
   * Binds the concrete view model to ViewModel in a map keyed by its class; being abstract, it
   * needs no body.
   */
  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(
        CollectionViewModel.class
    )
    @HiltViewModelMap
    public abstract ViewModel binds(CollectionViewModel vm);
  }

  /**
   * Adding the class to the key set lets the view-model factory check whether a requested class is
   * supplied through Hilt.
   */
  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(
        CollectionViewModel.class
    )
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
