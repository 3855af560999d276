package com.cynonor.collector.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Route
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.hilt.navigation.compose.hiltViewModel
import com.cynonor.collector.ui.viewmodel.CollectionViewModel
import com.cynonor.collector.ui.viewmodel.SettingsViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.osmdroid.tileprovider.tilesource.ITileSource
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

// ───────────────────────────────────────────────────────────────
// マップ 画面
// 全地点をピンで表示。ピンをタップすると地点情報、詳細を開ける
// ───────────────────────────────────────────────────────────────
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AllLocationsMapScreen(
    onLocationClick: (String) -> Unit,
    onRouteLogListClick: () -> Unit,
    viewModel: CollectionViewModel = hiltViewModel(),
    settingsViewModel: SettingsViewModel = hiltViewModel()
) {
    val records              by viewModel.allRecords.collectAsState(initial = emptyList())
    val firstPhotoByLocation by viewModel.firstPhotoByLocation.collectAsState()
    val mapTileSource        by settingsViewModel.mapTileSource.collectAsState()
    val mapPinStyle          by settingsViewModel.mapPinStyle.collectAsState()
    val showThumbnails       by settingsViewModel.showThumbnails.collectAsState()

    // Records come newest first, so the first group is the most recent site.
    val groups = remember(records) {
        records.groupBy { it.locationId }.map { (locationId, specimens) -> MapLocationGroup(locationId, specimens) }
    }
    // 選択中の地点（ピンのタップで設定）
    var selectedLocationId by remember { mutableStateOf<String?>(null) }
    val selectedGroup = groups.firstOrNull { it.locationId == selectedLocationId }

    val context = LocalContext.current
    // Thumbnails are decoded off the main thread; a file that is no image (video, audio) or is
    // gone decodes to null and keeps the plain pin.
    val thumbnailSizePx = (40 * context.resources.displayMetrics.density).toInt()
    val thumbnails by produceState(emptyMap<String, Bitmap>(), firstPhotoByLocation, showThumbnails) {
        value = if (!showThumbnails) emptyMap() else withContext(Dispatchers.IO) {
            firstPhotoByLocation.mapNotNull { (locationId, photo) ->
                decodeThumbnail(photo.filePath, thumbnailSizePx)?.let { locationId to it }
            }.toMap()
        }
    }

    val mapView = remember {
        MapView(context).apply {
            setMultiTouchControls(true)
            controller.setZoom(5.0)
        }
    }
    MapViewLifecycle(mapView)
    // Centres on the newest site once there is one; later changes keep the user's view.
    LaunchedEffect(groups.isEmpty()) {
        groups.firstOrNull()?.representativeRecord?.let {
            mapView.controller.setZoom(12.0)
            mapView.controller.setCenter(GeoPoint(it.latitude, it.longitude))
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("マップ") },
                actions = {
                    TextButton(onClick = onRouteLogListClick) {
                        Icon(Icons.Filled.Route, contentDescription = null)
                        Text("ルート記録", modifier = Modifier.padding(start = 4.dp))
                    }
                }
            )
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            AndroidView(
                factory = { mapView },
                modifier = Modifier.fillMaxSize(),
                update = { map ->
                    map.setTileSource(tileSourceFor(mapTileSource))
                    map.overlays.removeAll { it is Marker }
                    groups.forEach { group ->
                        val record = group.representativeRecord
                        val marker = Marker(map)
                        marker.position = GeoPoint(record.latitude, record.longitude)
                        marker.title = group.locationId
                        val thumbnail = thumbnails[group.locationId]
                        when {
                            thumbnail != null -> {
                                marker.icon = BitmapDrawable(map.resources, thumbnail)
                                marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                            }
                            mapPinStyle.equals("dot", ignoreCase = true) -> {
                                marker.icon = dotDrawable(map.resources.displayMetrics.density)
                                marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                            }
                            else -> marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                        }
                        marker.setOnMarkerClickListener { _, _ ->
                            selectedLocationId = group.locationId
                            true
                        }
                        map.overlays.add(marker)
                    }
                    map.invalidate()
                }
            )

            if (groups.isEmpty()) {
                Text(
                    "記録された地点はありません",
                    modifier = Modifier.align(Alignment.TopCenter).padding(16.dp),
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            // 選択した地点の情報カード
            selectedGroup?.let { group ->
                Card(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(12.dp)) {
                    Column(
                        modifier = Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text(group.locationId, fontWeight = FontWeight.Bold)
                        Text(group.address, style = MaterialTheme.typography.bodySmall)
                        Text(
                            buildString {
                                append(group.date)
                                group.altitude?.let { append("　標高 ${it.toInt()} m") }
                                append("　標本 ${group.specimens.size} 件")
                            },
                            style = MaterialTheme.typography.bodySmall
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.End
                        ) {
                            TextButton(onClick = { selectedLocationId = null }) { Text("閉じる") }
                            Button(onClick = { onLocationClick(group.locationId) }) { Text("詳細を見る") }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The stored name matched against osmdroid's own tile source names, ignoring case ("MAPNIK"
 * finds "Mapnik"); an unknown name such as "osm" falls back to the OpenStreetMap standard map.
 */
private fun tileSourceFor(name: String): ITileSource =
    TileSourceFactory.getTileSources().firstOrNull { it.name().equals(name, ignoreCase = true) }
        ?: TileSourceFactory.MAPNIK

/** The "dot" pin style: a small filled circle instead of the pin drawing. */
private fun dotDrawable(density: Float): ShapeDrawable {
    val size = (16 * density).toInt()
    return ShapeDrawable(OvalShape()).apply {
        intrinsicWidth = size
        intrinsicHeight = size
        paint.color = android.graphics.Color.rgb(0xD3, 0x2F, 0x2F)
    }
}

/** Decodes a photo at sizePx on its long side, so many pins don't hold full-size bitmaps. */
private fun decodeThumbnail(filePath: String, sizePx: Int): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(filePath, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    var sample = 1
    while (bounds.outWidth / (sample * 2) >= sizePx && bounds.outHeight / (sample * 2) >= sizePx) sample *= 2
    val bitmap = BitmapFactory.decodeFile(filePath, BitmapFactory.Options().apply { inSampleSize = sample })
        ?: return null
    val scale = sizePx.toFloat() / maxOf(bitmap.width, bitmap.height)
    return Bitmap.createScaledBitmap(
        bitmap,
        (bitmap.width * scale).toInt().coerceAtLeast(1),
        (bitmap.height * scale).toInt().coerceAtLeast(1),
        true
    )
}
