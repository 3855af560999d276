/*
 * Carries two Int values, naturalW and lineH, compared by value as a data class.
 */
package com.cynonor.collector.service

data class SimpleLayoutElemMetrics(val naturalW: Int, val lineH: Int)
