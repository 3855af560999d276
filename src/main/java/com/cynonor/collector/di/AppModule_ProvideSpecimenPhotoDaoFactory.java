/*
 * Supplies a SpecimenPhotoDao to Dagger by taking an AppDatabase from its provider and calling
 * AppModule.INSTANCE.provideSpecimenPhotoDao with it. That result goes through
 * checkNotNullFromProvides, so a null DAO throws a NullPointerException.
 */
package com.cynonor.collector.di;

import com.cynonor.collector.data.local.AppDatabase;
import com.cynonor.collector.data.local.SpecimenPhotoDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideSpecimenPhotoDaoFactory implements Factory<SpecimenPhotoDao> {
  private final Provider<AppDatabase> dbProvider;

  public AppModule_ProvideSpecimenPhotoDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public SpecimenPhotoDao get() {
    return provideSpecimenPhotoDao(dbProvider.get());
  }

  public static AppModule_ProvideSpecimenPhotoDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new AppModule_ProvideSpecimenPhotoDaoFactory(dbProvider);
  }

  public static SpecimenPhotoDao provideSpecimenPhotoDao(AppDatabase db) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideSpecimenPhotoDao(db));
  }
}
