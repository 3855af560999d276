/*
 * Sends HTTPS requests to a printer for an observer interface, retrying on authentication
 * challenges and server errors and turning transport outcomes into observer responses. httpRequest
 * maps the abstract method and content type onto a raw method, headers and an optional body,
 * builds a TLS context that defers to the platform trust store, then hands off to
 * recursiveHttpRequest. That method calls the injected service; on 401 it goes through
 * addCredentialRetryRequest, which builds a Digest Authorization header from the challenge and
 * recurses, and on 500 it waits and recurses. One request header map is shared and changed across
 * all attempts, and the remaining time budget shrinks with each attempt. Progress and raw-port
 * suspension go to a weakly held delegate, which setDelegate must install before any request.
 */
package com.obvovan.sdk.lmprinter

import com.obvovan.sdk.lmprinter.HttpResponse.Result
import java.lang.ref.WeakReference
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.TreeMap
import java.util.UUID
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.math.max

/**
 * Holds the service that performs the actual transfer and an optional credential. When the
 * credential is absent, a 401 challenge on an admin-password request ends in MissingCredential.
 */
class HttpConnection(
    private val httpService: IHttpsService,
    private val credential: ChannelCredential? = null,
) : IHttpObserver, ProgressListener {

    companion object {

        /**
         * Per-read socket timeout passed to the service on every attempt. It does not depend on
         * the overall time budget.
         */
        private const val ConnectionTimeoutMillSec = 5000
        /**
         * Status code put in responses that this class builds when an exception stops the request,
         * since no HTTP status exists then.
         */
        private const val INVALID_RESPONSE_CODE = -1
        /**
         * Used both when writing the request header and when reading the response header. The
         * response lookup succeeds for any letter case because response headers are copied into a
         * case-insensitive map.
         */
        private const val CONTENT_TYPE_KEY = "Content-Type"
    }

    /**
     * Held weakly, so this connection does not keep the delegate alive; once it is collected, the
     * forwarding methods return false or do nothing. Because it is lateinit, any access before
     * setDelegate throws UninitializedPropertyAccessException.
     */
    private lateinit var rawPortDelegate: WeakReference<IRawPortNetworkLock>

    fun setDelegate(delegate: IRawPortNetworkLock) {
        rawPortDelegate = WeakReference(delegate)
    }

    /**
     * Returns false both when the delegate refuses and when the delegate has been collected.
     */
    override fun suspendRawPort(): Boolean {
        return rawPortDelegate.get()?.suspendRawPort() ?: false
    }

    override fun releaseRawPort(): Boolean {
        return rawPortDelegate.get()?.releaseRawPort() ?: false
    }

    /**
     * Reports EWS_Password only when the credential is an admin password; a missing credential or
     * any other type reports None.
     */
    override fun attachedCredentialType(): IHttpObserver.CredentialType {
        return if (credential?.type == ChannelCredential.Type.PrinterAdminPassword) {
            IHttpObserver.CredentialType.EWS_Password
        } else IHttpObserver.CredentialType.None
    }

    /**
     * Called by the service while the body is written, and passes the byte count it reports
     * straight on to the delegate.
     */
    override fun onProgress(bytesWritten: Int) {
        rawPortDelegate.get()?.dataSentProgress(bytesWritten)
    }

    override fun httpRequest(
        uri: String,
        method: IHttpObserver.HTTP_Method,
        query: Map<String, String>,
        data: ByteArray,
        dataType: IHttpObserver.HTTP_Data_ContentType,
        credentialType: IHttpObserver.CredentialType,
        entireTimeoutMillSec: Int
    ): IHttpObserver.HttpResponse {
        // Resets the delegate's progress before anything is sent. This line runs outside the try
        // below, so a missing setDelegate call throws to the caller instead of becoming a
        // ConnectionFailed response.
        rawPortDelegate.get()?.dataSentProgress(0)

        // Every non-GET method goes out as POST; the intended verb for the override variants is
        // carried in a header set below.
        val methodRaw = when (method) {
            IHttpObserver.HTTP_Method.GET -> "GET"
            IHttpObserver.HTTP_Method.POST,
            IHttpObserver.HTTP_Method.GET_OVER_POST,
            IHttpObserver.HTTP_Method.PUT_OVER_POST -> "POST"
        }

        val requestProperties = mutableMapOf<String, String>()
        requestProperties["Accept"] = "*/*"
        requestProperties["User-Agent"] = "SDK"
        requestProperties["Connection"] = "Close"
        // For example, GET_OVER_POST goes out as POST with X-HTTP-Method-Override GET, while plain
        // GET and POST yield null and add no override header.
        when (method) {
            IHttpObserver.HTTP_Method.GET,
            IHttpObserver.HTTP_Method.POST -> null
            IHttpObserver.HTTP_Method.GET_OVER_POST -> "GET"
            IHttpObserver.HTTP_Method.PUT_OVER_POST -> "PUT"
        }?.also {
            requestProperties["X-HTTP-Method-Override"] = it
        }
        // The body is kept only for non-GET methods with a declared content type, so a GET never
        // sends data even when data is non-empty.
        val dataRaw = if (method == IHttpObserver.HTTP_Method.GET
            || dataType == IHttpObserver.HTTP_Data_ContentType.None
        ) {
            null
        } else {
            data
        }
        // Content-Type depends on data being non-empty, not on dataRaw. So a POST with an empty
        // array and JSON type sends an empty body without a Content-Type header, and None adds no
        // header even when data is present.
        if (data.isNotEmpty()) {
            val contentType = when (dataType) {
                IHttpObserver.HTTP_Data_ContentType.None -> null
                IHttpObserver.HTTP_Data_ContentType.BINARY -> "application/octet-stream"
                IHttpObserver.HTTP_Data_ContentType.JSON_UTF_8 -> "application/json; charset=utf-8"
                IHttpObserver.HTTP_Data_ContentType.XML_UTF_8 -> "application/xml; charset=utf-8"
                IHttpObserver.HTTP_Data_ContentType.X_WWW_FORM_URL_ENCODED -> "application/x-www-form-urlencoded"
                IHttpObserver.HTTP_Data_ContentType.Other -> "application/octet-stream"
            }
            contentType?.also {
                requestProperties[CONTENT_TYPE_KEY] = it
            }
        }

        // Bounds retries: attempts with tryIndex 0, 1 and 2 may retry, so one call makes at most
        // four requests to the service.
        val retryMaxCount = 3

        // Asks the server to confirm before the body of a PUT override is transmitted.
        if (method == IHttpObserver.HTTP_Method.PUT_OVER_POST) {
            requestProperties["Expect"] = "100-continue"
        }

        // A fresh TLS context and the platform's default hostname verifier are built for every
        // httpRequest call and reused across its retries.
        val sslContext = createSSLContext()
        val hostnameVerifier = createPhoenixHostnameVerifier()

        // Zero or a negative value means no overall limit, represented by Int.MAX_VALUE as the
        // starting budget.
        val restTimeMillSec =
            if (entireTimeoutMillSec <= 0) Int.MAX_VALUE else entireTimeoutMillSec
        // Any exception thrown during the attempts becomes a ConnectionFailed response carrying
        // the exception message and INVALID_RESPONSE_CODE, so callers receive a response object
        // instead of an exception.
        return try {
            recursiveHttpRequest(
                retryMaxCount = retryMaxCount,
                tryIndex = 0,
                uri = uri,
                query = query,
                methodRaw = methodRaw,
                requestProperties = requestProperties,
                dataRaw = dataRaw,
                sslContext = sslContext,
                hostnameVerifier = hostnameVerifier,
                credentialType = credentialType,
                restTimeMillSec = restTimeMillSec
            )
        } catch (e: Exception) {
            IHttpObserver.HttpResponse(
                IHttpObserver.HttpResponse.MetaErrorCode.ConnectionFailed,
                e.message ?: "",
                INVALID_RESPONSE_CODE,
                byteArrayOf(),
                IHttpObserver.HTTP_Data_ContentType.BINARY
            )
        }

    }

    /**
     * Performs one attempt and, depending on the status, recurses with the same arguments except a
     * higher tryIndex and a smaller time budget. The requestProperties map is the same object at
     * every level, so headers added here or in addCredentialRetryRequest persist into later
     * attempts.
     */
    private fun recursiveHttpRequest(
        retryMaxCount: Int,
        tryIndex: Int,//begin with zero
        uri: String,
        query: Map<String, String>,
        methodRaw: String,
        requestProperties: MutableMap<String, String>,
        dataRaw: ByteArray?,
        sslContext: SSLContext,
        hostnameVerifier: HostnameVerifier,
        credentialType: IHttpObserver.CredentialType,
        restTimeMillSec: Int,
    ): IHttpObserver.HttpResponse {

        // newTryIndex counts this attempt starting at 1; it becomes the next tryIndex and the
        // Digest nonce count.
        val newTryIndex = tryIndex + 1
        val startTime = System.currentTimeMillis()

        // The whole remaining budget is used as the connect timeout of this attempt, while reads
        // use the fixed per-read timeout.
        val httpResponse = httpService.httpsRequest(
            uri = uri,
            query = query,
            methodRaw = methodRaw,
            requestProperties = requestProperties,
            dataRaw = if (credentialType == IHttpObserver.CredentialType.EWS_Password && newTryIndex <= 1) {
                //資格情報の入手のため、初回の通信はデータ送信しないようにする。
                null
            } else {
                dataRaw
            },
            sslContext = sslContext,
            hostnameVerifier = hostnameVerifier,
            progressListener = this,
            rawConnectTimeoutMillSec = restTimeMillSec,
            soTimeoutMillSec = ConnectionTimeoutMillSec,
        )

        // From here on, response header names are matched regardless of case, so a server sending
        // content-type or www-authenticate is still recognized.
        val insensitiveOrderResponseHeader = insensitiveOrderMap(httpResponse.responseHeaders)

        val responseContentType = httpResponseContentType(insensitiveOrderResponseHeader)

        // Once tryIndex reaches retryMaxCount, a 401 or 500 falls through and is returned as an
        // ordinary received response.
        if (tryIndex < retryMaxCount) {
            if (httpResponse.responseCode == HttpStatusCode.Unauthorized.code) {//401

                val endTime = System.currentTimeMillis()

                // The elapsed time of this attempt is taken off the budget, with a floor of 1. For
                // example, 10000 ms remaining and a 1200 ms attempt leave 8800, and a 12000 ms
                // attempt leaves 1 rather than a negative value.
                return addCredentialRetryRequest(
                    credentialType = credentialType,
                    httpResponse = httpResponse,
                    insensitiveOrderResponseHeader = insensitiveOrderResponseHeader,
                    requestProperties = requestProperties,
                    newTryIndex = newTryIndex,
                    methodRaw = methodRaw,
                    uri = uri,
                    retryMaxCount = retryMaxCount,
                    query = query,
                    dataRaw = dataRaw,
                    sslContext = sslContext,
                    hostnameVerifier = hostnameVerifier,
                    restTimeMillSec = max(1, restTimeMillSec - (endTime - startTime).toInt())
                )
            } else if (httpResponse.responseCode == HttpStatusCode.InternalServerError.code) {//500

                // Wait for a second before resending
                val waitMillSec = 1 * 1000L
                // endTime is taken after the sleep, so the one-second wait counts against the
                // remaining budget.
                Thread.sleep(waitMillSec)
                // The next attempt goes out without credentials; a resulting 401 then triggers a
                // fresh challenge and a newly computed Digest header.
                requestProperties.remove("Authorization")

                val endTime = System.currentTimeMillis()

                return recursiveHttpRequest(
                    retryMaxCount = retryMaxCount,
                    tryIndex = newTryIndex,
                    uri = uri,
                    query = query,
                    methodRaw = methodRaw,
                    requestProperties = requestProperties,
                    dataRaw = dataRaw,
                    sslContext = sslContext,
                    hostnameVerifier = hostnameVerifier,
                    credentialType = credentialType,
                    restTimeMillSec = max(1, restTimeMillSec - (endTime - startTime).toInt())
                )
            }
        }

        // Only Success reports ResponseReceived with the parsed content type. Every other result
        // reports None and prefixes the message with the result name, appending any body text the
        // service supplied.
        return when (httpResponse.result) {
            Result.Success -> IHttpObserver.HttpResponse(
                IHttpObserver.HttpResponse.MetaErrorCode.ResponseReceived,
                "",
                httpResponse.responseCode,
                httpResponse.responseBody ?: byteArrayOf(),
                responseContentType
            )
            Result.Timeout -> IHttpObserver.HttpResponse(
                IHttpObserver.HttpResponse.MetaErrorCode.ConnectionFailed,
                "(Timeout)" + (httpResponse.responseBody?.let { String(it) } ?: ""),
                httpResponse.responseCode,
                httpResponse.responseBody ?: byteArrayOf(),
                IHttpObserver.HTTP_Data_ContentType.None
            )
            Result.NoResponse -> IHttpObserver.HttpResponse(
                IHttpObserver.HttpResponse.MetaErrorCode.ConnectionFailed,
                "(NoResponse)" + (httpResponse.responseBody?.let { String(it) } ?: ""),//例外のログがあれば返す
                httpResponse.responseCode,
                httpResponse.responseBody ?: byteArrayOf(),
                IHttpObserver.HTTP_Data_ContentType.None
            )
            Result.UnknownHost -> IHttpObserver.HttpResponse(
                IHttpObserver.HttpResponse.MetaErrorCode.ConnectionFailed,
                "(UnknownHost)" + (httpResponse.responseBody?.let { String(it) } ?: ""),//例外のログがあれば返す
                httpResponse.responseCode,
                httpResponse.responseBody ?: byteArrayOf(),
                IHttpObserver.HTTP_Data_ContentType.None
            )
            // A TLS failure, such as a certificate refused by the platform trust store, is
            // reported as InvalidCredential rather than ConnectionFailed.
            Result.FailedSSL -> IHttpObserver.HttpResponse(
                IHttpObserver.HttpResponse.MetaErrorCode.InvalidCredential,
                "(FailedSSL)" + (httpResponse.responseBody?.let { String(it) } ?: ""),
                httpResponse.responseCode,
                httpResponse.responseBody ?: byteArrayOf(),
                IHttpObserver.HTTP_Data_ContentType.None
            )
            // OtherError carries the body text without a prefix and maps to SequenceLogicError.
            Result.OtherError -> IHttpObserver.HttpResponse(
                IHttpObserver.HttpResponse.MetaErrorCode.SequenceLogicError,
                httpResponse.responseBody?.let { String(it) } ?: "",
                httpResponse.responseCode,
                httpResponse.responseBody ?: byteArrayOf(),
                IHttpObserver.HTTP_Data_ContentType.None
            )
        }

    }

    /**
     * Handles a 401 by checking the configured credential against the requested type, adding an
     * Authorization header and recursing. Its startTime is taken on entry, so only the time spent
     * building the header is taken off the budget again before recursing.
     */
    private fun addCredentialRetryRequest(
        credentialType: IHttpObserver.CredentialType,
        httpResponse: HttpResponse,
        insensitiveOrderResponseHeader: TreeMap<String, List<String>>,
        requestProperties: MutableMap<String, String>,
        newTryIndex: Int,
        methodRaw: String,
        uri: String,
        retryMaxCount: Int,
        query: Map<String, String>,
        dataRaw: ByteArray?,
        sslContext: SSLContext,
        hostnameVerifier: HostnameVerifier,
        restTimeMillSec: Int
    ): IHttpObserver.HttpResponse {

        val startTime = System.currentTimeMillis()

        when (credentialType) {
            IHttpObserver.CredentialType.EWS_Password -> {
                val password = credential?.password
                // A 401 on an EWS_Password request without any credential ends the sequence with
                // MissingCredential and the printer's status code.
                if (credential == null) {
                    return IHttpObserver.HttpResponse(
                        IHttpObserver.HttpResponse.MetaErrorCode.MissingCredential,
                        "ChannelCredential of admin password is required.",
                        httpResponse.responseCode,
                        byteArrayOf(),
                        IHttpObserver.HTTP_Data_ContentType.None
                    )
                }
                if (credential.type != ChannelCredential.Type.PrinterAdminPassword) {
                    return IHttpObserver.HttpResponse(
                        IHttpObserver.HttpResponse.MetaErrorCode.MismatchedCredentialFormat,
                        "The ChannelCredential does not match the required format.",
                        httpResponse.responseCode,
                        byteArrayOf(),
                        IHttpObserver.HTTP_Data_ContentType.None
                    )
                }

                // Only the first WWW-Authenticate value is used when the printer sends several.
                val serverAuth =
                    insensitiveOrderResponseHeader["WWW-Authenticate"]?.first()
                // A missing challenge or password ends with SequenceLogicError instead of a retry.
                if (serverAuth != null && password != null) {
                    // The nonce count equals the attempt number. So the first Digest retry sends
                    // nc 00000001, and each further 401 in the nested attempts raises it.
                    requestProperties["Authorization"] =
                        createPhoenixAuthHeaderValue(
                            serverAuth = serverAuth,
                            nonceCount = newTryIndex,
                            password = password,
                            method = methodRaw,
                            uri = uri
                        )

                    val endTime = System.currentTimeMillis()

                    val newResponse = recursiveHttpRequest(//再帰
                        retryMaxCount = retryMaxCount,
                        tryIndex = newTryIndex,
                        uri = uri,
                        query = query,
                        methodRaw = methodRaw,
                        requestProperties = requestProperties,
                        dataRaw = dataRaw,
                        sslContext = sslContext,
                        hostnameVerifier = hostnameVerifier,
                        credentialType = credentialType,
                        restTimeMillSec = max(1, restTimeMillSec - (endTime - startTime).toInt())
                    )
                    // If the retried attempt still answers 401 after retries run out, the result
                    // becomes InvalidCredential with the status from this level's 401. Any other
                    // outcome is passed through unchanged.
                    return if (newResponse.statusCode == HttpStatusCode.Unauthorized.code) {
                        IHttpObserver.HttpResponse(
                            IHttpObserver.HttpResponse.MetaErrorCode.InvalidCredential,
                            "Authentication failed. The authentication credentials may be incorrect.",
                            httpResponse.responseCode,
                            byteArrayOf(),
                            IHttpObserver.HTTP_Data_ContentType.None
                        )
                    } else newResponse
                } else {
                    return IHttpObserver.HttpResponse(
                        IHttpObserver.HttpResponse.MetaErrorCode.SequenceLogicError,
                        "The printer's authentication method is different from what was expected.",
                        httpResponse.responseCode,
                        byteArrayOf(),
                        IHttpObserver.HTTP_Data_ContentType.None
                    )
                }
            }
            else -> return IHttpObserver.HttpResponse(
                IHttpObserver.HttpResponse.MetaErrorCode.SequenceLogicError,
                "Unexpected authentication credentials were requested by the printer.",
                httpResponse.responseCode,
                byteArrayOf(),
                IHttpObserver.HTTP_Data_ContentType.None
            )
        }

    }

    /**
     * Matches the first Content-Type value exactly after lowercasing, so extra parameters or a
     * different charset change the result; for example, application/json without a charset maps to
     * Other.
     */
    private fun httpResponseContentType(insensitiveOrderResponseHeader: TreeMap<String, List<String>>): IHttpObserver.HTTP_Data_ContentType {

        val contentType =
            insensitiveOrderResponseHeader[CONTENT_TYPE_KEY]?.first()?.lowercase()

        return when (contentType) {
            null -> IHttpObserver.HTTP_Data_ContentType.None
            "application/octet-stream" -> IHttpObserver.HTTP_Data_ContentType.BINARY
            "application/json; charset=utf-8" -> IHttpObserver.HTTP_Data_ContentType.JSON_UTF_8
            "application/xml; charset=utf-8" -> IHttpObserver.HTTP_Data_ContentType.XML_UTF_8
            "application/x-www-form-urlencoded" -> IHttpObserver.HTTP_Data_ContentType.X_WWW_FORM_URL_ENCODED
            else -> IHttpObserver.HTTP_Data_ContentType.Other
        }

    }

    /**
     * Has no behavior of its own: every check is forwarded to the first X509 trust manager of the
     * default factory. That manager is initialized with the default key store because null is
     * passed.
     */
    private inner class PhoenixTrustManager : X509TrustManager {

        // The platform's trust store decides, so a server without a trusted certificate is refused.
        private val platform = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }.trustManagers.filterIsInstance<X509TrustManager>().first()

        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = platform.checkClientTrusted(chain, authType)

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) = platform.checkServerTrusted(chain, authType)

        override fun getAcceptedIssuers(): Array<X509Certificate> = platform.acceptedIssuers

    }

    /**
     * Uses the trust manager above, no client key managers and a fresh SecureRandom.
     */
    private fun createSSLContext(): SSLContext {

        val context = SSLContext.getInstance("TLS")
        val trustManagers = arrayOf<TrustManager>(PhoenixTrustManager())
        val random = SecureRandom()
        context.init(null, trustManagers, random)

        return context
    }
    private fun createPhoenixHostnameVerifier(): HostnameVerifier {
        return HttpsURLConnection.getDefaultHostnameVerifier()
    }

    /**
     * Builds an HTTP Digest Authorization value for the fixed user admin from a WWW-Authenticate
     * challenge.
     */
    fun createPhoenixAuthHeaderValue(
        serverAuth: String,
        nonceCount: Int,
        password: String,
        method: String,
        uri: String
    ): String {
        // Zero-pads the count to eight digits, so 3 becomes 00000003.
        val nc = String.format("%08d", /*nonce count*/nonceCount)
        // A random client nonce of 32 hex characters, new on every call.
        val cnonce = UUID.randomUUID().toString().replace("-", "")
        val username = "admin"
        val serverAuthMap: Map<String, String> = parseWwwAuthenticate(serverAuth)
        val realm = serverAuthMap["realm"]
        val nonce = serverAuthMap["nonce"]
        val qop = serverAuthMap["qop"]

        // response is the MD5 of HA1, the server nonce, nc, cnonce, qop and HA2 joined by colons.
        // HA1 covers user, realm and password, HA2 covers method and uri, and all of them are
        // lowercase hex.
        val ha1 = md5("$username:$realm:$password")
        val ha2 = md5("$method:$uri")
        val response = md5("$ha1:$nonce:$nc:$cnonce:$qop:$ha2")
        val algorithm = serverAuthMap["algorithm"]

        val opaque = serverAuthMap["opaque"]

        // realm, nonce, algorithm and opaque are echoed from the parsed challenge, next to the
        // computed values.
        return String.format(
            "Digest username=\"%s\", realm=\"%s\", nonce=\"%s\", uri=\"%s\", algorithm=%s, cnonce=\"%s\", nc=%s, qop=%s, response=\"%s\", opaque=\"%s\"",
            username,
            realm,
            nonce,
            uri,
            algorithm,
            cnonce,
            nc,
            qop,
            response,
            opaque
        )
    }

    /**
     * Returns 32 lowercase hex characters for the 16-byte digest; Kotlin's toByteArray encodes the
     * input as UTF-8.
     */
    private fun md5(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        val messageDigest = md.digest(input.toByteArray())
        // Change it to a hexadecimal format.
        val sb = StringBuilder()
        for (byte in messageDigest) {
            // %02x formats a Byte as unsigned, so 0x0A gives 0a and -1 gives ff.
            sb.append(String.format("%02x", byte))
        }
        return sb.toString()
    }

    /**
     * Collects every name="value" pair after an optional Digest prefix; for realm="p", nonce="n1"
     * it returns realm to p and nonce to n1. Only quoted values are collected, and a repeated name
     * keeps its last value.
     */
    fun parseWwwAuthenticate(header: String): Map<String, String> {
        val pattern = "(\\w+)=\"([^\"]+)\"".toRegex()//正規表現 属性名=値の部分抽出
        val authMap = mutableMapOf<String, String>()

        val headerContent = header.removePrefix("Digest ")

        val matches = pattern.findAll(headerContent)
        matches.forEach { match ->
            val (key, value) = match.destructured//分割代入。{match.key = destructured.match.groupValues[1] , value= destructured.match.groupValues[2]}
            authMap[key] = value
        }

        return authMap
    }

    /**
     * Copies headers into a map whose lookups ignore letter case. The comparator puts a null key
     * first instead of throwing, as the case-insensitive comparator alone would. When two names
     * differ only in case, the later value replaces the earlier one and the first spelling stays
     * as the key.
     */
    private fun insensitiveOrderMap(map: Map<String, List<String>>): TreeMap<String, List<String>> {
        val nullableStringComparator = Comparator<String?> { a, b ->
            when {
                a == null && b == null -> 0 // Both null, considered equal
                a == null -> -1 // null is less than non-null
                b == null -> 1  // non-null is greater than null
                else -> String.CASE_INSENSITIVE_ORDER.compare(a, b) // Case-insensitive comparison
            }
        }
        val tree = TreeMap<String, List<String>>(nullableStringComparator)
        tree.putAll(map)
        return tree
    }

    /**
     * Only these two statuses cause a retry in recursiveHttpRequest.
     */
    internal enum class HttpStatusCode(val code: Int) {
        Unauthorized(401),
        InternalServerError(500),
    }

}
