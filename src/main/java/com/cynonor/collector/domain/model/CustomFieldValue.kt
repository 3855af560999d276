/*
 * Stores one custom field's value, keyed to its field definition and location.
 */
package com.cynonor.collector.domain.model

data class CustomFieldValue(
    val id:          String,
    val fieldDefId:  String,
    val locationId:  String,
    val specimenId:  String?,   // null = location-level
    val value:       String
)
