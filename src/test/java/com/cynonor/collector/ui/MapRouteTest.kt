/*
 * Tests the osmdroid map tab and route logging on a device made offline, so only pins and lines
 * are drawn. mapView finds the MapView by walking the window's view tree. The pin test taps B's
 * marker at its drawn position and follows its window to the site detail. The route test starts
 * RouteLoggerService from the intent the view model sent, walks three GPS fixes, and checks the
 * distance, point count and drawn line.
 */
package com.cynonor.collector.ui

import android.Manifest
import android.location.Location
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.cynonor.collector.service.RouteLoggerService
import java.time.Duration
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The map tab (a pin per site) and route logging, with no tile server to reach. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapRouteTest {
    @get:Rule val tmp = TemporaryFolder()
    private val seeded by lazy { SeededApp(tmp.root) }
    private val app get() = seeded.app

    /**
     * The activity is closed before the seeded app.
     */
    @After fun close() { app.close(); seeded.close() }

    /** The device is offline: the map must show its pins and lines without tiles. */
    private fun offline() =
        shadowOf(app.activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    /**
     * Depth-first search from the decor view; it returns the first MapView found, or null while
     * none is showing.
     */
    private fun mapView(v: View = app.activity.window.decorView): MapView? =
        v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { mapView(g.getChildAt(it)) } }

    @Test
    fun mapShowsAPinPerSiteAndAPinOpensTheSiteDetail() {
        seeded.site(35.0, 135.0, "A1", "A2")
        seeded.collection.clearSession()
        val (b) = seeded.site(35.2, 135.3, "B1")
        offline()
        app.click("マップ")
        // One Marker per site: A and B give 2, however many specimens each has.
        app.waitUntil("a pin per site") { mapView()?.overlays?.count { it is Marker } == 2 }

        // The screen is drawn first (a pin learns where it stands when drawn), then a finger taps B's pin.
        app.screenshot(tmp.root.path + "/map.png")
        val map = mapView()!!
        // Pins are titled by location id.
        val pin = map.overlays.filterIsInstance<Marker>().single { it.title == b.locationId }
        // The pin stands on its point: the finger lands on the middle of its drawing.
        val at = map.projection.toPixels(pin.position, null)
        val x = at.x.toFloat()
        // The icon is drawn above its point, so half the icon's height upward is its middle.
        val y = at.y - pin.icon.intrinsicHeight / 2f
        val t = SystemClock.uptimeMillis()
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // A press and release 40 ms apart at the same point make a tap.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0))
        // Advances the main looper 500 ms so the map handles the tap and opens the pin's window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // B's window shows its single specimen.
        app.waitForText("標本 1 件")
        app.click("詳細を見る")
        app.waitForText("地点詳細")
        app.waitForText("地点ID: ${b.locationId}")
    }

    @Test
    fun routeStartedFromTheListRecordsTheFixesAndShowsDistancePointsAndLine() {
        val context = app.activity.application
        shadowOf(context).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS
        )
        offline()
        app.click("マップ")
        app.click("ルート記録")
        app.click("記録開始")
        // The view model starts the foreground service; Robolectric hands its intent to the real service.
        val service = Robolectric.buildService(RouteLoggerService::class.java, shadowOf(context).nextStartedService)
            .create().startCommand(0, 1)
        app.waitUntil("route log opened") { RouteLoggerService.currentRouteLogId != null }
        app.waitForText("記録中…")
        val gps = shadowOf(context.getSystemService(android.location.LocationManager::class.java))
        // Fixes are walked only after the service has registered for location updates, or they
        // would reach no listener.
        app.waitUntil("the service listens for fixes") { gps.getLocationUpdateListeners().isNotEmpty() }
        val points = listOf(35.0 to 135.0, 35.001 to 135.0, 35.001 to 135.001)
        seeded.walk(points)

        app.click("記録停止")
        service.withIntent(shadowOf(context).nextStartedService).startCommand(0, 2)
        var metres = 0.0
        val d = FloatArray(1)
        // Sums the distances between consecutive fixes. 0.001° of latitude is about 111 m, and
        // 0.001° of longitude at 35° is about 91 m, so roughly 202 m in all, which toInt truncates
        // for the expected text.
        points.zipWithNext { (a, b), (c, e) -> Location.distanceBetween(a, b, c, e, d); metres += d[0] }
        app.waitForText("${metres.toInt()} m　3 ポイント")

        // Opens the route entry in the list.
        app.click(app.texts().first { it.startsWith("ルート ") })
        app.waitForText("距離 ${metres.toInt()} m　3 ポイント")
        app.waitUntil("the route's line drawn through its fixes") {
            // The line passes through the fixes in the order they were walked.
            mapView()?.overlays?.filterIsInstance<Polyline>()?.singleOrNull()?.actualPoints?.map { it.latitude to it.longitude } == points
        }
    }
}
