// Stand-in for the vendor's printer SDK and device (com.obvovan.sdk.lmprinter). The real SDK talks to
// a label printer over Bluetooth Classic or BLE through a native library that is not available here;
// this stand-in plays the printers instead: it answers BLE searches with the printers listed in a
// setting, opens channels to those printers only, and "prints" by writing each page as a PNG file
// beside a record of the job's settings, so what the app computed can be looked at.
package com.obvovan.sdk.lmprinter

import java.io.File

/**
 * The stand-in's settings, read as system properties at each use so they can change while the app
 * runs:
 * - `collector.printer.ble`: the printers that are switched on and in range, as comma-separated
 *   `name=address@rssi` entries (e.g. `PT-P910BT1234=00:80:92:AA:BB:CC@-58`); the address and the
 *   signal strength (dBm) may be left out. Empty or unset means no printer answers.
 * - `collector.printer.outDir`: the folder the printed pages go to; by default
 *   `collector-printer` under `java.io.tmpdir`.
 * - `collector.printer.searchSeconds`: how long a BLE search lasts at most, in seconds, when that is
 *   shorter than the search time the app asks for (the printers have all answered by then).
 */
internal object StandInPrinters {
    const val PRINTERS_PROPERTY = "collector.printer.ble"
    const val OUT_DIR_PROPERTY = "collector.printer.outDir"

    /** A listed printer: its advertised local name, its Bluetooth address (blank if not given), its RSSI. */
    data class Printer(val localName: String, val address: String, val rssi: Int?)

    fun printers(): List<Printer> =
        System.getProperty(PRINTERS_PROPERTY).orEmpty().split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .map { entry ->
                val name = entry.substringBefore('=').substringBefore('@').trim()
                val address = if ('=' in entry) entry.substringAfter('=').substringBefore('@').trim() else ""
                Printer(name, address, entry.substringAfter('@', "").trim().toIntOrNull())
            }
            .filter { it.localName.isNotEmpty() }

    /** The search time of a BLE search for which the app asked [requested] seconds. */
    fun searchSeconds(requested: Double): Double =
        System.getProperty("collector.printer.searchSeconds")?.toDoubleOrNull()?.coerceAtMost(requested) ?: requested

    fun outDir(): File =
        System.getProperty(OUT_DIR_PROPERTY)?.let { File(it) }
            ?: File(System.getProperty("java.io.tmpdir"), "collector-printer")
}
