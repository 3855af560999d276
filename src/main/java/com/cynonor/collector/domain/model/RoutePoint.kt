/*
 * Records one position fix on a route, linked to its RouteLog by routeLogId.
 */
package com.cynonor.collector.domain.model

data class RoutePoint(
    val id:          String,
    val routeLogId:  String,
    val latitude:    Double,
    val longitude:   Double,
    val altitude:    Double,
    val timestamp:   Long,
    val accuracy:    Float
)
