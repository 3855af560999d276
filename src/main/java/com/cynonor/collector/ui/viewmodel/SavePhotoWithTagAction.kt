/*
 * Saves a photo under the session's location and a caller-given specimenId, which may be null for
 * a location-only photo, then clears the pending tag photo path. With hands-free active, it clears
 * the camera flag and speaks a short confirmation on the main thread.
 */
package com.cynonor.collector.ui.viewmodel

import android.os.Handler
import android.os.Looper

import com.cynonor.collector.domain.model.LocationSession
import com.cynonor.collector.domain.model.SpecimenPhoto

import java.util.UUID

import kotlinx.coroutines.flow.update

class SavePhotoWithTagAction(
    val filePath: String,
    val session: LocationSession,
    val specimenId: String?,
    val viewModel: CollectionViewModel
) {
    suspend fun invoke() {
        viewModel.repository.savePhoto(
            SpecimenPhoto(
                id = UUID.randomUUID().toString(),
                filePath = filePath,
                locationId = session.locationId,
                specimenId = specimenId
            )
        )
        // This runs only after savePhoto returns, so if the save throws, the pending path stays
        // set.
        viewModel._uiState.update { it.copy(pendingTagPhotoPath = null) }
        if (viewModel._hfActive.value) {
            Handler(Looper.getMainLooper()).post {
                viewModel.handsFreeManager.clearCameraFlag()
                viewModel.handsFreeManager.speakAndResume(
                    if (viewModel.handsFreeManager.language == "ja") "写真を保存しました。"
                    else "Photo saved."
                )
            }
        }
    }
}
