/*
 * Describes one captured media file at a location, optionally for a specimen; mediaType selects
 * photo, video or audio.
 */
package com.cynonor.collector.domain.model

import java.time.LocalDateTime

// ── Photo ─────────────────────────────────────────────────────────────────────

data class SpecimenPhoto(
    val id:          String,
    val filePath:    String,
    val locationId:  String,
    val specimenId:  String?,   // null = location-level photo
    val takenAt:     LocalDateTime = LocalDateTime.now(),
    /** "photo" | "video" | "audio" */
    val mediaType:   String = "photo"
) {
    /**
     * Labels by specimen id when present, otherwise by the location id.
     */
    val tagLabel: String get() = specimenId ?: locationId
    val isPhoto: Boolean get() = mediaType == "photo"
    val isVideo: Boolean get() = mediaType == "video"
    val isAudio: Boolean get() = mediaType == "audio"
}
