// Stand-in for the vendor's printer SDK and device (com.obvovan.sdk.lmprinter): see StandInPrinters.kt.
package com.obvovan.sdk.lmprinter

class OpenChannelError(val code: ErrorCode) {
    enum class ErrorCode {
        NoError,
        /** No listed printer answers on the channel, or Bluetooth is off. */
        ConnectionFailed
    }
}
