package com.cynonor.collector.service

/**
 * Nothing here checks that elems and metrics have the same length.
 */
data class SimpleHeaderColData(
    val elems   : List<SimpleHeaderElem>,
    val metrics : List<SimpleHeaderElemMetrics>
)
