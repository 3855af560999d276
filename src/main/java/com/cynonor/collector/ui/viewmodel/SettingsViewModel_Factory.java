/*
 * Builds SettingsViewModel instances for Dagger from providers for context, the collection
 * repository and the printer service. Building the factory only stores the providers. Each get
 * asks all three for values in constructor order and hands them to newInstance, which calls the
 * view-model constructor.
 */
package com.cynonor.collector.ui.viewmodel;

import android.content.Context;

import com.cynonor.collector.data.CollectionRepository;
import com.cynonor.collector.service.PrinterService;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * A printer service is injected alongside the repository, so any change to the view-model
 * constructor must keep these three providers in step.
 */
public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<CollectionRepository> repositoryProvider;

  private final Provider<PrinterService> printerServiceProvider;

  /**
   * Keeps the providers unresolved; the argument order matches create and newInstance.
   */
  public SettingsViewModel_Factory(Provider<Context> contextProvider,
      Provider<CollectionRepository> repositoryProvider,
      Provider<PrinterService> printerServiceProvider) {
    this.contextProvider = contextProvider;
    this.repositoryProvider = repositoryProvider;
    this.printerServiceProvider = printerServiceProvider;
  }

  /**
   * Produces a new view model on each call; sharing of the three dependencies is decided only by
   * their providers.
   */
  @Override
  public SettingsViewModel get() {
    return newInstance(contextProvider.get(), repositoryProvider.get(), printerServiceProvider.get());
  }

  /**
   * Static entry point with the same effect as the constructor.
   */
  public static SettingsViewModel_Factory create(Provider<Context> contextProvider,
      Provider<CollectionRepository> repositoryProvider,
      Provider<PrinterService> printerServiceProvider) {
    return new SettingsViewModel_Factory(contextProvider, repositoryProvider, printerServiceProvider);
  }

  /**
   * Builds the view model from values already resolved; get also goes through here.
   */
  public static SettingsViewModel newInstance(Context context, CollectionRepository repository,
      PrinterService printerService) {
    return new SettingsViewModel(context, repository, printerService);
  }
}
