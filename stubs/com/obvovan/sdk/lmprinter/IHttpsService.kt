// Stand-in for the vendor's printer SDK (com.obvovan.sdk.lmprinter): the transport that
// HttpConnection (src/main/java/com/obvovan/sdk/lmprinter) sends each HTTP(S) request through;
// UrlConnectionHttpsService.kt is one.
package com.obvovan.sdk.lmprinter

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext

interface IHttpsService {
    /**
     * Sends one request: [methodRaw] to [uri] with [query] appended, [requestProperties] as
     * headers and [dataRaw] as body (none when null). For https, [sslContext] and
     * [hostnameVerifier] decide which servers are trusted. Reports the body's progress to
     * [progressListener]. A request that gets no answer returns a result other than Success, with
     * the reason as its body.
     */
    fun httpsRequest(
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
    ): HttpResponse
}
