// Stand-in for the vendor's printer SDK (com.obvovan.sdk.lmprinter): the table between the older
// SDK layer's paper ids and the label sizes, read by PrinterModelSpec and the print-settings
// converters (PrintSettingsConverters.kt).
package com.obvovan.sdk.lmprinter

import com.obvovan.sdk.lmprinter.setting.PTPrintSettings
import com.obvovan.sdk.lmprinter.setting.QLPrintSettings

/**
 * The stand-in numbers a tape by its width in mm (as PrinterModelSpecImpl lists them) and a QL
 * roll by 100 plus its width in mm.
 */
object MediaInfo {
    private val ptLabelSizes = mapOf(
        12 to PTPrintSettings.LabelSize.Width12mm,
        18 to PTPrintSettings.LabelSize.Width18mm,
        24 to PTPrintSettings.LabelSize.Width24mm,
        36 to PTPrintSettings.LabelSize.Width36mm,
    )
    private val qlLabelSizes = mapOf(
        129 to QLPrintSettings.LabelSize.RollW29mm,
        162 to QLPrintSettings.LabelSize.RollW62mm,
    )

    /** The label size with legacy paper id [id]; null for an id of no PT tape. */
    @JvmStatic
    fun transPTLabelSize(id: Int): PTPrintSettings.LabelSize? = ptLabelSizes[id]

    /** The label size with legacy paper id [id]; null for an id of no QL label. */
    @JvmStatic
    fun transQLLabelSize(id: Int): QLPrintSettings.LabelSize? = qlLabelSizes[id]

    /** The legacy paper id of [size]; -1 if the table has none. */
    internal fun paperId(size: PTPrintSettings.LabelSize): Int =
        ptLabelSizes.entries.firstOrNull { it.value == size }?.key ?: -1

    internal fun paperId(size: QLPrintSettings.LabelSize): Int =
        qlLabelSizes.entries.firstOrNull { it.value == size }?.key ?: -1
}
