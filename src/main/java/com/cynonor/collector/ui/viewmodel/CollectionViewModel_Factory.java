/*
 * Builds CollectionViewModel instances for Dagger from nine dependency providers: context, the
 * collection repository, location, geocoding, printer, export and import services, WorkManager and
 * the hands-free manager. The constructor or create only stores the providers and resolves
 * nothing, so building the factory is cheap and the order of the object graph setup does not
 * matter. Each get call asks every provider for a value and passes the results to newInstance,
 * which calls the view-model constructor.
 */
package com.cynonor.collector.ui.viewmodel;

import android.content.Context;

import androidx.work.WorkManager;

import com.cynonor.collector.data.CollectionRepository;
import com.cynonor.collector.service.ExportService;
import com.cynonor.collector.service.GeocodingService;
import com.cynonor.collector.service.HandsFreeManager;
import com.cynonor.collector.service.ImportService;
import com.cynonor.collector.service.LocationService;
import com.cynonor.collector.service.PrinterService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CollectionViewModel_Factory implements Factory<CollectionViewModel> {
  /**
   * Each field holds a Provider and not the dependency itself, so a value is fetched only when get
   * runs.
   */
  private final Provider<Context> contextProvider;

  private final Provider<CollectionRepository> repositoryProvider;

  private final Provider<LocationService> locationServiceProvider;

  private final Provider<GeocodingService> geocodingServiceProvider;

  private final Provider<PrinterService> printerServiceProvider;

  private final Provider<ExportService> exportServiceProvider;

  private final Provider<ImportService> importServiceProvider;

  private final Provider<WorkManager> workManagerProvider;

  private final Provider<HandsFreeManager> handsFreeManagerProvider;

  /**
   * The parameter order must match create and the fields exactly, because the wiring code calls
   * them by position.
   */
  public CollectionViewModel_Factory(Provider<Context> contextProvider,
      Provider<CollectionRepository> repositoryProvider,
      Provider<LocationService> locationServiceProvider,
      Provider<GeocodingService> geocodingServiceProvider,
      Provider<PrinterService> printerServiceProvider,
      Provider<ExportService> exportServiceProvider, Provider<ImportService> importServiceProvider,
      Provider<WorkManager> workManagerProvider,
      Provider<HandsFreeManager> handsFreeManagerProvider) {
    this.contextProvider = contextProvider;
    this.repositoryProvider = repositoryProvider;
    this.locationServiceProvider = locationServiceProvider;
    this.geocodingServiceProvider = geocodingServiceProvider;
    this.printerServiceProvider = printerServiceProvider;
    this.exportServiceProvider = exportServiceProvider;
    this.importServiceProvider = importServiceProvider;
    this.workManagerProvider = workManagerProvider;
    this.handsFreeManagerProvider = handsFreeManagerProvider;
  }

  /**
   * Calls the nine providers in constructor-argument order and builds a fresh view model on every
   * call; whether those dependencies are shared between calls depends only on how each provider is
   * bound.
   */
  @Override
  public CollectionViewModel get() {
    return newInstance(contextProvider.get(), repositoryProvider.get(), locationServiceProvider.get(), geocodingServiceProvider.get(), printerServiceProvider.get(), exportServiceProvider.get(), importServiceProvider.get(), workManagerProvider.get(), handsFreeManagerProvider.get());
  }

  /**
   * Does the same as the constructor, as a static entry point for the wiring code that sets up the
   * object graph.
   */
  public static CollectionViewModel_Factory create(Provider<Context> contextProvider,
      Provider<CollectionRepository> repositoryProvider,
      Provider<LocationService> locationServiceProvider,
      Provider<GeocodingService> geocodingServiceProvider,
      Provider<PrinterService> printerServiceProvider,
      Provider<ExportService> exportServiceProvider, Provider<ImportService> importServiceProvider,
      Provider<WorkManager> workManagerProvider,
      Provider<HandsFreeManager> handsFreeManagerProvider) {
    return new CollectionViewModel_Factory(contextProvider, repositoryProvider, locationServiceProvider, geocodingServiceProvider, printerServiceProvider, exportServiceProvider, importServiceProvider, workManagerProvider, handsFreeManagerProvider);
  }

  /**
   * Lets a caller that already holds the nine dependencies build the view model without going
   * through providers; get also uses it, so construction happens in one place.
   */
  public static CollectionViewModel newInstance(Context context, CollectionRepository repository,
      LocationService locationService, GeocodingService geocodingService,
      PrinterService printerService, ExportService exportService, ImportService importService,
      WorkManager workManager, HandsFreeManager handsFreeManager) {
    return new CollectionViewModel(context, repository, locationService, geocodingService, printerService, exportService, importService, workManager, handsFreeManager);
  }
}
