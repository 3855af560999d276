/*
 * Marks SyncWorker's assisted factory for Dagger, inheriting WorkerAssistedFactory's create
 * signature.
 */
package com.cynonor.collector.service;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface SyncWorker_AssistedFactory
    extends WorkerAssistedFactory<SyncWorker> {
}
