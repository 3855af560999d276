package com.cynonor.collector.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.cynonor.collector.ui.screens.MapViewLifecycle
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

/**
 * 地図で地点を修正するピッカー。
 * The point under the centre cross is the chosen one: the user drags the map, not a pin, and
 * confirming hands the map centre to onConfirm.
 */
@Composable
fun MapPickerView(
    initialLat: Double,
    initialLon: Double,
    modifier: Modifier = Modifier,
    onConfirm: (Double, Double) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val mapView = remember {
        MapView(context).apply {
            setMultiTouchControls(true)
            controller.setZoom(17.0)
            controller.setCenter(GeoPoint(initialLat, initialLon))
        }
    }
    MapViewLifecycle(mapView)

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Box(modifier = modifier) {
            AndroidView(factory = { mapView }, modifier = Modifier.matchParentSize())
            // 中央の十字（地図の中心 = 修正後の地点）
            Icon(
                Icons.Filled.Add,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.error,
                modifier = Modifier.align(Alignment.Center).size(36.dp)
            )
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onDismiss, modifier = Modifier.weight(1f)) { Text("閉じる") }
            Button(
                onClick = {
                    val center = mapView.mapCenter
                    onConfirm(center.latitude, center.longitude)
                },
                modifier = Modifier.weight(1f)
            ) { Text("この地点に修正") }
        }
    }
}
