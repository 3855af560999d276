/*
 * Holds one text with a Float scale; bold and mono flags default false.
 */
package com.cynonor.collector.service

data class AutoPortraitElem(
    val text   : String,
    val scale  : Float,
    val bold   : Boolean = false,
    val mono   : Boolean = false
)
