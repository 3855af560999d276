// Stand-in for the vendor's printer SDK (com.obvovan.sdk.lmprinter.setting): template printing on
// a TD (desktop label) printer; see ITemplatePrintSettings.kt.
package com.obvovan.sdk.lmprinter.setting

import com.obvovan.sdk.lmprinter.PrinterModel

class TDTemplatePrintSettings(override var printerModel: PrinterModel?) : ITemplatePrintSettings {
    override var numCopies: Int = 1
    /** Peel each label off its liner as it comes out. */
    var peelLabel: Boolean = false
}
