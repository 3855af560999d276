/*
 * Saves a photo tied only to the session's location, with a fresh random UUID id and a null
 * specimenId, then clears the pending tag photo path. If hands-free is active, a main-thread post
 * clears the camera flag and speaks a localized confirmation.
 */
package com.cynonor.collector.ui.viewmodel

import android.os.Handler
import android.os.Looper

import com.cynonor.collector.domain.model.LocationSession
import com.cynonor.collector.domain.model.SpecimenPhoto

import java.util.UUID

import kotlinx.coroutines.flow.update

class SavePhotoForLocationAction(
    val filePath: String,
    val session: LocationSession,
    val viewModel: CollectionViewModel
) {
    suspend fun invoke() {
        viewModel.repository.savePhoto(
            SpecimenPhoto(
                id = UUID.randomUUID().toString(),
                filePath = filePath,
                locationId = session.locationId,
                specimenId = null
            )
        )
        // pendingTagPhotoPath is cleared before the hands-free check, so the pending photo is dropped
        // even when hands-free is off.
        viewModel._uiState.update { it.copy(pendingTagPhotoPath = null) }
        if (viewModel._hfActive.value) {
            // The message is chosen inside the posted block, so the language is read when the
            // block runs on the main thread, not when invoke runs.
            Handler(Looper.getMainLooper()).post {
                viewModel.handsFreeManager.clearCameraFlag()
                viewModel.handsFreeManager.speakAndResume(
                    if (viewModel.handsFreeManager.language == "ja")
                        "地点の写真を保存しました。"
                    else
                        "Photo saved for this location."
                )
            }
        }
    }
}
