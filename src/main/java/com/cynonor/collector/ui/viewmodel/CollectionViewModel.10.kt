package com.cynonor.collector.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynonor.collector.data.CollectionRepository
import com.cynonor.collector.domain.model.CollectionRecord
import com.cynonor.collector.domain.model.SpecimenPhoto
import com.cynonor.collector.service.HandsFreeManager
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CollectionViewModel(
    private val repository: CollectionRepository,
    private val context: Context,
    val handsFreeManager: HandsFreeManager,
) : ViewModel() {

    private val _uiState = MutableStateFlow(CollectionUiState())

    private val _hfActive = MutableStateFlow(false)

    fun deleteRecord(record: CollectionRecord) {
        viewModelScope.launch { repository.deleteRecord(record) }
    }

    fun updateRecord(record: CollectionRecord) {
        viewModelScope.launch { repository.updateRecord(record) }
    }

    /**
     * Photo files are deleted first because their paths are read from records that
     * deleteByLocationId removes. A failed file delete is ignored and the records are still
     * removed.
     */
    fun deleteLocationGroup(locationId: String) {
        viewModelScope.launch {
            // Delete photo files from disk before removing DB records
            repository.getPhotosByLocationId(locationId).forEach { photo ->
                java.io.File(photo.filePath).delete()
            }
            repository.deleteByLocationId(locationId)
        }
    }

    fun updateLocationCollector(locationId: String, collectorName: String) {
        viewModelScope.launch {
            repository.updateLocationCollector(locationId, collectorName)
        }
    }

    /** Creates a new, uniquely named .jpg file in the app's photos directory. */
    fun createPhotoFile(): java.io.File {
        // mkdirs is harmless when the directory already exists. A random UUID name keeps new
        // captures from overwriting earlier files.
        val dir = java.io.File(context.filesDir, "photos").also { it.mkdirs() }
        return java.io.File(dir, UUID.randomUUID().toString() + ".jpg")
    }

    /** Stores the captured photo path pending tag resolution. */
    fun onPhotoCaptured(filePath: String) {
        _uiState.update { it.copy(pendingTagPhotoPath = filePath) }
    }

    /** Saves the photo tagged to the given specimen. */
    fun savePhotoWithTag(filePath: String, specimenId: String?) {
        // The session is read before launching, so the save uses the session current at the call.
        // With no session, nothing is saved and the file stays on disk.
        val session = _uiState.value.currentSession ?: return
        viewModelScope.launch { savePhotoWithTagTask(filePath, session, specimenId, this@CollectionViewModel) }
    }

    /** Saves the photo for the current location with no tag. */
    fun savePhotoForLocation(filePath: String) {
        val session = _uiState.value.currentSession ?: return
        viewModelScope.launch { savePhotoForLocationTask(filePath, session, this@CollectionViewModel) }
    }

    /** Saves the photo tagged to the latest specimen of the current session. */
    fun savePhotoForLatestSpecimen(filePath: String) {
        val session = _uiState.value.currentSession ?: return
        viewModelScope.launch { savePhotoForLatestSpecimenTask(session, filePath, this@CollectionViewModel) }
    }

    /** Deletes the pending photo file and clears the pending path. */
    fun cancelPhoto() {
        // With no pending photo this does nothing. The file is deleted before the path is cleared,
        // so the path is never dropped while its file remains.
        val path = _uiState.value.pendingTagPhotoPath ?: return
        java.io.File(path).delete()
        _uiState.update { it.copy(pendingTagPhotoPath = null) }
        if (_hfActive.value) {
            // Posted to the main looper so the camera flag and the spoken reply run on the main
            // thread, whatever thread calls this.
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                handsFreeManager.clearCameraFlag()
                handsFreeManager.speakAndResume(
                    if (handsFreeManager.language == "ja") "写真をキャンセルしました。" else "Photo cancelled.",
                )
            }
        }
    }

    /** Handles cancelling the camera. */
    fun onCameraCancel() {
        // Spoken feedback is given only while hands-free mode is active. Otherwise the flag is
        // cleared at once on the calling thread.
        if (_hfActive.value) {
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                handsFreeManager.clearCameraFlag()
                handsFreeManager.speakAndResume(
                    if (handsFreeManager.language == "ja") "撮影をキャンセルしました。" else "Camera cancelled.",
                )
            }
        } else {
            handsFreeManager.clearCameraFlag()
        }
    }

    fun deletePhoto(photo: SpecimenPhoto) {
        viewModelScope.launch { repository.deletePhoto(photo) }
    }

    /** Retags a photo to a different specimen. */
    fun updatePhotoTag(photoId: String, specimenId: String?) {
        viewModelScope.launch { repository.updatePhotoTag(photoId, specimenId) }
    }

    /** Creates a new, uniquely named .mp4 file in the app's videos directory. */
    fun createVideoFile(): java.io.File {
        val dir = java.io.File(context.filesDir, "videos").also { it.mkdirs() }
        return java.io.File(dir, UUID.randomUUID().toString() + ".mp4")
    }

}
