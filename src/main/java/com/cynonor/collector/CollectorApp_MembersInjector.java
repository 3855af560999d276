/*
 * Fills CollectorApp's workerFactory field. injectMembers asks the stored provider for a
 * HiltWorkerFactory on each call and passes it to injectWorkerFactory. That method assigns the
 * field directly, so the field must stay visible within this package.
 */
package com.cynonor.collector;

import androidx.hilt.work.HiltWorkerFactory;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CollectorApp_MembersInjector implements MembersInjector<CollectorApp> {
  private final Provider<HiltWorkerFactory> workerFactoryProvider;

  public CollectorApp_MembersInjector(Provider<HiltWorkerFactory> workerFactoryProvider) {
    this.workerFactoryProvider = workerFactoryProvider;
  }

  public static MembersInjector<CollectorApp> create(
      Provider<HiltWorkerFactory> workerFactoryProvider) {
    return new CollectorApp_MembersInjector(workerFactoryProvider);
  }

  @Override
  public void injectMembers(CollectorApp instance) {
    injectWorkerFactory(instance, workerFactoryProvider.get());
  }

  public static void injectWorkerFactory(CollectorApp instance, HiltWorkerFactory workerFactory) {
    instance.workerFactory = workerFactory;
  }
}
