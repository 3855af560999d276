package com.cynonor.collector.ui.viewmodel

/** 已配对的 Bluetooth Classic 设备 */
data class BondedPrinterInfo(
    val name: String,
    val address: String
)
