// Stand-in for the vendor's printer SDK (com.obvovan.ptouch.sdk): the print settings of the older
// SDK layer, which TransferPrintSettings (src/main/java/com/obvovan/sdk/lmprinter) fills from a
// GeneralPrintSettings. Only the fields that file writes.
package com.obvovan.ptouch.sdk

/** The settings of one print job in the older layer's terms. */
class PrinterInfo {
    lateinit var printerModel: Model
    var orientation: Orientation = Orientation.PORTRAIT
    /** Clockwise image rotation in degrees: 0, 90, 180 or 270. */
    var rotation: Int = 0
    var numberOfCopies: Int = 1
    var printMode: PrintMode = PrintMode.ORIGINAL
    var scaleValue: Double = 1.0
    var halftone: Halftone = Halftone.THRESHOLD
    var thresholdingValue: Int = 127
    var align: Align = Align.LEFT
    var valign: VAlign = VAlign.TOP
    var skipStatusCheck: Boolean = false
    var trimTapeAfterData: Boolean = false
    /** Raster data is sent uncompressed. */
    var rawMode: Boolean = false
    /** Raster data is sent compressed in mode 9. */
    var mode9: Boolean = false
    var paperSize: PaperSize = PaperSize.A4
    /** The legacy paper id of the label (see lmprinter.MediaInfo). */
    var labelNameIndex: Int = -1
    var pjCarbon: Boolean = false
    /** Density as steps from the printer's normal density (0). */
    var pjDensity: Int = 0
    var rjDensity: Int = 0
    var pjFeedMode: PjFeedMode = PjFeedMode.NO_FEED
    var customFeed: Int = 0
    /** 0 is the fastest speed. */
    var pjSpeed: Int = 0
    var paperPosition: PaperPosition = PaperPosition.LEFT
    /** Custom paper width and length in mm, or in dots for a PJ custom size. */
    var customPaperWidth: Int = 0
    var customPaperLength: Int = 0
    var rollPrinterCase: RollCase = RollCase.NONE
    var rotate180: Boolean = false
    var peelMode: Boolean = false
    var isAutoCut: Boolean = false
    var isCutAtEnd: Boolean = false
    var numberOfAutoCutPages: Int = 1
    var isSpecialTape: Boolean = false
    var isHalfCut: Boolean = false
    var printQuality: PrintQuality = PrintQuality.NORMAL
    var dashLine: Boolean = false
    var isCutMark: Boolean = false
    /** Margin in the feed direction, in dots. */
    var labelMargin: Int = 0
    var workPath: String = ""
    var pjPaperKind: PjPaperKind = PjPaperKind.PLAIN
    var banishMargin: Boolean = false
    var forceStretchPrintableArea: Boolean = false
    var biColorRedEnhancement: Int = 0
    var biColorGreenEnhancement: Int = 0
    var biColorBlueEnhancement: Int = 0
    var customRecord: Boolean = false
    /** Path of a paper definition (.bin) file; empty when the paper is given by [getCustomPaperInfo]. */
    var customPaper: String? = ""
    private var customPaperInfo: CustomPaperInfo? = null

    fun setCustomPaperInfo(info: CustomPaperInfo?) {
        customPaperInfo = info
    }

    fun getCustomPaperInfo(): CustomPaperInfo? = customPaperInfo

    /** A custom paper size in the printer's dots. */
    data class CustomPaperInfo(val widthDots: Int, val lengthDots: Int)

    enum class Model { PT_P300BT, PT_P710BT, PT_P910BT, PT_E310BT, PT_E560BT }
    enum class Orientation { PORTRAIT, LANDSCAPE }
    enum class PrintMode { ORIGINAL, FIT_TO_PAPER, SCALE }
    enum class Halftone { THRESHOLD, ERROR_DIFFUSION }
    enum class Align { LEFT, CENTER, RIGHT }
    enum class VAlign { TOP, MIDDLE, BOTTOM }
    enum class PaperSize { A4, LETTER, LEGAL, A6, A7, CUSTOM }
    enum class PjFeedMode { NO_FEED, FIXED_PAGE, END_OF_PAGE }
    enum class PaperPosition { LEFT, CENTER, RIGHT }
    enum class RollCase { NONE, STANDARD, ANTI_CURL }
    enum class PrintQuality { NORMAL, FAST, HIGH_RESOLUTION }
    enum class PjPaperKind { PLAIN, PERFORATED_ROLL, CUT_SHEET }
}
