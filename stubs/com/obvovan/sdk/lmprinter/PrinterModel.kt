// Stand-in for the vendor's printer SDK and device (com.obvovan.sdk.lmprinter): see StandInPrinters.kt.
package com.obvovan.sdk.lmprinter

/** The label printer models the app offers (SupportedPrinterModel.lmModel). */
enum class PrinterModel {
    PT_P300BT,
    PT_P710BT,
    PT_P910BT,
    PT_E310BT,
    PT_E560BT;

    /** The name a printer of this model advertises before its serial suffix, e.g. "PT-P910BT". */
    val modelName: String get() = name.replace('_', '-')
}
