/*
 * Represents a geocoding lookup's outcome: a resolved address string, or a failure with a fixed
 * string code and optional detail.
 */
package com.cynonor.collector.service

/**
 * Being sealed, a when over a result can cover Success and Failure without an else branch.
 */
sealed class GeocodingResult {
    data class Success(val address: String) : GeocodingResult()
    /**
     * Causes of a geocoding failure. [detail] is informational
     * (exception/context).
     *
     * Codes:
     *   NetworkUnreachable      → NET_UNREACHABLE
     *   Timeout                 → TIMEOUT
     *   ParseError              → PARSE_ERROR
     *   HttpError               → HTTP_<status>
     *   EmptyResult             → EMPTY_RESULT
     *   Unknown                 → UNKNOWN
     */
    sealed class Failure : GeocodingResult() {
        /**
         * Each failure subclass sets its own constant code, so callers can branch or log by code
         * without inspecting the type.
         */
        abstract val code: String
        abstract val detail: String?
        data class NetworkUnreachable(override val detail: String? = null) : Failure() {
            override val code = "NET_UNREACHABLE"
        }
        data class Timeout(override val detail: String? = null) : Failure() {
            override val code = "TIMEOUT"
        }
        data class ParseError(override val detail: String? = null) : Failure() {
            override val code = "PARSE_ERROR"
        }
        /**
         * The code is built from status at construction, so status 503 gives HTTP_503.
         */
        data class HttpError(val status: Int, override val detail: String? = null) : Failure() {
            override val code = "HTTP_$status"
        }
        data class EmptyResult(override val detail: String? = null) : Failure() {
            override val code = "EMPTY_RESULT"
        }
        data class Unknown(override val detail: String? = null) : Failure() {
            override val code = "UNKNOWN"
        }
    }
}
