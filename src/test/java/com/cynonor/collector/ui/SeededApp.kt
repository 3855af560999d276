/*
 * Builds the running app under Robolectric with a local geocoding server, a printer that writes
 * its jobs into a folder, and one printer seen over Bluetooth, then fills it only through its view
 * models. The constructor sets system properties and clears FileProvider's cache before AppDriver
 * is built, so everything after runs against this instance's folders. close must be called to stop
 * the collector, the server and the app. Helpers such as site, photo and route each call a view
 * model and then wait or idle until the result shows in state, so the next call builds on it. The
 * other helpers read printer output, shares and Compose semantics nodes for the screen tests.
 */
package com.cynonor.collector.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import com.cynonor.collector.AppDriver
import com.cynonor.collector.domain.model.CollectionRecord
import com.cynonor.collector.service.RouteLoggerService
import com.cynonor.collector.stub.NominatimStubServer
import com.cynonor.collector.ui.viewmodel.CollectionViewModel
import com.cynonor.collector.ui.viewmodel.RouteLogViewModel
import com.cynonor.collector.ui.viewmodel.SettingsViewModel
import java.io.File
import java.time.Duration
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The running app with the printer, geocoder and GPS stand-ins, filled through its own view models
 * the way a collector fills it: sites with specimens, media, custom values and route logs.
 */
internal class SeededApp(tmp: File) {
    /**
     * The server is started here, before init runs, so its url can be handed over in the
     * properties below.
     */
    private val geocoder = NominatimStubServer().start()
    val printerOut = File(tmp, "printer")
    val app: AppDriver
    val collection: CollectionViewModel
    val settings: SettingsViewModel
    val routes: RouteLogViewModel
    private val scope = MainScope()

    init {
        System.setProperty("collector.nominatim.url", geocoder.url)
        System.setProperty("collector.printer.outDir", printerOut.path)
        System.setProperty("collector.printer.ble", "PT-P910BT1234=00:80:92:AA:BB:CC@-58")
        System.setProperty("collector.firestore.dir", File(tmp, "firestore").path)
        // FileProvider keeps each authority's roots in a static cache, which would still point at the
        // data folder of an earlier test's app in this JVM.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .get(null) as MutableMap<*, *>).clear()
        app = AppDriver()
        collection = ViewModelProvider(app.activity)[CollectionViewModel::class.java]
        settings = ViewModelProvider(app.activity)[SettingsViewModel::class.java]
        routes = ViewModelProvider(app.activity)[RouteLogViewModel::class.java]
        // The empty collector keeps routeLogs subscribed for as long as this object lives, because
        // route and emptyDatabase read routeLogs.value; close cancels it.
        scope.launch { routes.routeLogs.collect {} }
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        settings.savePrinterLocalName("PT-P910BT1234")
        // Specimens are saved without printing, so only the tests' own prints reach the printer.
        settings.savePrintModeImmediate(false)
        // Lets the two saved settings land before the first helper runs.
        app.idle()
    }

    /**
     * The collector is cancelled first, then the server is stopped, then the app is closed.
     */
    fun close() { scope.cancel(); geocoder.stop(); app.close() }

    /**
     * Each read blocks for the first emission of allRecords, so it shows the database as it is at
     * the time of the call.
     */
    val records: List<CollectionRecord> get() = runBlocking { collection.allRecords.first() }

    /** A GPS fix, [afterMs] after now on the fix clock. */
    fun fix(lat: Double, lon: Double, afterMs: Long = 0) =
        shadowOf(app.activity.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = lon; altitude = 120.0; accuracy = 4f
                // Both clocks move by afterMs: with afterMs 10_000, time is 10 s ahead and
                // elapsedRealtimeNanos is 10_000_000_000 ns ahead.
                time = System.currentTimeMillis() + afterMs
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() + afterMs * 1_000_000
            })

    /** Starts a site at the given point and adds one specimen per note; returns them in order. */
    fun site(lat: Double, lon: Double, vararg notes: String): List<CollectionRecord> {
        // The fix comes first so the new session starts at this point, and clearSession makes
        // every call a new site.
        fix(lat, lon)
        collection.clearSession()
        collection.startLocationSession("採集 太郎")
        // The wait ends once the address is filled in and geocoding has stopped, so the specimens
        // go to a site that has an address.
        app.waitUntil("site started") { collection.uiState.value.run { currentSession?.address != null && !isGeocodingAddress } }
        return notes.map { note ->
            collection.addSpecimenAndPrint(note)
            // Each note is awaited before the next one is added, so the returned list follows the
            // order of the notes.
            app.waitUntil("specimen saved") { collection.uiState.value.lastSavedRecord?.notes == note }
            collection.uiState.value.lastSavedRecord!!
        }
    }

    /** A camera photo of the current site, filed under [specimenId] (null: the site itself). */
    fun photo(specimenId: String?): File = collection.createPhotoFile().also { file ->
        file.outputStream().use {
            // A 40 by 30 green JPEG at quality 90 is written, so the file holds a real image.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // A null specimenId files the photo under the site.
        collection.savePhotoWithTag(file.path, specimenId)
        app.idle()
    }

    /** Records a route through the given points, as the route logger service does while GPS moves. */
    fun route(name: String, vararg points: Pair<Double, Double>) {
        val context = app.activity.application
        val gps = shadowOf(app.activity.getSystemService(LocationManager::class.java))
        routes.startRecording(name)
        // Robolectric records the intent that startRecording sent but does not run the service, so
        // the service is built from that intent and its start command is run with start id 1.
        val service = Robolectric.buildService(RouteLoggerService::class.java, shadowOf(context).nextStartedService)
            .create().startCommand(0, 1)
        // Fixes sent before the service has a GPS listener would be lost, so points are fed only
        // once a listener is registered.
        app.waitUntil("route started") { gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty() }
        walk(points.toList())
        routes.stopRecording()
        // stopRecording sends another intent, and it is delivered to the same service as start id
        // 2.
        service.withIntent(shadowOf(context).nextStartedService).startCommand(0, 2)
        app.waitUntil("route finished") { routes.routeLogs.value.any { it.name == name && it.endTime != null } }
    }

    /** Feeds the recording route logger service [points], each stored before the next comes, as when walking. */
    fun walk(points: List<Pair<Double, Double>>) {
        // This throws unless a route is being recorded, which route arranges before calling walk.
        val id = RouteLoggerService.currentRouteLogId!!
        points.forEachIndexed { i, (lat, lon) ->
            fix(lat, lon, 10_000L * (i + 1))
            // The points are reloaded on every poll, and a count of i + 1 means this point is
            // stored before the next fix is sent.
            app.waitUntil("point stored") { routes.loadRoutePoints(id); routes.selectedRoutePoints.value.size == i + 1 }
        }
    }

    /** Deletes every site (with its media), every custom field (with its values) and every route. */
    fun emptyDatabase() {
        // Each location id is deleted once, even when several specimens share it.
        records.map { it.locationId }.distinct().forEach { collection.deleteLocationGroup(it) }
        settings.allCustomFieldDefs.value.forEach { settings.deleteCustomFieldDef(it) }
        routes.routeLogs.value.forEach { routes.deleteLog(it) }
        // The deletes are not awaited, so the three lists are polled until all of them are empty.
        app.waitUntil("database emptied") {
            records.isEmpty() && settings.allCustomFieldDefs.value.isEmpty() && routes.routeLogs.value.isEmpty()
        }
    }

    /** Pages of each print job so far, in job order. */
    fun printedPages(): List<Int> = printerOut.listFiles().orEmpty().filter { it.name.startsWith("job-") }.sortedBy { it.name }
        .map { job -> job.list().orEmpty().count { it.startsWith("page-") } }

    /** Ticks the [index]th checkbox of the screen (checkboxes carry no text to find them by). */
    fun tick(index: Int) {
        // Checkboxes are told apart by their position in the semantics tree, and an index past the
        // last one throws.
        app.allNodes().filter { SemanticsProperties.ToggleableState in it.config }[index]
            .config[SemanticsActions.OnClick].action!!.invoke()
        app.idle()
    }

    /**
     * Opens the first site card's menu. While a menu is open Compose keeps asking for frames under
     * Robolectric, so the looper never idles: it is run a bounded number of tasks instead.
     */
    fun openMenu() {
        var node: SemanticsNode? = app.allNodes().first { "メニュー" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
        // The node that carries the menu description may not be clickable itself, so the loop
        // climbs to the nearest ancestor with a click action; reaching the root without one
        // throws.
        while (node!!.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node.config[SemanticsActions.OnClick].action!!.invoke()
        val looper = shadowOf(Looper.getMainLooper())
        // At most 100 tasks are run, and a pass does nothing when nextScheduledTaskTime is zero.
        repeat(100) { if (looper.nextScheduledTaskTime != Duration.ZERO) looper.runOneTask() }
    }

    /** The stream a share sheet was last offered, or null when none was started since. */
    fun sharedUri(): Uri? = shadowOf(app.activity).nextStartedActivity
        ?.getParcelableExtra(android.content.Intent.EXTRA_INTENT, android.content.Intent::class.java)
        ?.getParcelableExtra(android.content.Intent.EXTRA_STREAM, Uri::class.java)

    /**
     * This throws when the resolver gives no stream for the uri.
     */
    fun bytes(uri: Uri): ByteArray = app.activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    /** Answers the system document picker the app started with [uri]. */
    fun pick(uri: Uri) {
        // Takes the next activity started for a result and answers it with RESULT_OK, with the uri
        // as its data.
        val picker = shadowOf(app.activity).nextStartedActivityForResult.intent
        shadowOf(app.activity).receiveResult(picker, android.app.Activity.RESULT_OK, android.content.Intent().setData(uri))
        app.idle()
    }
}
