/*
 * Supplies a RoutePointDao to Dagger by resolving an AppDatabase from its provider and calling
 * AppModule.INSTANCE.provideRoutePointDao. A null return from the module is rejected by
 * checkNotNullFromProvides with a NullPointerException.
 */
package com.cynonor.collector.di;

import com.cynonor.collector.data.local.AppDatabase;
import com.cynonor.collector.data.local.RoutePointDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideRoutePointDaoFactory implements Factory<RoutePointDao> {
  private final Provider<AppDatabase> dbProvider;

  public AppModule_ProvideRoutePointDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public RoutePointDao get() {
    return provideRoutePointDao(dbProvider.get());
  }

  public static AppModule_ProvideRoutePointDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new AppModule_ProvideRoutePointDaoFactory(dbProvider);
  }

  public static RoutePointDao provideRoutePointDao(AppDatabase db) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideRoutePointDao(db));
  }
}
