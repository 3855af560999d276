/*
 * Pairs header and value strings with Float scale and weight; flags default false.
 */
package com.cynonor.collector.service

data class RowHeaderSec(
    val header : String,
    val value  : String,
    val scale  : Float,
    val weight : Float,
    val bold   : Boolean = false,
    val mono   : Boolean = false
)
