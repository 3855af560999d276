// Stand-in for the vendor's printer SDK (com.obvovan.sdk.lmprinter): told how far an upload has
// got; HttpConnection (src/main/java/com/obvovan/sdk/lmprinter) is one and passes it on.
package com.obvovan.sdk.lmprinter

interface ProgressListener {
    /** [bytesWritten]: the bytes of the request body sent so far. */
    fun onProgress(bytesWritten: Int)
}
