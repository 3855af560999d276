/*
 * Shows one media file on its own screen and picks a viewer from the mediaType string: a VideoView
 * for "video", an audio player for "audio" and a decoded bitmap for any other value. The path and
 * type arrive as parameters. The view model supplies the ids for the title and, once loaded, the
 * location record shown as a caption under the media. Each viewer frees what it holds when it
 * leaves composition: the VideoView stops playback on release, and the MediaPlayer is released on
 * dispose.
 */
package com.cynonor.collector.ui.screens

import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.hilt.navigation.compose.hiltViewModel
import com.cynonor.collector.ui.viewmodel.MediaPreviewViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ───────────────────────────────────────────────────────────────
// メディアプレビュー 画面
// 写真の全画面表示／動画・音声の再生。地点情報をキャプションに表示
// ───────────────────────────────────────────────────────────────
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MediaPreviewScreen(
    filePath: String,
    mediaType: String,
    onBack: () -> Unit,
    viewModel: MediaPreviewViewModel = hiltViewModel()
) {
    // Null until the view model has it; the caption below stays hidden until then.
    val locationRecord by viewModel.locationRecord.collectAsState()

    // The title uses specimenId and falls back to locationId when specimenId is blank, meaning
    // empty or only whitespace.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(viewModel.specimenId.ifBlank { viewModel.locationId }) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "戻る")
                    }
                }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // weight(1f) gives the media all the height the caption does not need, so the caption
            // sits at the bottom.
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Anything other than the exact strings "video" and "audio" is treated as a photo.
                when (mediaType) {
                    "video" -> AndroidView(
                        factory = { ctx ->
                            VideoView(ctx).apply {
                                // Anchoring the controller to this VideoView places its play,
                                // pause and seek controls over the video.
                                setMediaController(MediaController(ctx).also { it.setAnchorView(this) })
                                setVideoPath(filePath)
                                // Playback begins by itself as soon as the file is prepared.
                                setOnPreparedListener { start() }
                            }
                        },
                        onRelease = { it.stopPlayback() },
                        modifier = Modifier.fillMaxWidth()
                    )
                    "audio" -> AudioPlayer(filePath)
                    else -> PhotoView(filePath)
                }
            }
            locationRecord?.let { record ->
                Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                    Text(record.displayLocation, style = MaterialTheme.typography.titleMedium)
                    Text("採集日: ${record.collectionDate}　採集者: ${record.collectorName}", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/** Full-size photo, scaled down on decode so the longer side stays within 2048 px. */
@Composable
private fun PhotoView(filePath: String) {
    // Three states: null while decoding, a success holding the bitmap, or a failure or null bitmap
    // when the file could not be read. runCatching turns a thrown error into the failure.
    val state by produceState<Result<ImageBitmap?>?>(null, filePath) {
        value = withContext(Dispatchers.IO) {
            runCatching {
                // inJustDecodeBounds only reads the dimensions into outWidth and outHeight,
                // without allocating any pixels.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(filePath, bounds)
                var sample = 1
                // Doubles the sample until the longer side fits: 6000×4000 goes 6000, 3000, 1500
                // and stops at sample 4, giving a 1500×1000 bitmap. An unreadable file leaves the
                // bounds at -1, so the sample stays 1 and the next decode yields null.
                while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 2048) sample *= 2
                BitmapFactory.decodeFile(filePath, BitmapFactory.Options().apply { inSampleSize = sample })
                    ?.asImageBitmap()
            }
        }
    }
    // A local copy lets the nullable delegated state be smart cast.
    val result = state
    val bitmap = result?.getOrNull()
    when {
        result == null -> CircularProgressIndicator()
        bitmap != null -> Image(
            bitmap = bitmap,
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = Modifier.fillMaxSize()
        )
        else -> Text("画像を読み込めません")
    }
}

/** Play / pause of a recording; the player is released when the screen goes. */
@Composable
private fun AudioPlayer(filePath: String) {
    // Keyed on filePath, so a new path builds a new player; a failure in setDataSource or prepare
    // gives null, which shows the error text.
    val player = remember(filePath) {
        runCatching { MediaPlayer().apply { setDataSource(filePath); prepare() } }.getOrNull()
    }
    var playing by remember { mutableStateOf(false) }
    // Keyed on the player, so replacing it disposes and releases the old one before the new
    // listener is set.
    DisposableEffect(player) {
        // Resets the button to 再生 when the recording ends; pressing it again then plays from the
        // beginning.
        player?.setOnCompletionListener { playing = false }
        onDispose { player?.release() }
    }
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Icon(Icons.Default.Mic, contentDescription = null, modifier = Modifier.size(96.dp))
        if (player == null) {
            Text("音声を再生できません")
        } else {
            // playing flips after the call, so the label always names the action the next tap
            // performs.
            Button(onClick = {
                if (playing) player.pause() else player.start()
                playing = !playing
            }) { Text(if (playing) "一時停止" else "再生") }
        }
    }
}
