/*
 * Summarises one recorded route by its total distance and point count; a missing end time means
 * recording is still running.
 */
package com.cynonor.collector.domain.model

// ══════════════════════════════════════════════════════════════════════════════
//  ROUTE DOMAIN MODELS
// ══════════════════════════════════════════════════════════════════════════════

data class RouteLog(
    val id:                  String,
    val name:                String,
    val startTime:           Long,
    val endTime:             Long?,
    val totalDistanceMeters: Double,
    val pointCount:          Int
) {
    val isRecording: Boolean get() = endTime == null
    /**
     * While recording, duration runs to the current clock: started 60000 ms ago gives 60000.
     */
    val durationMs:  Long    get() = (endTime ?: System.currentTimeMillis()) - startTime
}
