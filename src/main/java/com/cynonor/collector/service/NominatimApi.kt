package com.cynonor.collector.service

import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Nominatim reverse geocoding. The raw body is returned because GeocodingService parses the JSON
 * itself; a non-2xx status reaches it as retrofit2.HttpException.
 */
interface NominatimApi {
    @GET("reverse")
    suspend fun reverse(
        @Query("lat") lat: Double,
        @Query("lon") lon: Double,
        @Query("format") format: String,
        @Query("zoom") zoom: Int,
        @Query("accept-language") acceptLanguage: String,
        @Query("email") email: String,
    ): ResponseBody
}
