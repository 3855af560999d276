// Stand-in for the vendor's printer SDK (com.obvovan.sdk.lmprinter): the owner of a network
// printer's raw print port, which HttpConnection (src/main/java/com/obvovan/sdk/lmprinter) asks
// to suspend or release the port around HTTP work and tells of upload progress.
package com.obvovan.sdk.lmprinter

interface IRawPortNetworkLock {
    /** True when the raw port is now suspended. */
    fun suspendRawPort(): Boolean

    /** True when the raw port is in use again. */
    fun releaseRawPort(): Boolean

    /** [bytesWritten]: the bytes of the current request body sent so far. */
    fun dataSentProgress(bytesWritten: Int)
}
