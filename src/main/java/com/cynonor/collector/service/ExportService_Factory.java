/*
 * Builds ExportService objects for Dagger from an Android Context and a RouteLogRepository. Each
 * get() resolves both providers and passes the values to newInstance, which calls the
 * ExportService constructor, so every call yields a new service. The argument order in newInstance
 * must match the constructor: context first, then the repository.
 */
package com.cynonor.collector.service;

import android.content.Context;

import com.cynonor.collector.data.RouteLogRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ExportService_Factory implements Factory<ExportService> {
  private final Provider<Context> contextProvider;

  private final Provider<RouteLogRepository> routeLogRepositoryProvider;

  public ExportService_Factory(Provider<Context> contextProvider,
      Provider<RouteLogRepository> routeLogRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.routeLogRepositoryProvider = routeLogRepositoryProvider;
  }

  @Override
  public ExportService get() {
    return newInstance(contextProvider.get(), routeLogRepositoryProvider.get());
  }

  public static ExportService_Factory create(Provider<Context> contextProvider,
      Provider<RouteLogRepository> routeLogRepositoryProvider) {
    return new ExportService_Factory(contextProvider, routeLogRepositoryProvider);
  }

  /**
   * Usable directly when both dependencies are already at hand, bypassing the providers.
   */
  public static ExportService newInstance(Context context, RouteLogRepository routeLogRepository) {
    return new ExportService(context, routeLogRepository);
  }
}
