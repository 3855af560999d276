package com.cynonor.collector.service

/**
 * Immutable text entry with a Float scale; bold and mono default false.
 */
data class SimpleLayoutElem(
    val text  : String,
    val scale : Float,
    val bold  : Boolean = false,
    val mono  : Boolean = false
)
