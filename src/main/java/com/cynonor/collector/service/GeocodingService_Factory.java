/*
 * Builds GeocodingService objects for Dagger from a NominatimApi and a GeocodeCacheDao. get()
 * resolves the API and then the cache DAO and passes them to newInstance, which constructs a new
 * service on every call. The factory holds only the providers, so sharing depends on their scopes.
 */
package com.cynonor.collector.service;

import com.cynonor.collector.data.local.GeocodeCacheDao;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GeocodingService_Factory implements Factory<GeocodingService> {
  private final Provider<NominatimApi> apiProvider;

  private final Provider<GeocodeCacheDao> cacheDaoProvider;

  public GeocodingService_Factory(Provider<NominatimApi> apiProvider,
      Provider<GeocodeCacheDao> cacheDaoProvider) {
    this.apiProvider = apiProvider;
    this.cacheDaoProvider = cacheDaoProvider;
  }

  @Override
  public GeocodingService get() {
    return newInstance(apiProvider.get(), cacheDaoProvider.get());
  }

  public static GeocodingService_Factory create(Provider<NominatimApi> apiProvider,
      Provider<GeocodeCacheDao> cacheDaoProvider) {
    return new GeocodingService_Factory(apiProvider, cacheDaoProvider);
  }

  public static GeocodingService newInstance(NominatimApi api, GeocodeCacheDao cacheDao) {
    return new GeocodingService(api, cacheDao);
  }
}
