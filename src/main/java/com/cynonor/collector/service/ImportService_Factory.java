/*
 * Builds ImportService objects for Dagger from a Context, a CollectionRepository and a
 * RouteLogRepository. get() resolves the three providers in that order and passes the values to
 * newInstance, which constructs a fresh ImportService each time. create() and the constructor take
 * the providers in the same order, so inserting a new dependency means keeping all three
 * signatures and the newInstance call aligned.
 */
package com.cynonor.collector.service;

import android.content.Context;

import com.cynonor.collector.data.CollectionRepository;
import com.cynonor.collector.data.RouteLogRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ImportService_Factory implements Factory<ImportService> {
  private final Provider<Context> contextProvider;

  private final Provider<CollectionRepository> repositoryProvider;

  private final Provider<RouteLogRepository> routeLogRepositoryProvider;

  public ImportService_Factory(Provider<Context> contextProvider,
      Provider<CollectionRepository> repositoryProvider,
      Provider<RouteLogRepository> routeLogRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.repositoryProvider = repositoryProvider;
    this.routeLogRepositoryProvider = routeLogRepositoryProvider;
  }

  @Override
  public ImportService get() {
    // Arguments follow the constructor order: context, collection repository, route-log
    // repository.
    return newInstance(contextProvider.get(), repositoryProvider.get(), routeLogRepositoryProvider.get());
  }

  public static ImportService_Factory create(Provider<Context> contextProvider,
      Provider<CollectionRepository> repositoryProvider,
      Provider<RouteLogRepository> routeLogRepositoryProvider) {
    return new ImportService_Factory(contextProvider, repositoryProvider, routeLogRepositoryProvider);
  }

  public static ImportService newInstance(Context context, CollectionRepository repository,
      RouteLogRepository routeLogRepository) {
    return new ImportService(context, repository, routeLogRepository);
  }
}
