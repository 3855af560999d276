/*
 * Builds PrinterService objects for Dagger: get() resolves a Context and passes it to newInstance,
 * which constructs a new PrinterService on every call.
 */
package com.cynonor.collector.service;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PrinterService_Factory implements Factory<PrinterService> {
  private final Provider<Context> contextProvider;

  public PrinterService_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PrinterService get() {
    return newInstance(contextProvider.get());
  }

  public static PrinterService_Factory create(Provider<Context> contextProvider) {
    return new PrinterService_Factory(contextProvider);
  }

  public static PrinterService newInstance(Context context) {
    return new PrinterService(context);
  }
}
