/*
 * Supplies the NominatimApi to Dagger from an OkHttpClient and a Moshi instance, each taken from
 * its own provider on every get(). Both are passed to AppModule.INSTANCE.provideNominatimApi, and
 * the result goes through checkNotNullFromProvides, so a null API throws a NullPointerException.
 */
package com.cynonor.collector.di;

import com.cynonor.collector.service.NominatimApi;
import com.squareup.moshi.Moshi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class AppModule_ProvideNominatimApiFactory implements Factory<NominatimApi> {
  private final Provider<OkHttpClient> clientProvider;

  private final Provider<Moshi> moshiProvider;

  public AppModule_ProvideNominatimApiFactory(Provider<OkHttpClient> clientProvider,
      Provider<Moshi> moshiProvider) {
    this.clientProvider = clientProvider;
    this.moshiProvider = moshiProvider;
  }

  @Override
  public NominatimApi get() {
    // The client is resolved before Moshi; the two lookups are independent.
    return provideNominatimApi(clientProvider.get(), moshiProvider.get());
  }

  public static AppModule_ProvideNominatimApiFactory create(Provider<OkHttpClient> clientProvider,
      Provider<Moshi> moshiProvider) {
    return new AppModule_ProvideNominatimApiFactory(clientProvider, moshiProvider);
  }

  public static NominatimApi provideNominatimApi(OkHttpClient client, Moshi moshi) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideNominatimApi(client, moshi));
  }
}
