/*
 * Shows one collecting location: a header built from its first specimen, the location's specimens
 * and its media, plus top bar actions to print every label and to export the location. Four view
 * model flows are collected once at the top and drive everything below. The two lists fill the
 * LazyColumn, while the print and export states switch on the progress bar, the result dialogs
 * and, for a finished export, a share step. Two remembered values hold screen-only state: whether
 * the export dialog is open, and which media item is awaiting delete confirmation. Each result
 * dialog clears its view model state when dismissed, and that cleared state is what removes it.
 */
package com.cynonor.collector.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.cynonor.collector.domain.model.SpecimenPhoto
import com.cynonor.collector.service.ExportState
import com.cynonor.collector.ui.viewmodel.BatchPrintState
import com.cynonor.collector.ui.viewmodel.LocationDetailViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.time.format.DateTimeFormatter

// ───────────────────────────────────────────────────────────────
// 地点詳細 画面
// 1地点の標本とメディア。標本の編集・削除、メディア削除、全ラベル印刷、エクスポート
// ───────────────────────────────────────────────────────────────
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LocationDetailScreen(
    onBack: () -> Unit,
    onSpecimenClick: (String) -> Unit,
    onMediaClick: (String, String, String, String?) -> Unit,
    viewModel: LocationDetailViewModel = hiltViewModel()
) {
    // Read here during composition because CompositionLocal values cannot be read inside the
    // LaunchedEffect's coroutine, and the effect needs it to share the exported file.
    val context = LocalContext.current
    // Collected for the whole screen: export and print read the flows' current values.
    val specimens by viewModel.specimens.collectAsState()
    // Feeds the media list and its count heading; each item's id must be unique because it is the
    // lazy list key.
    val photos by viewModel.photos.collectAsState()
    // Export progress, result and error all arrive through this one state, which the progress bar,
    // the share effect and the error dialog each read.
    val exportState by viewModel.exportState.collectAsState()
    // Printing shows the progress bar; Done and Error each open a ResultDialog further down.
    val batchPrintState by viewModel.batchPrintState.collectAsState()

    // Set by the share icon and reset by ExportDialog's dismiss callback.
    var showExportDialog by remember { mutableStateOf(false) }
    // Non-null while the delete confirmation is showing for that item; MediaRow's delete button
    // only sets it, so nothing is removed until the user confirms.
    var photoToDelete by remember { mutableStateOf<SpecimenPhoto?>(null) }

    // Keyed on exportState, so the effect restarts only when the state changes, and a Done value
    // shares its file once. Clearing it afterwards moves the state off Done, so the next finished
    // export arrives as a fresh change.
    LaunchedEffect(exportState) {
        // Copied to a local val because a delegated property cannot be smart cast to
        // ExportState.Done.
        val state = exportState
        if (state is ExportState.Done) {
            shareExportedFile(context, state.file)
            // Cleared only after the share call returns, so the file carried by the Done state is
            // used before the state is reset.
            viewModel.clearExportState()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("地点詳細") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "戻る")
                    }
                },
                actions = {
                    IconButton(onClick = { viewModel.printAllSpecimens() }) {
                        // Starts a print of every specimen at this location; its progress and
                        // outcome come back through batchPrintState.
                        Icon(Icons.Default.Print, contentDescription = "全標本ラベルを印刷")
                    }
                    IconButton(onClick = { showExportDialog = true }) {
                        // Only opens ExportDialog; the export starts when the dialog hands its
                        // choice to exportLocation.
                        Icon(Icons.Default.Share, contentDescription = "この地点をエクスポート")
                    }
                }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // One bar serves both jobs: it shows while either a batch print or an export is
            // running and goes away once both have left those states.
            if (batchPrintState is BatchPrintState.Printing || exportState is ExportState.InProgress) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            LazyColumn(
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                item {
                    // The first specimen stands in for the whole location. With an empty list the
                    // title falls back to the raw locationId, and the date, collector and
                    // coordinate lines are left out.
                    val first = specimens.firstOrNull()
                    Column(modifier = Modifier.padding(bottom = 8.dp)) {
                        Text(first?.displayLocation ?: viewModel.locationId, style = MaterialTheme.typography.titleMedium)
                        if (first != null) {
                            Text("採集日: ${first.collectionDate}　採集者: ${first.collectorName}", style = MaterialTheme.typography.bodySmall)
                            Text(
                                "緯度 %.5f　経度 %.5f".format(first.latitude, first.longitude) +
                                    (first.altitude?.let { "　標高 %.0fm".format(it) } ?: ""),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // The ID line shows even when displayLocation is present, so the raw
                        // identifier stays visible.
                        Text(
                            "地点ID: ${viewModel.locationId}",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                item { Text("標本（${specimens.size}件）", style = MaterialTheme.typography.titleSmall) }
                // Keying rows by id keeps each row's remembered state attached to its record when
                // specimens are added, removed or reordered; duplicate ids would make the lazy
                // list throw.
                items(specimens, key = { it.id }) { record ->
                    SpecimenRow(
                        specimen = record,
                        onPreview = { onSpecimenClick(record.id) },
                        onReprint = null,
                        onDelete = { viewModel.deleteRecord(record) },
                        onUpdate = { viewModel.updateRecord(it) },
                    )
                }
                item {
                    HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
                    Text("メディア（${photos.size}件）", style = MaterialTheme.typography.titleSmall)
                }
                // Tapping opens the preview with the file path, media type, location id and
                // specimen id, in that order; the delete button only stages the item for the
                // confirmation dialog below.
                items(photos, key = { it.id }) { photo ->
                    MediaRow(
                        photo = photo,
                        onClick = { onMediaClick(photo.filePath, photo.mediaType, photo.locationId, photo.specimenId) },
                        onDelete = { photoToDelete = photo },
                    )
                }
            }
        }
    }

    if (showExportDialog) {
        // The first lambda closes the dialog; the trailing one receives the dialog's export choice
        // and forwards it to exportLocation.
        ExportDialog({ showExportDialog = false }) { viewModel.exportLocation(it) }
    }

    // The pending item is cleared before deletePhoto is called, so the dialog closes on the next
    // recomposition without waiting for the deletion.
    photoToDelete?.let { photo ->
        AlertDialog(
            onDismissRequest = { photoToDelete = null },
            title = { Text("メディアを削除") },
            text = { Text("このファイルを削除しますか？") },
            confirmButton = {
                TextButton(onClick = { photoToDelete = null; viewModel.deletePhoto(photo) }) { Text("削除") }
            },
            dismissButton = { TextButton(onClick = { photoToDelete = null }) { Text("キャンセル") } }
        )
    }

    // A local val again allows the smart cast; Printing and the remaining states open no dialog.
    when (val state = batchPrintState) {
        is BatchPrintState.Done -> ResultDialog("印刷完了", state.message) { viewModel.clearBatchPrintState() }
        is BatchPrintState.Error -> ResultDialog("印刷エラー", state.message) { viewModel.clearBatchPrintState() }
        else -> Unit
    }
    (exportState as? ExportState.Error)?.let { state ->
        ResultDialog("エクスポート失敗", state.message) { viewModel.clearExportState() }
    }
}

/**
 * Built once and shared by every MediaRow; DateTimeFormatter is immutable, so one instance serves
 * all rows. The pattern gives a 24-hour time to the minute.
 */
private val takenAtFormat = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm")

/** A media item: thumbnail (photos) or type icon, its tag and time, and delete. */
@Composable
private fun MediaRow(photo: SpecimenPhoto, onClick: () -> Unit, onDelete: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.size(56.dp), contentAlignment = Alignment.Center) {
            // Only photos ask for a decoded thumbnail. The result is null while decoding and when
            // decoding fails, so the type icon below shows in those cases.
            val thumbnail = if (photo.isPhoto) rememberThumbnail(photo.filePath) else null
            when {
                // Branch order matters: a thumbnail wins, then the video and audio icons, and a
                // photo without a thumbnail falls through to the generic image icon.
                thumbnail != null -> Image(
                    bitmap = thumbnail,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )
                photo.isVideo -> Icon(Icons.Default.Videocam, contentDescription = "動画")
                photo.isAudio -> Icon(Icons.Default.Mic, contentDescription = "音声")
                else -> Icon(Icons.Default.Image, contentDescription = "写真")
            }
        }
        // weight(1f) lets the text take the width left after the 56dp box and the delete button.
        Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
            // Follows the same order as the icon choice, so anything that is neither video nor
            // audio is labelled as a photo.
            val kind = when {
                photo.isVideo -> "動画"
                photo.isAudio -> "音声"
                else -> "写真"
            }
            Text("$kind　${photo.tagLabel}")
            Text(photo.takenAt.format(takenAtFormat), style = MaterialTheme.typography.bodySmall)
        }
        IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, contentDescription = "削除") }
    }
}

/** Decodes a small copy of a photo off the main thread; null while loading or if unreadable. */
@Composable
private fun rememberThumbnail(path: String): ImageBitmap? {
    // produceState starts at null and reruns its block whenever path changes; leaving composition
    // cancels a decode that is still running.
    val bitmap by produceState<ImageBitmap?>(null, path) {
        value = withContext(Dispatchers.IO) {
            // inSampleSize 8 decodes one eighth of the width and height, so a 4000×3000 photo
            // becomes 500×375. decodeFile returns null for an unreadable file, and the ?. keeps
            // that null.
            BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = 8 })?.asImageBitmap()
        }
    }
    return bitmap
}
