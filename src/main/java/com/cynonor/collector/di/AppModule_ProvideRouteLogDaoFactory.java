/*
 * Supplies a RouteLogDao to Dagger by resolving an AppDatabase and calling
 * AppModule.INSTANCE.provideRouteLogDao with it. checkNotNullFromProvides makes a null result from
 * the module throw a NullPointerException.
 */
package com.cynonor.collector.di;

import com.cynonor.collector.data.local.AppDatabase;
import com.cynonor.collector.data.local.RouteLogDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideRouteLogDaoFactory implements Factory<RouteLogDao> {
  private final Provider<AppDatabase> dbProvider;

  public AppModule_ProvideRouteLogDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public RouteLogDao get() {
    return provideRouteLogDao(dbProvider.get());
  }

  public static AppModule_ProvideRouteLogDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new AppModule_ProvideRouteLogDaoFactory(dbProvider);
  }

  public static RouteLogDao provideRouteLogDao(AppDatabase db) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideRouteLogDao(db));
  }
}
