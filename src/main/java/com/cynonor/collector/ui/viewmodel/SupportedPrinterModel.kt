/*
 * Pairs each supported printer with a display label, maximum tape width in millimetres and SDK
 * PrinterModel.
 */
package com.cynonor.collector.ui.viewmodel

import com.obvovan.sdk.lmprinter.PrinterModel

/**
 * アプリでサポートするBrotherプリンターモデルの定義
 */
enum class SupportedPrinterModel(
    val displayName: String,
    val maxTapeMm: Int,
    val lmModel: PrinterModel
) {
    PT_P300BT("PT-P300BT (最大12mm)",  12, PrinterModel.PT_P300BT),
    PT_P710BT("PT-P710BT (最大18mm)",  18, PrinterModel.PT_P710BT),
    PT_P910BT("PT-P910BT (最大36mm)",  36, PrinterModel.PT_P910BT),
    PT_E310BT("PT-E310BT (最大12mm)",  12, PrinterModel.PT_E310BT),
    PT_E560BT("PT-E560BT (最大24mm)",  24, PrinterModel.PT_E560BT);

    companion object {
        /**
         * Matches the exact constant name, so "PT_E560BT" resolves but "PT-E560BT" or any unknown
         * key falls back to PT_P910BT.
         */
        fun fromKey(key: String): SupportedPrinterModel =
            entries.firstOrNull { it.name == key } ?: PT_P910BT
    }
}
