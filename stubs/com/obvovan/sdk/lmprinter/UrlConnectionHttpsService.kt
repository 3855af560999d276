// Stand-in for the vendor's printer SDK (com.obvovan.sdk.lmprinter): its HTTP(S) transport, which
// a caller hands to HttpConnection (src/main/java/com/obvovan/sdk/lmprinter). Built on
// java.net.HttpURLConnection.
package com.obvovan.sdk.lmprinter

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException

class UrlConnectionHttpsService : IHttpsService {
    override fun httpsRequest(
        uri: String,
        query: Map<String, String>,
        methodRaw: String,
        requestProperties: Map<String, String>,
        dataRaw: ByteArray?,
        sslContext: SSLContext,
        hostnameVerifier: HostnameVerifier,
        progressListener: ProgressListener,
        rawConnectTimeoutMillSec: Int,
        soTimeoutMillSec: Int,
    ): HttpResponse = try {
        val queryText = query.entries.joinToString("&") { (k, v) -> encode(k) + "=" + encode(v) }
        val url = if (queryText.isEmpty()) uri else uri + (if ('?' in uri) "&" else "?") + queryText
        val connection = URL(url).openConnection() as HttpURLConnection
        if (connection is HttpsURLConnection) {
            connection.sslSocketFactory = sslContext.socketFactory
            connection.hostnameVerifier = hostnameVerifier
        }
        try {
            connection.requestMethod = methodRaw
            connection.connectTimeout = rawConnectTimeoutMillSec
            connection.readTimeout = soTimeoutMillSec
            requestProperties.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            if (dataRaw != null) {
                connection.doOutput = true
                connection.outputStream.use { out ->
                    var sent = 0
                    while (sent < dataRaw.size) {
                        val n = minOf(CHUNK_SIZE, dataRaw.size - sent)
                        out.write(dataRaw, sent, n)
                        sent += n
                        progressListener.onProgress(sent)
                    }
                }
            }
            val code = connection.responseCode
            val body = (if (code >= 400) connection.errorStream else connection.inputStream)?.use { it.readBytes() }
            val headers = connection.headerFields.filterKeys { it != null }
            HttpResponse(HttpResponse.Result.Success, code, body ?: byteArrayOf(), headers)
        } finally {
            connection.disconnect()
        }
    } catch (e: SocketTimeoutException) {
        failure(HttpResponse.Result.Timeout, e)
    } catch (e: UnknownHostException) {
        failure(HttpResponse.Result.UnknownHost, e)
    } catch (e: SSLException) {
        failure(HttpResponse.Result.FailedSSL, e)
    } catch (e: IOException) {
        failure(HttpResponse.Result.NoResponse, e)
    } catch (e: Exception) {
        failure(HttpResponse.Result.OtherError, e)
    }

    private fun encode(text: String): String = URLEncoder.encode(text, Charsets.UTF_8.name())

    /** No status; the exception as the body, for HttpConnection to pass on. */
    private fun failure(result: HttpResponse.Result, e: Exception) =
        HttpResponse(result, -1, e.toString().toByteArray(), emptyMap())

    private companion object {
        const val CHUNK_SIZE = 4096
    }
}
