/*
 * Saves a photo against the session's most recent specimen, or against the location alone when
 * there is no specimen yet, then clears the pending tag photo in UI state. When hands-free mode is
 * active, it posts to the main looper to clear the camera flag and speak a Japanese or English
 * confirmation that matches which case was taken.
 */
package com.cynonor.collector.ui.viewmodel

import android.os.Handler
import android.os.Looper

import com.cynonor.collector.domain.model.LocationSession
import com.cynonor.collector.domain.model.SpecimenPhoto

import java.util.UUID

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

class SavePhotoForLatestSpecimenAction(
    val session: LocationSession,
    val filePath: String,
    val viewModel: CollectionViewModel
) {
    suspend fun invoke() {
        // nextSpecimenNumber points one past the latest specimen, so 8 gives 7 and the tag
        // "<locationId><separator>07", built as the repository builds specimen ids. Below 1 means
        // no specimen yet, so the photo gets a null specimenId.
        val lastSpecimenNo = session.nextSpecimenNumber - 1
        val specimenId = if (lastSpecimenNo >= 1)
            // The separator is read once from the repository flow with first(), which suspends
            // until that flow emits.
            viewModel.repository.buildSpecimenId(session.locationId, lastSpecimenNo, viewModel.repository.locIdSeparator.first())
        else null

        viewModel.repository.savePhoto(
            SpecimenPhoto(
                id = UUID.randomUUID().toString(),
                filePath = filePath,
                locationId = session.locationId,
                specimenId = specimenId
            )
        )
        viewModel._uiState.update { it.copy(pendingTagPhotoPath = null) }
        if (viewModel._hfActive.value) {
            val msg = if (viewModel.handsFreeManager.language == "ja") {
                if (specimenId != null) "標本${lastSpecimenNo}番の写真を保存しました。"
                else "まだ標本がありません。地点の写真として保存しました。"
            } else {
                if (specimenId != null) "Photo saved for specimen $lastSpecimenNo."
                else "No specimens yet. Photo saved for the location."
            }
            // The clear and speak calls run later on the main thread through a posted message,
            // possibly after invoke has already returned.
            Handler(Looper.getMainLooper()).post {
                viewModel.handsFreeManager.clearCameraFlag()
                viewModel.handsFreeManager.speakAndResume(msg)
            }
        }
    }
}
