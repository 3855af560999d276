/*
 * Builds RouteLogRepository objects from a RouteLogDao and a RoutePointDao. Each is held as a
 * Provider and resolved only when get() runs. get() then hands both to newInstance. No instance is
 * kept, so every get() call yields a new repository.
 */
package com.cynonor.collector.data;

import com.cynonor.collector.data.local.RouteLogDao;
import com.cynonor.collector.data.local.RoutePointDao;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RouteLogRepository_Factory implements Factory<RouteLogRepository> {
  private final Provider<RouteLogDao> routeLogDaoProvider;

  private final Provider<RoutePointDao> routePointDaoProvider;

  public RouteLogRepository_Factory(Provider<RouteLogDao> routeLogDaoProvider,
      Provider<RoutePointDao> routePointDaoProvider) {
    this.routeLogDaoProvider = routeLogDaoProvider;
    this.routePointDaoProvider = routePointDaoProvider;
  }

  @Override
  public RouteLogRepository get() {
    // The route-log DAO provider is called before the point DAO provider, and a failure in either
    // stops construction.
    return newInstance(routeLogDaoProvider.get(), routePointDaoProvider.get());
  }

  public static RouteLogRepository_Factory create(Provider<RouteLogDao> routeLogDaoProvider,
      Provider<RoutePointDao> routePointDaoProvider) {
    return new RouteLogRepository_Factory(routeLogDaoProvider, routePointDaoProvider);
  }

  public static RouteLogRepository newInstance(RouteLogDao routeLogDao,
      RoutePointDao routePointDao) {
    return new RouteLogRepository(routeLogDao, routePointDao);
  }
}
