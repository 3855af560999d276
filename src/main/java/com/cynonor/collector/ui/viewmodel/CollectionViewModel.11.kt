package com.cynonor.collector.ui.viewmodel

import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynonor.collector.data.CollectionRepository
import com.cynonor.collector.domain.model.SpecimenPhoto
import com.cynonor.collector.service.ExportState
import com.cynonor.collector.service.HandsFreeManager
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class CollectionViewModel : ViewModel() {

    private val repository = CollectionRepository.getInstance()
    private val context = com.cynonor.collector.FieldLabelCollectorApp.getInstance()
    private val handsFreeManager = HandsFreeManager(context)

    private val _uiState = MutableStateFlow(CollectionUiState())
    private val _hfActive = MutableStateFlow(false)
    val exportState: StateFlow<ExportState> = repository.exportState

    // ── Audio / Video recording ──────────────────────────────────────────────
    private var mediaRecorder: MediaRecorder? = null
    private var audioRecordingFile: File? = null
    private val _isRecordingAudio = MutableStateFlow(false)

    fun saveVideo(filePath: String, specimenId: String?) {
        val session = _uiState.value.currentSession ?: return
        viewModelScope.launch {
            val photo = SpecimenPhoto(
                id            = UUID.randomUUID().toString(),
                localFilePath = filePath,
                locationId    = session.locationId,
                specimenId    = specimenId,
                mediaType     = "video"
            )
            repository.savePhoto(photo)
        }
        if (_hfActive.value) {
            // Hands-free calls are posted to the main looper.
            Handler(Looper.getMainLooper()).post {
                handsFreeManager.clearCameraFlag()
                val jp = handsFreeManager.language == "ja"
                handsFreeManager.speakAndResume(if (jp) "動画を保存しました。" else "Video saved.")
            }
        }
    }

    fun startAudioRecording() {
        // Only one recording at a time; a second call would replace the recorder and file of the
        // first.
        if (_isRecordingAudio.value) return
        val dir = File(context.filesDir, "audio").also { it.mkdirs() }
        val file = File(dir, "${UUID.randomUUID()}.m4a")
        audioRecordingFile = file
        try {
            // API 31 and later take the context constructor; older versions only have the
            // deprecated no-argument one.
            val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
            recorder.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                // MPEG-4 with AAC at 44.1 kHz and 128 kbps matches the .m4a extension.
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioSamplingRate(44100)
                setAudioEncodingBitRate(128000)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
            mediaRecorder = recorder
            _isRecordingAudio.value = true
        } catch (e: Exception) {
            Log.e("CollectionViewModel", "startAudioRecording failed", e)
            // Clearing the file here makes a later stopAudioRecordingGetPath() return null, and
            // the recording flag stays false.
            audioRecordingFile = null
        }
    }

    fun stopAudioRecordingGetPath(): String? {
        val recorder = mediaRecorder ?: return null
        val file     = audioRecordingFile ?: return null
        try {
            recorder.apply { stop(); release() }
        } catch (e: Exception) {
            Log.e("CollectionViewModel", "stopAudioRecording failed", e)
        } finally {
            // Reset in finally so that a throwing stop() still clears the guard and lets the next
            // recording start.
            mediaRecorder      = null
            audioRecordingFile = null
            _isRecordingAudio.value = false
        }
        // A path comes back only for a file that exists and is non-empty, so a failed or very
        // short recording yields null and nothing is saved.
        return file.takeIf { it.exists() && it.length() > 0 }?.absolutePath
    }

    fun saveAudioRecording(filePath: String, specimenId: String?) {
        val session = _uiState.value.currentSession ?: return
        viewModelScope.launch {
            val photo = SpecimenPhoto(
                id            = UUID.randomUUID().toString(),
                localFilePath = filePath,
                locationId    = session.locationId,
                specimenId    = specimenId,
                mediaType     = "audio"
            )
            repository.savePhoto(photo)
        }
    }

    fun stopAudioRecording(specimenId: String?) {
        val path = stopAudioRecordingGetPath() ?: return
        saveAudioRecording(path, specimenId)
    }

    fun saveAudioRecordingForHF(filePath: String) {
        val latestSession = _uiState.value.currentSession
        if (latestSession == null) {
            // Without a session the recording cannot be filed, so it is deleted; the camera flag
            // is still cleared on the main looper.
            File(filePath).delete()
            Handler(Looper.getMainLooper()).post { handsFreeManager.clearCameraFlag() }
            return
        }
        // The most recently numbered specimen is nextSpecimenNumber - 1. With locationId "L7" and
        // nextSpecimenNumber 4 this gives "L7-03"; at 1, no specimen exists yet, so the recording
        // attaches to the location only.
        val latestNum = latestSession.nextSpecimenNumber - 1
        val latestSpecimenId = if (latestNum >= 1)
            "${latestSession.locationId}-%02d".format(latestNum) else null
        viewModelScope.launch {
            val photo = SpecimenPhoto(
                id            = UUID.randomUUID().toString(),
                localFilePath = filePath,
                locationId    = latestSession.locationId,
                specimenId    = latestSpecimenId,
                mediaType     = "audio"
            )
            repository.savePhoto(photo)
        }
        Handler(Looper.getMainLooper()).post {
            handsFreeManager.clearCameraFlag()
            val jp = handsFreeManager.language == "ja"
            handsFreeManager.speakAndResume(if (jp) "録音を保存しました。" else "Audio recording saved.")
        }
    }

    fun cancelAudioRecording() {
        // Errors from stopping are ignored because the partial file is deleted anyway.
        try { mediaRecorder?.apply { stop(); release() } } catch (_: Exception) {}
        mediaRecorder      = null
        audioRecordingFile?.delete()
        audioRecordingFile = null
        _isRecordingAudio.value = false
    }

    override fun onCleared() {
        super.onCleared()
        // Releases the microphone and discards any unfinished file when the view model goes away.
        cancelAudioRecording()
    }

    fun saveSpecimenFieldValue(fieldDefId: String, specimenId: String, value: String) {
        val locationId = _uiState.value.currentSession?.locationId ?: return
        viewModelScope.launch {
            repository.saveSpecimenFieldValue(fieldDefId, specimenId, locationId, value)
        }
    }

    fun saveLocationFieldValue(fieldDefId: String, value: String) {
        val locationId = _uiState.value.currentSession?.locationId ?: return
        viewModelScope.launch {
            repository.saveLocationFieldValue(fieldDefId, locationId, value)
        }
    }

}
