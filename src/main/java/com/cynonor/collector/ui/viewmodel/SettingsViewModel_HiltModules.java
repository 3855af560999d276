/*
 * Registers SettingsViewModel with Hilt's view-model map, keyed by its class. BindsModule maps the
 * class to the injected instance as a ViewModel, and KeyModule adds the class to the key set with
 * the value true.
 */
package com.cynonor.collector.ui.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SettingsViewModel_HiltModules {
  private SettingsViewModel_HiltModules() {
  }

  /**
   * Abstract binding; the class key is resolved lazily, so the class is not loaded just for map
   * setup.
   */
  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(
        SettingsViewModel.class
    )
    @HiltViewModelMap
    public abstract ViewModel binds(SettingsViewModel vm);
  }

  /**
   * Puts the class in the key set so that the view-model factory treats it as supplied through
   * Hilt.
   */
  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(
        SettingsViewModel.class
    )
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
