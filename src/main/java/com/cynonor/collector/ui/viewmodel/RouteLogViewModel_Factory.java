/*
 * Builds RouteLogViewModel instances for Dagger from a context provider and a route log repository
 * provider. The constructor only stores them. Each get resolves both in constructor order and
 * passes them to newInstance.
 */
package com.cynonor.collector.ui.viewmodel;

import android.content.Context;

import com.cynonor.collector.data.RouteLogRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RouteLogViewModel_Factory implements Factory<RouteLogViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<RouteLogRepository> routeLogRepositoryProvider;

  /**
   * Stores the providers without resolving them, so no route log repository is created until a
   * view model is needed.
   */
  public RouteLogViewModel_Factory(Provider<Context> contextProvider,
      Provider<RouteLogRepository> routeLogRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.routeLogRepositoryProvider = routeLogRepositoryProvider;
  }

  /**
   * Each call builds a separate view model, with context first and the repository second.
   */
  @Override
  public RouteLogViewModel get() {
    return newInstance(contextProvider.get(), routeLogRepositoryProvider.get());
  }

  /**
   * Static form of the constructor for the wiring code.
   */
  public static RouteLogViewModel_Factory create(Provider<Context> contextProvider,
      Provider<RouteLogRepository> routeLogRepositoryProvider) {
    return new RouteLogViewModel_Factory(contextProvider, routeLogRepositoryProvider);
  }

  /**
   * The single place that calls the view-model constructor, also used by get.
   */
  public static RouteLogViewModel newInstance(Context context,
      RouteLogRepository routeLogRepository) {
    return new RouteLogViewModel(context, routeLogRepository);
  }
}
