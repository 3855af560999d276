package com.cynonor.collector.service

import android.content.Context
import android.util.Log
import androidx.hilt.work.HiltWorker
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.cynonor.collector.data.CollectionRepository
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.util.concurrent.TimeUnit

/**
 * Uploads the records still marked unsynced to Firestore. Created by HiltWorkerFactory through
 * SyncWorker_AssistedFactory, so WorkManager must be configured with that factory (CollectorApp).
 */
@HiltWorker
class SyncWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted params: WorkerParameters,
    private val repository: CollectionRepository
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result = try {
        repository.syncUnsynced()
        Result.success()
    } catch (e: Exception) {
        // syncUnsynced marks nothing synced when sign-in or a batch fails, so a retry resends all.
        Log.w("SyncWorker", "sync failed: ${e.javaClass.simpleName}: ${e.message}")
        Result.retry()
    }

    companion object {
        private const val ONE_TIME_WORK = "collector_sync_once"
        private const val PERIODIC_WORK = "collector_sync_periodic"

        private val networkConstraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        /** A sync after a save; a newer request replaces one still waiting for the network. */
        fun enqueueOneTimeSync(workManager: WorkManager) {
            val request = OneTimeWorkRequestBuilder<SyncWorker>()
                .setConstraints(networkConstraints)
                .build()
            workManager.enqueueUniqueWork(ONE_TIME_WORK, ExistingWorkPolicy.REPLACE, request)
        }

        /** Called on every view-model construction, so KEEP leaves an already scheduled sync alone. */
        fun enqueuePeriodicSync(workManager: WorkManager) {
            val request = PeriodicWorkRequestBuilder<SyncWorker>(1, TimeUnit.HOURS)
                .setConstraints(networkConstraints)
                .build()
            workManager.enqueueUniquePeriodicWork(PERIODIC_WORK, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
