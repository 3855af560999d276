/*
 * Adds SyncWorker's assisted factory to a Dagger map keyed by its fully qualified class name,
 * which lets a worker factory look SyncWorker up by name. Moving or renaming SyncWorker requires
 * changing this string key to match.
 */
package com.cynonor.collector.service;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface SyncWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("com.cynonor.collector.service.SyncWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(SyncWorker_AssistedFactory factory);
}
