/*
 * Pairs a header with a value, plus Float scale and weight; flags default false.
 */
package com.cynonor.collector.service

data class ColumnHeaderSec(
    val header : String,
    val value  : String,
    val scale  : Float,
    val weight : Float,
    val bold   : Boolean = false,
    val mono   : Boolean = false
)
