/*
 * Registers MediaPreviewViewModel with Hilt's view-model map under its class key. BindsModule maps
 * the class to the injected instance as a ViewModel, and KeyModule adds the same class to the key
 * set with the value true.
 */
package com.cynonor.collector.ui.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class MediaPreviewViewModel_HiltModules {
  private MediaPreviewViewModel_HiltModules() {
  }

  /**
   * Abstract binding; the map entry is keyed lazily by class, so the class is not loaded just to
   * build the key.
   */
  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(
        MediaPreviewViewModel.class
    )
    @HiltViewModelMap
    public abstract ViewModel binds(MediaPreviewViewModel vm);
  }

  /**
   * Marks the class as one that the Hilt view-model factory supplies; the value is only a presence
   * flag.
   */
  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(
        MediaPreviewViewModel.class
    )
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
