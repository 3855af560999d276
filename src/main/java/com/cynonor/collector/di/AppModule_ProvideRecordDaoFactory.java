/*
 * Supplies a CollectionRecordDao to Dagger by resolving an AppDatabase from its provider and
 * calling AppModule.INSTANCE.provideRecordDao with it. The result passes through
 * checkNotNullFromProvides, so a null DAO throws a NullPointerException.
 */
package com.cynonor.collector.di;

import com.cynonor.collector.data.local.AppDatabase;
import com.cynonor.collector.data.local.CollectionRecordDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideRecordDaoFactory implements Factory<CollectionRecordDao> {
  private final Provider<AppDatabase> dbProvider;

  public AppModule_ProvideRecordDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public CollectionRecordDao get() {
    return provideRecordDao(dbProvider.get());
  }

  public static AppModule_ProvideRecordDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new AppModule_ProvideRecordDaoFactory(dbProvider);
  }

  public static CollectionRecordDao provideRecordDao(AppDatabase db) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideRecordDao(db));
  }
}
