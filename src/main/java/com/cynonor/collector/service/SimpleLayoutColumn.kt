package com.cynonor.collector.service

/**
 * Nothing here checks that elems and metrics have the same length.
 */
data class SimpleLayoutColumn(
    val elems   : List<SimpleLayoutElem>,
    val metrics : List<SimpleLayoutElemMetrics>
)
