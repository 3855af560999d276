/*
 * Builds MediaPreviewViewModel instances for Dagger from a saved-state provider and a collection
 * repository provider. The constructor stores the providers. Each get resolves both and passes
 * them to newInstance, which calls the view-model constructor.
 */
package com.cynonor.collector.ui.viewmodel;

import androidx.lifecycle.SavedStateHandle;

import com.cynonor.collector.data.CollectionRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MediaPreviewViewModel_Factory implements Factory<MediaPreviewViewModel> {
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<CollectionRepository> repositoryProvider;

  /**
   * Nothing is fetched here; values are read only when get runs.
   */
  public MediaPreviewViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<CollectionRepository> repositoryProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.repositoryProvider = repositoryProvider;
  }

  /**
   * Builds a new view model on each call, with saved state first and the repository second.
   */
  @Override
  public MediaPreviewViewModel get() {
    return newInstance(savedStateHandleProvider.get(), repositoryProvider.get());
  }

  /**
   * Static equivalent of the constructor, used by the wiring code.
   */
  public static MediaPreviewViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<CollectionRepository> repositoryProvider) {
    return new MediaPreviewViewModel_Factory(savedStateHandleProvider, repositoryProvider);
  }

  /**
   * Lets callers holding both values build the view model without providers.
   */
  public static MediaPreviewViewModel newInstance(SavedStateHandle savedStateHandle,
      CollectionRepository repository) {
    return new MediaPreviewViewModel(savedStateHandle, repository);
  }
}
