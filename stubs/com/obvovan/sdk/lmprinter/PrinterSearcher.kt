// Stand-in for the vendor's printer SDK and device (com.obvovan.sdk.lmprinter): see StandInPrinters.kt.
package com.obvovan.sdk.lmprinter

import android.bluetooth.BluetoothManager
import android.content.Context
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object PrinterSearcher {
    @Volatile
    private var running: CountDownLatch? = null

    /**
     * Reports every printer listed in `collector.printer.ble` through [callback], each with the
     * model its name starts with (blank if none) and the address and RSSI listed for it, then
     * blocks until the search time of [option] (or the stand-in's shorter one) is over or
     * [cancelBLESearch] is called. With Bluetooth missing or off nothing answers and it returns at
     * once.
     */
    @JvmStatic
    fun startBLESearch(context: Context, option: BLESearchOption, callback: (Channel) -> Unit) {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        if (adapter == null || !adapter.isEnabled) return
        val stop = CountDownLatch(1).also { running = it }
        try {
            for (printer in StandInPrinters.printers()) {
                if (stop.count == 0L) break
                val model = PrinterModel.entries.firstOrNull { printer.localName.startsWith(it.modelName) }
                val extraInfo = mutableMapOf<Channel.ExtraInfoKey, Any>(
                    Channel.ExtraInfoKey.ModelName to (model?.modelName ?: ""),
                    Channel.ExtraInfoKey.MacAddress to printer.address
                )
                printer.rssi?.let { extraInfo[Channel.ExtraInfoKey.RSSI] = it }
                callback(Channel.discovered(printer.localName, extraInfo, adapter))
            }
            stop.await((StandInPrinters.searchSeconds(option.searchDuration) * 1000).toLong(), TimeUnit.MILLISECONDS)
        } finally {
            if (running === stop) running = null
        }
    }

    /** Ends a running search early; startBLESearch then returns. */
    @JvmStatic
    fun cancelBLESearch() {
        running?.countDown()
    }
}
