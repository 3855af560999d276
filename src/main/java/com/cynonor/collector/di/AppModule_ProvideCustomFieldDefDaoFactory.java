/*
 * Supplies a CustomFieldDefDao to Dagger by taking an AppDatabase from its provider and passing it
 * to AppModule.INSTANCE.provideCustomFieldDefDao. The static method wraps that call in
 * checkNotNullFromProvides, so a null DAO from the module throws a NullPointerException here
 * rather than reaching an injected field.
 */
package com.cynonor.collector.di;

import com.cynonor.collector.data.local.AppDatabase;
import com.cynonor.collector.data.local.CustomFieldDefDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideCustomFieldDefDaoFactory implements Factory<CustomFieldDefDao> {
  private final Provider<AppDatabase> dbProvider;

  public AppModule_ProvideCustomFieldDefDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public CustomFieldDefDao get() {
    return provideCustomFieldDefDao(dbProvider.get());
  }

  public static AppModule_ProvideCustomFieldDefDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new AppModule_ProvideCustomFieldDefDaoFactory(dbProvider);
  }

  public static CustomFieldDefDao provideCustomFieldDefDao(AppDatabase db) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideCustomFieldDefDao(db));
  }
}
