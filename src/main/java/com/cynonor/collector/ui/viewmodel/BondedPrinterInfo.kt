package com.cynonor.collector.ui.viewmodel

/** A paired Bluetooth Classic device */
data class BondedPrinterInfo(
    val name: String,
    val address: String
)
