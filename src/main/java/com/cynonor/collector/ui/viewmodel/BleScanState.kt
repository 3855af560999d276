/*
 * Models a BLE printer scan as idle, scanning, found printers, or an error message.
 */
package com.cynonor.collector.ui.viewmodel

/** BLE scan state */
sealed class BleScanState {
    data object Idle : BleScanState()
    data object Scanning : BleScanState()
    data class Results(val printers: List<BleDiscoveredPrinter>) : BleScanState()
    data class Error(val message: String) : BleScanState()
}
