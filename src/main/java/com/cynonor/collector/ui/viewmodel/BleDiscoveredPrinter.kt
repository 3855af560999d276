package com.cynonor.collector.ui.viewmodel

/** 扫描结果中的单个 BLE 打印机 */
data class BleDiscoveredPrinter(
    val localName: String,
    val modelName: String,
    // Bluetooth address and signal strength (dBm) as the search reports them.
    val address: String,
    val rssi: Int
)
