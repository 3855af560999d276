// Stand-in for the vendor's printer SDK and device (com.obvovan.sdk.lmprinter): see StandInPrinters.kt.
package com.obvovan.sdk.lmprinter

object PrinterDriverGenerator {
    /**
     * Connects when a printer listed in `collector.printer.ble` answers on [channel]: a Classic
     * channel reaches the printer with that address, a BLE channel the one with that local name.
     * Bluetooth must be on.
     */
    @JvmStatic
    fun openChannel(channel: Channel): PrinterDriverGenerateResult {
        val printer = if (channel.adapter?.isEnabled != true) null else StandInPrinters.printers().firstOrNull {
            when (channel.type) {
                Channel.Type.BluetoothClassic ->
                    it.address.isNotEmpty() && it.address.equals(channel.channelInfo, ignoreCase = true)
                Channel.Type.BluetoothLowEnergy -> it.localName == channel.channelInfo
            }
        }
        return if (printer == null) {
            PrinterDriverGenerateResult(null, OpenChannelError(OpenChannelError.ErrorCode.ConnectionFailed))
        } else {
            PrinterDriverGenerateResult(PrinterDriver(channel, printer), OpenChannelError(OpenChannelError.ErrorCode.NoError))
        }
    }
}

class PrinterDriverGenerateResult(private val openedDriver: PrinterDriver?, val error: OpenChannelError) {
    /** Present only when [error] is NoError; callers check the code first, as with the vendor's Java API. */
    val driver: PrinterDriver get() = checkNotNull(openedDriver) { "channel not open: ${error.code}" }
}
