package com.cynonor.collector.printer

/**
 * The tape widths and cut modes the label printer offers, as the print settings screen lists them.
 */
object ELabelPrinter {

    /** The tape widths PrinterService has a head height and an SDK label size for. */
    enum class TapeWidth(val widthMm: Int) {
        W12(12),
        W18(18),
        W24(24),
        W36(36)
    }

    /**
     * The constant's name is what is stored as the cut mode. PrinterService tests for "none" and
     * "half" and treats anything else as auto cut, hence the lower-case names.
     */
    enum class CutMode(val label: String) {
        none("カットしない"),
        auto("オートカット"),
        half("ハーフカット")
    }
}
