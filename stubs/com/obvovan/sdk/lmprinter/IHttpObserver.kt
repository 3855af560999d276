// Stand-in for the vendor's printer SDK (com.obvovan.sdk.lmprinter): what the SDK's printer
// session asks of an HTTP(S) connection to a network printer; HttpConnection
// (src/main/java/com/obvovan/sdk/lmprinter) implements it.
package com.obvovan.sdk.lmprinter

interface IHttpObserver {
    fun suspendRawPort(): Boolean

    fun releaseRawPort(): Boolean

    /** The kind of credential the connection can answer an authentication request with. */
    fun attachedCredentialType(): CredentialType

    /**
     * Sends [data] of [dataType] to [uri] with [query] and returns the printer's answer; the
     * whole exchange (retries included) should end within [entireTimeoutMillSec] (0 or less: no
     * limit).
     */
    fun httpRequest(
        uri: String,
        method: HTTP_Method,
        query: Map<String, String>,
        data: ByteArray,
        dataType: HTTP_Data_ContentType,
        credentialType: CredentialType,
        entireTimeoutMillSec: Int,
    ): HttpResponse

    enum class CredentialType { None, EWS_Password }

    /** GET_OVER_POST and PUT_OVER_POST are sent as POST with an X-HTTP-Method-Override header. */
    enum class HTTP_Method { GET, POST, GET_OVER_POST, PUT_OVER_POST }

    enum class HTTP_Data_ContentType { None, BINARY, JSON_UTF_8, XML_UTF_8, X_WWW_FORM_URL_ENCODED, Other }

    /**
     * The outcome of [httpRequest]: [metaErrorCode] says whether an answer came, [message] why
     * not, [statusCode] is the HTTP status (-1 without one), [data] the answer's body of [dataType].
     */
    class HttpResponse(
        val metaErrorCode: MetaErrorCode,
        val message: String,
        val statusCode: Int,
        val data: ByteArray,
        val dataType: HTTP_Data_ContentType,
    ) {
        enum class MetaErrorCode {
            ConnectionFailed,
            ResponseReceived,
            InvalidCredential,
            SequenceLogicError,
            MissingCredential,
            MismatchedCredentialFormat,
        }
    }
}
