// Stand-in for the vendor's printer SDK and device (com.obvovan.sdk.lmprinter): see StandInPrinters.kt.
package com.obvovan.sdk.lmprinter

import android.bluetooth.BluetoothAdapter
import android.content.Context

/**
 * The way to one printer: a Bluetooth Classic channel names it by address, a BLE channel by its
 * advertised local name ([channelInfo] holds either).
 */
class Channel private constructor(
    internal val type: Type,
    val channelInfo: String,
    val extraInfo: Map<ExtraInfoKey, Any>,
    internal val adapter: BluetoothAdapter?
) {
    internal enum class Type { BluetoothClassic, BluetoothLowEnergy }

    /** What a BLE search reports beside the name: model name and address (String), RSSI in dBm (Int). */
    enum class ExtraInfoKey { ModelName, MacAddress, RSSI }

    override fun toString(): String = "$type:$channelInfo"

    companion object {
        @JvmStatic
        fun newBluetoothChannel(macAddress: String, adapter: BluetoothAdapter): Channel =
            Channel(Type.BluetoothClassic, macAddress, emptyMap(), adapter)

        @JvmStatic
        fun newBluetoothLowEnergyChannel(
            localName: String, context: Context, adapter: BluetoothAdapter
        ): Channel = Channel(Type.BluetoothLowEnergy, localName, emptyMap(), adapter)

        /** A channel as a BLE search reports it. */
        internal fun discovered(
            localName: String, extraInfo: Map<ExtraInfoKey, Any>, adapter: BluetoothAdapter
        ): Channel = Channel(Type.BluetoothLowEnergy, localName, extraInfo, adapter)
    }
}
