// Stand-in for the vendor's printer SDK (com.obvovan.ptouch.sdk): the fixed specs of the printer
// models, which PrinterModelSpec (src/main/java/com/obvovan/sdk/lmprinter) reads as JSON. Written
// from what the app knows of its models (SupportedPrinterModel: widest tape; PrinterService: 180 dpi,
// 7.09 dots per mm).
package com.obvovan.ptouch.sdk

import org.json.JSONArray
import org.json.JSONObject

object PrinterModelSpecImpl {
    /** Series code of the tape (PT) printers; PrinterModelSpec offers PT labels for it. */
    private const val PT_SERIES = 0x30
    private const val DPI = 180.0
    /** Tape widths in mm, which are also the legacy paper ids of the tapes (see lmprinter.MediaInfo). */
    private val tapeWidths = listOf(12, 18, 24, 36)

    private val widestTapeMm = mapOf(
        PrinterInfo.Model.PT_P300BT to 12,
        PrinterInfo.Model.PT_P710BT to 18,
        PrinterInfo.Model.PT_P910BT to 36,
        PrinterInfo.Model.PT_E310BT to 12,
        PrinterInfo.Model.PT_E560BT to 24,
    )

    /**
     * The spec of [model] as JSON: dpi, series code and the legacy paper ids of the tapes it takes.
     * The model code is not known here and is left out (PrinterModelSpec then reads 0).
     */
    @JvmStatic
    fun getPrintSpecStaticSpec(model: PrinterInfo.Model): String {
        val widest = widestTapeMm.getValue(model)
        return JSONObject()
            .put("ModelSpecLegacyXdpi", DPI)
            .put("ModelSpecLegacyYdpi", DPI)
            .put("ModelSpecLegacySeriesCode", PT_SERIES)
            .put("SupportedLegacyPaperIDListKey", JSONArray(tapeWidths.filter { it <= widest }))
            .toString()
    }
}
