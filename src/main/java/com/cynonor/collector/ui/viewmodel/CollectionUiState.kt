/*
 * Holds one immutable snapshot of the collection screen's location, session, saved record,
 * printing, label image, tag photo, geocoding and timer warning.
 */
package com.cynonor.collector.ui.viewmodel

import android.graphics.Bitmap
import com.cynonor.collector.domain.model.CollectionRecord
import com.cynonor.collector.domain.model.LocationSession

/**
 * Every field has a default, so CollectionUiState() is the empty starting state.
 */
data class CollectionUiState(
    val isLoadingLocation: Boolean = false,
    val locationError: String? = null,
    val currentSession: LocationSession? = null,
    val lastSavedRecord: CollectionRecord? = null,
    val printState: PrintState = PrintState.Idle,
    val labelBitmap: Bitmap? = null,
    val pendingTagPhotoPath: String? = null,
    val isGeocodingAddress: Boolean = false,
    val geocodingErrorCode: String? = null,
    /** Remaining time (ms) of the timer warning currently shown, or null. */
    val timerWarningMs: Long? = null
)
