/*
 * Draws one recorded route as a line on an osmdroid map, with a summary card laid over the bottom.
 * It finds the route's metadata in routeLogs and asks the view model to load the route's points.
 * While the logger service reports this route as current, it switches to the live point list
 * instead. The MapView and Polyline are created once and kept across recompositions, and
 * AndroidView's update step pushes each new point list into the line and redraws. When the screen
 * leaves composition, the view model's selected route is cleared.
 */
package com.cynonor.collector.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.hilt.navigation.compose.hiltViewModel
import com.cynonor.collector.service.RouteLoggerService
import com.cynonor.collector.ui.viewmodel.RouteLogViewModel
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polyline

// ───────────────────────────────────────────────────────────────
// ルート地図 画面
// 1本のルートを線で表示し、距離・ポイント数を示す
// ───────────────────────────────────────────────────────────────
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RouteMapScreen(
    routeLogId: String,
    onBack: () -> Unit,
    viewModel: RouteLogViewModel = hiltViewModel()
) {
    val routeLogs           by viewModel.routeLogs.collectAsState()
    val selectedRoutePoints by viewModel.selectedRoutePoints.collectAsState()
    val currentRoutePoints  by viewModel.currentRoutePoints.collectAsState()
    // This is null while the id is not in the collected list. The title then falls back to "ルート",
    // and the card shows that the route was not found.
    val routeLog = routeLogs.firstOrNull { it.id == routeLogId }

    // Loads again when recording of this route ends, so the finished route shows every point.
    LaunchedEffect(routeLogId, routeLog?.isRecording) { viewModel.loadRoutePoints(routeLogId) }
    // With Unit as the key, onDispose runs only when the screen leaves composition, not when
    // routeLogId changes.
    DisposableEffect(Unit) { onDispose { viewModel.clearSelectedRoute() } }

    // While this route is being recorded, the polled live points are newer than the loaded ones.
    val points = if (RouteLoggerService.currentRouteLogId == routeLogId && currentRoutePoints.isNotEmpty())
        currentRoutePoints else selectedRoutePoints
    // The points are mapped to GeoPoints again only when a new points list instance arrives.
    val geoPoints = remember(points) { points.map { GeoPoint(it.latitude, it.longitude) } }

    val context = LocalContext.current
    // One MapView lives for the life of this composition, and the zoom of 5.0 applies only until
    // the route is fitted.
    val mapView = remember {
        MapView(context).apply {
            setMultiTouchControls(true)
            controller.setZoom(5.0)
        }
    }
    // The overlay is added inside remember so that recompositions never stack duplicate lines. The
    // line is a 10-pixel stroke in the RGB colour 0x19, 0x76, 0xD2.
    val polyline = remember {
        Polyline(mapView).apply {
            outlinePaint.color = android.graphics.Color.rgb(0x19, 0x76, 0xD2)
            outlinePaint.strokeWidth = 10f
            mapView.overlays.add(this)
        }
    }
    MapViewLifecycle(mapView)
    // Fits the route once its points arrive; live updates afterwards keep the user's view.
    LaunchedEffect(geoPoints.isEmpty()) {
        if (geoPoints.isEmpty()) return@LaunchedEffect
        // fromGeoPointsSafe gives the box enclosing all the points. In the calls below, false
        // turns off animation and 64 is the border in pixels kept around the route.
        val box = BoundingBox.fromGeoPointsSafe(geoPoints)
        // zoomToBoundingBox needs the view's size, which exists only after its first layout.
        if (mapView.isLayoutOccurred) mapView.zoomToBoundingBox(box, false, 64)
        else mapView.addOnFirstLayoutListener { _, _, _, _, _ -> mapView.zoomToBoundingBox(box, false, 64) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(routeLog?.name ?: "ルート") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "戻る")
                    }
                }
            )
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The factory returns the remembered view instead of creating one, so the effects
            // above and the drawn map share one instance. update runs after every recomposition
            // that changes geoPoints.
            AndroidView(
                factory = { mapView },
                modifier = Modifier.fillMaxSize(),
                update = { map ->
                    polyline.setPoints(geoPoints)
                    map.invalidate()
                }
            )
            Card(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(12.dp)) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // The not-found case covers an id that is missing from routeLogs, for example
                    // one that was deleted or has not been emitted yet.
                    if (routeLog == null) {
                        Text("ルートが見つかりません")
                    } else {
                        Text(routeStartText(routeLog.startTime), style = MaterialTheme.typography.bodySmall)
                        // Distance and count are stored when the log is finished; until then the
                        // count is that of the points recorded so far.
                        Text(
                            if (routeLog.isRecording) "記録中…　${points.size} ポイント"
                            else "距離 ${routeDistanceText(routeLog.totalDistanceMeters)}　" +
                                "${routeLog.pointCount} ポイント　${routeDurationText(routeLog.durationMs)}",
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }
        }
    }
}
