package com.cynonor.collector.domain.model

import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Locale

/**
 * One specimen as the app handles it; CollectionRecordEntity maps it to and from its Room row.
 */
data class CollectionRecord(
    val id: String,
    val locationId: String,
    val specimenNumber: Int,
    val specimenId: String,
    val collectionDate: LocalDate,
    val latitude: Double,
    val longitude: Double,
    val altitude: Double?,
    val address: String?,
    val collectorName: String,
    val notes: String,
    val synced: Boolean = false,
    val createdAt: LocalDateTime = LocalDateTime.now(),
    val tubeDiameterMm: Float? = null
) {
    /** The address when geocoding found one, else the coordinates, as labels and cards show it. */
    val displayLocation: String
        get() = address?.takeIf { it.isNotBlank() }
            ?: String.format(Locale.US, "%.5f, %.5f", latitude, longitude)

    /** The QR code on a label links to the collecting point on OpenStreetMap. */
    val qrPayload: String
        get() = String.format(
            Locale.US, "https://www.openstreetmap.org/?mlat=%.6f&mlon=%.6f#map=16/%.6f/%.6f",
            latitude, longitude, latitude, longitude
        )
}
