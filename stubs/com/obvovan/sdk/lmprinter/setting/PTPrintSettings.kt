// Stand-in for the vendor's printer SDK and device (com.obvovan.sdk.lmprinter): see ../StandInPrinters.kt.
package com.obvovan.sdk.lmprinter.setting

import com.obvovan.sdk.lmprinter.PrinterModel

/** The settings of one print job on a tape printer; the stand-in records them with the job. */
class PTPrintSettings(val printerModel: PrinterModel) {
    var labelSize: LabelSize = LabelSize.Width24mm
    var isAutoCut: Boolean = true
    var isHalfCut: Boolean = false
    /** After how many pages the tape is cut when auto cut is on. */
    var autoCutForEachPageCount: Int = 1
        private set
    var workPath: String = ""

    fun setAutoCutForEachPageCount(count: Int) {
        autoCutForEachPageCount = count
    }

    enum class LabelSize { Width12mm, Width18mm, Width24mm, Width36mm }
}
