/*
 * Supplies the GeocodeCacheDao to Dagger by resolving an AppDatabase and calling
 * AppModule.INSTANCE.provideGeocodeDao with it. checkNotNullFromProvides turns a null result from
 * the module into a NullPointerException at this point.
 */
package com.cynonor.collector.di;

import com.cynonor.collector.data.local.AppDatabase;
import com.cynonor.collector.data.local.GeocodeCacheDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideGeocodeDaoFactory implements Factory<GeocodeCacheDao> {
  private final Provider<AppDatabase> dbProvider;

  public AppModule_ProvideGeocodeDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public GeocodeCacheDao get() {
    return provideGeocodeDao(dbProvider.get());
  }

  public static AppModule_ProvideGeocodeDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new AppModule_ProvideGeocodeDaoFactory(dbProvider);
  }

  public static GeocodeCacheDao provideGeocodeDao(AppDatabase db) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideGeocodeDao(db));
  }
}
