/*
 * Supplies a CustomFieldValueDao to Dagger: get() resolves the AppDatabase from its provider and
 * hands it to AppModule.INSTANCE.provideCustomFieldValueDao. That result passes through
 * checkNotNullFromProvides, so a null return from the module throws a NullPointerException instead
 * of being injected.
 */
package com.cynonor.collector.di;

import com.cynonor.collector.data.local.AppDatabase;
import com.cynonor.collector.data.local.CustomFieldValueDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideCustomFieldValueDaoFactory implements Factory<CustomFieldValueDao> {
  private final Provider<AppDatabase> dbProvider;

  public AppModule_ProvideCustomFieldValueDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public CustomFieldValueDao get() {
    return provideCustomFieldValueDao(dbProvider.get());
  }

  public static AppModule_ProvideCustomFieldValueDaoFactory create(
      Provider<AppDatabase> dbProvider) {
    return new AppModule_ProvideCustomFieldValueDaoFactory(dbProvider);
  }

  public static CustomFieldValueDao provideCustomFieldValueDao(AppDatabase db) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideCustomFieldValueDao(db));
  }
}
