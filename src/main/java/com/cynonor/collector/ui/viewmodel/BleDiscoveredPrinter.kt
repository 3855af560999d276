package com.cynonor.collector.ui.viewmodel

/** A single BLE printer in the scan results */
data class BleDiscoveredPrinter(
    val localName: String,
    val modelName: String,
    // Bluetooth address and signal strength (dBm) as the search reports them.
    val address: String,
    val rssi: Int
)
