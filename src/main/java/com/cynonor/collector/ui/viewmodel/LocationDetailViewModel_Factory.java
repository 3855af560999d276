/*
 * Builds LocationDetailViewModel instances for Dagger from five providers: saved state, context,
 * the collection repository, the export service and the printer service. Construction only stores
 * the providers. Each get resolves all of them in constructor order and passes the results to
 * newInstance, which calls the view-model constructor.
 */
package com.cynonor.collector.ui.viewmodel;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import com.cynonor.collector.data.CollectionRepository;
import com.cynonor.collector.service.ExportService;
import com.cynonor.collector.service.PrinterService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LocationDetailViewModel_Factory implements Factory<LocationDetailViewModel> {
  /**
   * Supplies the SavedStateHandle for the view model, which is where per-screen arguments and
   * saved state are read from; it comes first in every parameter list.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<Context> contextProvider;

  private final Provider<CollectionRepository> repositoryProvider;

  private final Provider<ExportService> exportServiceProvider;

  private final Provider<PrinterService> printerServiceProvider;

  /**
   * Keeps the providers unresolved until get is called; the argument order must match create and
   * newInstance.
   */
  public LocationDetailViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<Context> contextProvider, Provider<CollectionRepository> repositoryProvider,
      Provider<ExportService> exportServiceProvider,
      Provider<PrinterService> printerServiceProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.contextProvider = contextProvider;
    this.repositoryProvider = repositoryProvider;
    this.exportServiceProvider = exportServiceProvider;
    this.printerServiceProvider = printerServiceProvider;
  }

  /**
   * Each call fetches a value from every provider and builds a new view model, so two calls never
   * return the same instance from this factory.
   */
  @Override
  public LocationDetailViewModel get() {
    return newInstance(savedStateHandleProvider.get(), contextProvider.get(), repositoryProvider.get(), exportServiceProvider.get(), printerServiceProvider.get());
  }

  /**
   * Does the same as the constructor, as a static entry point for the wiring code.
   */
  public static LocationDetailViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider, Provider<Context> contextProvider,
      Provider<CollectionRepository> repositoryProvider,
      Provider<ExportService> exportServiceProvider,
      Provider<PrinterService> printerServiceProvider) {
    return new LocationDetailViewModel_Factory(savedStateHandleProvider, contextProvider, repositoryProvider, exportServiceProvider, printerServiceProvider);
  }

  /**
   * Builds the view model directly from values already in hand; get also routes through it, so
   * there is a single construction path.
   */
  public static LocationDetailViewModel newInstance(SavedStateHandle savedStateHandle,
      Context context, CollectionRepository repository, ExportService exportService,
      PrinterService printerService) {
    return new LocationDetailViewModel(savedStateHandle, context, repository, exportService, printerService);
  }
}
