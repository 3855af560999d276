/*
 * Builds HandsFreeManager objects for Dagger: each get() resolves a Context and passes it to
 * newInstance, which constructs a new manager. The factory stores only the Context provider.
 */
package com.cynonor.collector.service;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HandsFreeManager_Factory implements Factory<HandsFreeManager> {
  private final Provider<Context> contextProvider;

  public HandsFreeManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public HandsFreeManager get() {
    return newInstance(contextProvider.get());
  }

  public static HandsFreeManager_Factory create(Provider<Context> contextProvider) {
    return new HandsFreeManager_Factory(contextProvider);
  }

  public static HandsFreeManager newInstance(Context context) {
    return new HandsFreeManager(context);
  }
}
