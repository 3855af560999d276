/*
 * Injects the routeLogRepository field of an existing RouteLoggerService rather than constructing
 * one. injectMembers resolves the repository from its provider and passes it to the static
 * injectRouteLogRepository, which writes the field directly. That field therefore cannot be
 * private, and it stays unset until injectMembers runs.
 */
package com.cynonor.collector.service;

import com.cynonor.collector.data.RouteLogRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RouteLoggerService_MembersInjector implements MembersInjector<RouteLoggerService> {
  private final Provider<RouteLogRepository> routeLogRepositoryProvider;

  public RouteLoggerService_MembersInjector(
      Provider<RouteLogRepository> routeLogRepositoryProvider) {
    this.routeLogRepositoryProvider = routeLogRepositoryProvider;
  }

  public static MembersInjector<RouteLoggerService> create(
      Provider<RouteLogRepository> routeLogRepositoryProvider) {
    return new RouteLoggerService_MembersInjector(routeLogRepositoryProvider);
  }

  @Override
  public void injectMembers(RouteLoggerService instance) {
    injectRouteLogRepository(instance, routeLogRepositoryProvider.get());
  }

  public static void injectRouteLogRepository(RouteLoggerService instance,
      RouteLogRepository routeLogRepository) {
    // Plain assignment, so injecting twice replaces the previous repository.
    instance.routeLogRepository = routeLogRepository;
  }
}
