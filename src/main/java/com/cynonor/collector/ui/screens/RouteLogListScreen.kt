/*
 * Lists stored route logs and starts or stops recording through RouteLogViewModel, redrawing
 * whenever its routeLogs and isRecording flows emit. Starting goes through a runtime permission
 * check. If every permission is already held, recording starts at once; otherwise the request's
 * result callback starts it when either location permission was granted. Deleting takes two steps:
 * the trash icon stores the log in deleteTarget, which opens a confirmation dialog, and only
 * confirming calls deleteLog. Three internal helpers at the end format start time, distance and
 * duration, and the route map screen uses them too.
 */
package com.cynonor.collector.ui.screens

import android.Manifest
import android.os.Build
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.cynonor.collector.domain.model.RouteLog
import com.cynonor.collector.ui.viewmodel.RouteLogViewModel
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// ───────────────────────────────────────────────────────────────
// ルート記録 一覧画面
// 記録の開始／停止、記録済みルートの一覧・削除
// ───────────────────────────────────────────────────────────────
@OptIn(ExperimentalPermissionsApi::class, ExperimentalMaterial3Api::class)
@Composable
fun RouteLogListScreen(
    onBack: () -> Unit,
    onRouteLogClick: (String) -> Unit,
    viewModel: RouteLogViewModel = hiltViewModel()
) {
    // collectAsState turns each view-model flow into Compose state, so every new emission
    // recomposes the screen.
    val routeLogs   by viewModel.routeLogs.collectAsState()
    val isRecording by viewModel.isRecording.collectAsState()

    // The location service needs a location grant; the notification grant only makes the
    // recording notice visible, so its refusal does not block recording.
    val permissionNames = remember {
        // remember builds the list once, so the permission state below always receives the same
        // names. POST_NOTIFICATIONS is a runtime permission only from API 33, so it is left out of
        // the request on older devices.
        buildList {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.ACCESS_COARSE_LOCATION)
            if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    // The callback receives a map from permission name to its grant result. A fine or coarse grant
    // is enough, and the notification result is ignored. If both location permissions are refused,
    // nothing starts and the start button stays shown.
    val permissions = rememberMultiplePermissionsState(permissionNames) { result ->
        if (result[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            result[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        ) viewModel.startRecording()
    }

    // 削除確認中のルート
    var deleteTarget by remember { mutableStateOf<RouteLog?>(null) }
    // The dialog exists only while deleteTarget is non-null. Dismissing, cancelling and confirming
    // all reset it to null, and confirming first deletes the captured target.
    deleteTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            title = { Text("ルートを削除") },
            text = { Text("「${target.name}」を削除しますか？") },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteLog(target)
                    deleteTarget = null
                }) { Text("削除") }
            },
            dismissButton = { TextButton(onClick = { deleteTarget = null }) { Text("キャンセル") } }
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("ルート記録") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "戻る")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The view model's global isRecording flag chooses between the stop and start buttons,
            // not any single log's own flag.
            if (isRecording) {
                // The error colour marks stopping as the action that ends an active recording.
                Button(
                    onClick = { viewModel.stopRecording() },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                ) {
                    // The icon has no description because the text beside it already labels the
                    // button.
                    Icon(Icons.Filled.Stop, contentDescription = null)
                    Text("記録停止", modifier = Modifier.padding(start = 8.dp))
                }
            } else {
                Button(
                    onClick = {
                        // Asking again also covers an already granted location with notifications
                        // still unasked; the result callback then starts the recording.
                        if (permissions.allPermissionsGranted) viewModel.startRecording()
                        else permissions.launchMultiplePermissionRequest()
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Icon(Icons.Filled.PlayArrow, contentDescription = null)
                    Text("記録開始", modifier = Modifier.padding(start = 8.dp))
                }
            }

            // The empty message appears above the list; the LazyColumn is still composed but has
            // no items.
            if (routeLogs.isEmpty()) {
                Text(
                    "記録されたルートはありません",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keying by id keeps each item's composition tied to its log when the list changes
                // or an entry is deleted. Compose requires these keys to be unique within the
                // list.
                items(routeLogs, key = { it.id }) { log ->
                    Card(
                        modifier = Modifier.fillMaxWidth().clickable { onRouteLogClick(log.id) }
                    ) {
                        Row(
                            modifier = Modifier.padding(start = 12.dp, top = 8.dp, bottom = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // weight(1f) takes the remaining width, so the delete button keeps its
                            // full size at the right end. The row has no end padding because the
                            // IconButton brings its own touch area.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(log.name, fontWeight = FontWeight.Bold)
                                Text(routeStartText(log.startTime), style = MaterialTheme.typography.bodySmall)
                                // A log that is still recording shows only 記録中… in the error
                                // colour. A finished log shows distance, point count and duration,
                                // separated by full-width spaces.
                                Text(
                                    if (log.isRecording) "記録中…"
                                    else "${routeDistanceText(log.totalDistanceMeters)}　" +
                                        "${log.pointCount} ポイント　${routeDurationText(log.durationMs)}",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = if (log.isRecording) MaterialTheme.colorScheme.error
                                            else MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                            // This only marks the log for deletion; nothing is removed until the
                            // dialog is confirmed.
                            IconButton(onClick = { deleteTarget = log }) {
                                Icon(Icons.Filled.Delete, contentDescription = "削除")
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Converts epoch milliseconds to the device's current time zone. For example, 0 in a UTC zone
 * gives "1970/01/01 00:00". The formatter is built anew on every call.
 */
internal fun routeStartText(startTime: Long): String =
    Instant.ofEpochMilli(startTime).atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm"))

/** Metres below 1 km, kilometres with two decimals above. */
internal fun routeDistanceText(meters: Double): String =
    if (meters >= 1000) String.format(Locale.US, "%.2f km", meters / 1000)
    else "${meters.toInt()} m"

/**
 * Integer division truncates at every step, and seconds are dropped once the total reaches an
 * hour. For example, 3,725,000 ms is 62 minutes, giving "1時間2分". 125,000 ms is 2 minutes with 125
 * % 60 = 5 seconds, giving "2分5秒".
 */
internal fun routeDurationText(durationMs: Long): String {
    val totalMinutes = durationMs / 60_000
    return if (totalMinutes >= 60) "${totalMinutes / 60}時間${totalMinutes % 60}分"
           else "${totalMinutes}分${durationMs / 1000 % 60}秒"
}
