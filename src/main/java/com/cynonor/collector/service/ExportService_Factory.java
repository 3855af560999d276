package com.cynonor.collector.service;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ExportService_Factory implements Factory<ExportService> {
  private final Provider<Context> contextProvider;

  public ExportService_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ExportService get() {
    return newInstance(contextProvider.get());
  }

  public static ExportService_Factory create(Provider<Context> contextProvider) {
    return new ExportService_Factory(contextProvider);
  }

  /**
   * Every call constructs a new ExportService. Reuse happens only if the binding that uses this
   * factory is scoped.
   */
  public static ExportService newInstance(Context context) {
    return new ExportService(context);
  }
}
