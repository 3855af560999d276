/*
 * Holds one text with its Float scale; bold and mono default false.
 */
package com.cynonor.collector.service

data class AutoLandscapeElem(
    val text  : String,
    val scale : Float,
    val bold  : Boolean = false,
    val mono  : Boolean = false
)
