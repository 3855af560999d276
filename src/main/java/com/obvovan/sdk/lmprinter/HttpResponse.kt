/*
 * Holds the outcome of an HTTP request: a result category, the status code, optional body bytes
 * and the response headers, with equality and hashing defined over the last three.
 */
package com.obvovan.sdk.lmprinter

import java.util.Arrays
import java.util.Objects

data class HttpResponse(
    val result: Result,
    val responseCode: Int,
    val responseBody: ByteArray?,
    val responseHeaders: Map<String, List<String>>,
) {
    // The result is not part of equality or the hash code
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HttpResponse) return false
        if (responseCode != other.responseCode) return false
        // Arrays.equals compares contents, and treats two null bodies as equal.
        if (!Arrays.equals(responseBody, other.responseBody)) return false
        if (responseHeaders != other.responseHeaders) return false
        return true
    }

    override fun hashCode(): Int {
        // A null body contributes null to the hash, matching how equals handles null.
        return Objects.hash(responseCode, responseBody?.let { Arrays.hashCode(it) }, responseHeaders)
    }

    enum class Result {
        Success,
        Timeout,
        NoResponse,

        UnknownHost,
        FailedSSL,
        OtherError
    }
}
