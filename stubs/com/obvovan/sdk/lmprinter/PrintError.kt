// Stand-in for the vendor's printer SDK and device (com.obvovan.sdk.lmprinter): see StandInPrinters.kt.
package com.obvovan.sdk.lmprinter

class PrintError(val code: ErrorCode, val allLogs: List<Log>) {
    enum class ErrorCode {
        NoError,
        /** The driver's channel was already closed. */
        ChannelNotOpen,
        /** A page or the job record could not be written. */
        PrintFailed
    }
}
