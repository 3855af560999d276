/*
 * Declares the hook through which a RouteLoggerService instance receives field injection.
 */
package com.cynonor.collector.service;

public interface RouteLoggerService_GeneratedInjector {
  void injectRouteLoggerService(RouteLoggerService routeLoggerService);
}
