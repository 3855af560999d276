/*
 * Runs the app against a local NominatimStubServer and a file-backed cloud store, both chosen by
 * system properties. start must run first in each test: it points the app at the server and the
 * cloud folder, builds the driver and grants location permissions. stop halts the server and
 * closes the app. Location fixes are injected through the shadow LocationManager. The tests then
 * follow the UI, the view model's uiState and the server's request count to check address caching,
 * error codes, and the sync worker uploading a record whose first upload failed.
 */
package com.cynonor.collector.service

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.lifecycle.ViewModelProvider
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import com.cynonor.collector.AppDriver
import com.cynonor.collector.stub.NominatimStubServer
import com.cynonor.collector.ui.viewmodel.CollectionViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Reverse geocoding of a new site through the server the setting names, and the cloud sync worker. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GeocodingSyncTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Started at construction, so its url is known before start sets the property.
     */
    private val server = NominatimStubServer().start()
    private lateinit var app: AppDriver
    /**
     * Re-read on each use from the current activity; using it before start throws, because app is
     * lateinit.
     */
    private val vm get() = ViewModelProvider(app.activity)[CollectionViewModel::class.java]

    private fun start() {
        // Set before the activity is built, so anything the app reads while starting sees these
        // values.
        System.setProperty("collector.nominatim.url", server.url)
        System.setProperty("collector.firestore.dir", File(tmp.root, "cloud").path)
        app = AppDriver()
        // Both location permissions are granted so that the injected fixes below can be used.
        shadowOf(app.activity.application).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    @After fun stop() {
        // runCatching because a test may already have stopped the server.
        runCatching { server.stop() }
        app.close()
    }

    /**
     * Injects a GPS fix stamped with the current wall-clock and elapsed-realtime times.
     */
    private fun fix(lat: Double, lon: Double) =
        shadowOf(app.activity.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = lon; time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })

    /** Starts a new site on the collection form at the given fix and waits for its address look-up. */
    private fun newSite(lat: Double, lon: Double) {
        // The fix is injected before the click, so the new site starts from it.
        fix(lat, lon)
        app.click("新しい地点を開始")
        // A site counts as started once the end-site button shows and no address-fetching text
        // remains, i.e. its look-up has finished or failed.
        app.waitUntil("site started") { app.texts().run { contains("地点を終了") && none { it.startsWith("住所を取得中") } } }
    }

    @Test
    fun newSiteGetsItsAddressFromTheServerCachesItAndFallsBackWithTheErrorCode() {
        start()
        // Saves a collector name on the settings tab, then goes back to the collection tab.
        app.click("設定")
        app.waitForText("採集者名を保存")
        app.type("採集者名", "採集 太郎")
        app.click("採集者名を保存")
        app.click("採集入力")

        // The stand-in names a place from its grid square: 35.6812, 139.7671 lies in 5339-46-11.
        newSite(35.68123, 139.76712)
        app.waitForText("メッシュ533946区11番")
        // A single request so far: the address above came from the server.
        assertEquals(1, server.requestCount.get())

        // The same point again, with the server gone: the cached address serves it.
        server.stop()
        app.click("地点を終了")
        newSite(35.68123, 139.76712)
        // Shown again with the server stopped, so this address came from the cache.
        app.waitForText("メッシュ533946区11番")

        // A point not cached, with the server unreachable: no address, the error code instead.
        app.click("地点を終了")
        newSite(36.0, 140.0)
        app.waitForText("住所を取得できませんでした（NET_UNREACHABLE）")
        // The stopped server received nothing, so the count is still 1.
        assertEquals(1, server.requestCount.get())
    }

    @Test
    fun lookUpsShareTheCacheWithinItsRoundingAndFailuresAreNotCached() {
        start()
        // The session is started through the view model and the fix arrives afterwards. The wait
        // needs both an address and no look-up in progress.
        vm.startLocationSession("採集 太郎")
        fix(35.0, 135.0)
        app.waitUntil("site started") { vm.uiState.value.run { currentSession?.address != null && !isGeocodingAddress } }
        // Moves the session, waits for any look-up to end, then returns the address, or the error
        // code when there is no address.
        fun adjust(lat: Double, lon: Double): String? {
            vm.adjustSessionLocation(lat, lon)
            app.waitUntil("geocoded") { !vm.uiState.value.isGeocodingAddress }
            return vm.uiState.value.run { currentSession!!.address ?: geocodingErrorCode }
        }
        val first = vm.uiState.value.currentSession!!.address
        // Within 0.00005° of the same 4-decimal key: the cache answers, the server is not asked.
        assertEquals(first, adjust(35.00004, 135.00004))
        assertEquals(1, server.requestCount.get())
        // One key step away: a new look-up.
        assertTrue(adjust(35.0001, 135.0)!!.endsWith("番"))
        assertEquals(2, server.requestCount.get())
        // Outside the server's area: Nominatim's "error" answer, reported as EMPTY_RESULT and asked again next time.
        assertEquals("EMPTY_RESULT", adjust(10.0, 100.0))
        assertEquals("EMPTY_RESULT", adjust(10.0, 100.0))
        // Both failed look-ups reached the server: 2 earlier plus 2 now makes 4.
        assertEquals(4, server.requestCount.get())
    }

    @Test
    fun recordsSavedWhileTheCloudIsUnreachableReachItThroughTheWorkerAndAreMarkedSynced() {
        start()
        // The cloud store can't be written (its folder would sit under a plain file), so the save's own upload fails.
        System.setProperty("collector.firestore.dir", File(tmp.newFile("blocked"), "cloud").path)
        vm.startLocationSession("採集 太郎")
        fix(35.0, 135.0)
        app.waitUntil("site started") { vm.uiState.value.run { currentSession != null && !isGeocodingAddress } }
        // Saves a specimen with the notes S1; the wait below looks only for lastSavedRecord.
        vm.addSpecimenAndPrint("S1")
        app.waitUntil("specimen saved") { vm.uiState.value.lastSavedRecord != null }
        val record = runBlocking { vm.allRecords.first() }.single()
        // The record is stored locally but marked unsynced, because its upload failed.
        assertFalse(record.synced)
        // single() fails unless exactly one piece of unique work exists under collector_sync_once.
        val work = WorkManager.getInstance(app.activity).getWorkInfosForUniqueWork("collector_sync_once").get().single()

        // The cloud is back; the enqueued work runs as WorkManager runs it, through the app's worker factory.
        System.setProperty("collector.firestore.dir", File(tmp.root, "cloud").path)
        // The worker is built by hand from the app's own WorkManager configuration, so the app's
        // worker factory supplies SyncWorker.
        val config = (app.activity.application as Configuration.Provider).workManagerConfiguration
        val wm = WorkManagerImpl.getInstance(app.activity)
        // Arguments in order: the enqueued work's id, no input data, its tags, default runtime
        // extras, run attempt 0 and generation 0. Then come the configured executor, the task
        // executor, the factory, and the progress and foreground updaters.
        val params = WorkerParameters(
            work.id, Data.EMPTY, work.tags, WorkerParameters.RuntimeExtras(), 0, 0, config.executor,
            wm.workTaskExecutor, config.workerFactory, WorkProgressUpdater(wm.workDatabase, wm.workTaskExecutor),
            WorkForegroundUpdater(wm.workDatabase, wm.processor, wm.workTaskExecutor)
        )
        // createWorker can return null for a class name it does not handle; !! turns that into a
        // failure here.
        val worker = config.workerFactory.createWorker(app.activity, SyncWorker::class.java.name, params)!!
        // get() blocks until the worker's result is ready.
        assertEquals(ListenableWorker.Result.success(), worker.startWork().get())

        // The uploaded copy sits under collections, then the signed-in user's uid, then records,
        // keyed by the record's id.
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val doc = FirebaseFirestore.getInstance().collection("collections").document(uid)
            .collection("records").document(record.id).get().result
        assertEquals(record.specimenId, doc.data!!["specimenId"])
        assertEquals("S1", doc.data!!["notes"])
        // Re-reading the records shows the worker marked the local record synced.
        assertTrue(runBlocking { vm.allRecords.first() }.single().synced)
    }
}
