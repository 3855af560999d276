/*
 * Exposes the MediaPreviewViewModel key-set flag as a Boolean factory whose get and provide both
 * return KeyModule.provide, which is true.
 */
package com.cynonor.collector.ui.viewmodel;

import dagger.internal.Factory;

public final class MediaPreviewViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  /**
   * Hands out the single instance, created lazily when the holder class first initializes.
   */
  public static MediaPreviewViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Reads the value from the module rather than repeating it here.
   */
  public static boolean provide() {
    return MediaPreviewViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final MediaPreviewViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MediaPreviewViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
