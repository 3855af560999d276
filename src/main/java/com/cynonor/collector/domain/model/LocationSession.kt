/*
 * Holds the working state of one collecting location: position and address can change, while id,
 * date and collector stay fixed.
 */
package com.cynonor.collector.domain.model

import java.time.LocalDate

data class LocationSession(
    val locationId:         String,
    var latitude:           Double,
    var longitude:          Double,
    var altitude:           Double?,
    var address:            String?,
    val collectionDate:     LocalDate,
    val collectorName:      String,
    var nextSpecimenNumber: Int = 1
)
