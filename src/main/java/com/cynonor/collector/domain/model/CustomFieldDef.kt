package com.cynonor.collector.domain.model

/**
 * A user-defined field; appliesTo is "specimen", "location" or "both". CustomFieldDefEntity maps it
 * positionally, so the order of the properties matters.
 */
data class CustomFieldDef(
    val id: String,
    val label: String,
    val unit: String,
    val valueType: String,
    val appliesTo: String,
    val sortOrder: Int
)
