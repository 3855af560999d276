package com.cynonor.collector.service

/**
 * Same fields as ColumnLayoutSection, but a separate type, so neither passes for the other.
 */
data class RowLayoutSection(
    val header : String,
    val value  : String,
    val scale  : Float,
    val weight : Float,
    val bold   : Boolean = false,
    val mono   : Boolean = false
)
