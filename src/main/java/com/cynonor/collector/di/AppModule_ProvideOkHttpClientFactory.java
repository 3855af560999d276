/*
 * Supplies the OkHttpClient to Dagger from AppModule.INSTANCE.provideOkHttpClient, which needs no
 * inputs. Because the factory holds no state, create() returns one shared instance instead of
 * allocating a new factory.
 */
package com.cynonor.collector.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

public final class AppModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  @Override
  public OkHttpClient get() {
    return provideOkHttpClient();
  }

  public static AppModule_ProvideOkHttpClientFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static OkHttpClient provideOkHttpClient() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideOkHttpClient());
  }

  /**
   * Lazy holder: the shared factory is built the first time create() reads INSTANCE, and class
   * initialisation makes that creation thread-safe.
   */
  private static final class InstanceHolder {
    private static final AppModule_ProvideOkHttpClientFactory INSTANCE = new AppModule_ProvideOkHttpClientFactory();
  }
}
