// Stand-in for the vendor's printer SDK (com.obvovan.sdk.lmprinter): the print settings of every
// printer series in one object, the input of TransferPrintSettings.transferSettings
// (src/main/java/com/obvovan/sdk/lmprinter). Its conversions are in PrintSettingsConverters.kt.
package com.obvovan.sdk.lmprinter

import com.obvovan.sdk.lmprinter.setting.CustomPaperSize
import com.obvovan.sdk.lmprinter.setting.PTPrintSettings
import com.obvovan.sdk.lmprinter.setting.QLPrintSettings

/**
 * A setting left null is not given. The suffix names the series a setting belongs to (MW, PJ, RJ,
 * TD: paper printers; PT: tape; QL: label rolls); the settings without one are needed for every
 * series and transferSettings rejects a null one.
 */
class GeneralPrintSettings {
    var printerModel: PrinterModel? = null
    var printOrientation: Orientation? = null
    var imageRotation: Rotation? = null
    var numCopies: Int? = null
    var scaleMode: ScaleMode? = null
    var scaleValue: Double? = null
    var halftone: Halftone? = null
    var halftoneThreshold: Int? = null
    var hAlignment: HorizontalAlignment? = null
    var vAlignment: VerticalAlignment? = null
    var skipStatusCheck: Boolean? = null
    var trimTrailingBlankData: Boolean? = null
    var compress: CompressMode? = null
    var printQuality: PrintQuality? = null

    var paperSizeMW: PaperSizeMW? = null
    var paperSizePJ: PaperSizePJ? = null
    var customPaperSizeRJ: CustomPaperSize? = null
    var customPaperSizeTD: CustomPaperSize? = null
    var labelSizePT: PTPrintSettings.LabelSize? = null
    var labelSizeQL: QLPrintSettings.LabelSize? = null
    var usingCarbonCopyPaperPJ: Boolean? = null
    var densityPJ: Density? = null
    var densityRJ: Density? = null
    var densityTD: Density? = null
    var feedModePJ: FeedModePJ? = null
    var extraFeedDotsPJ: Int? = null
    var printSpeedPJ: PrintSpeedPJ? = null
    var paperInsertionPositionPJ: PaperInsertionPositionPJ? = null
    var rollCasePJ: RollCasePJ? = null
    var rotate180degreesRJ: Boolean? = null
    var peelLabelRJ: Boolean? = null
    var peelLabelTD: Boolean? = null
    var autoCutPT: Boolean? = null
    var autoCutQL: Boolean? = null
    var autoCutTD: Boolean? = null
    var cutPausePT: Boolean? = null
    var chainPrintPT: Boolean? = null
    var cutAtEndQL: Boolean? = null
    var cutAtEndTD: Boolean? = null
    var autoCutForEachPageCountPT: Int? = null
    var autoCutForEachPageCountQL: Int? = null
    var autoCutForEachPageCountTD: Int? = null
    var specialTapePrintPT: Boolean? = null
    var halfCutPT: Boolean? = null
    var resolutionPT: Resolution? = null
    var resolutionQL: Resolution? = null
    var printDashLinePJ: Boolean? = null
    var cutmarkPrintPT: Boolean? = null
    /** Margins in the feed direction, in dots. */
    var feedDirectionMarginsPT: Int? = null
    var feedDirectionMarginsRJ: Int? = null
    var feedDirectionMarginsTD: Int? = null
    var feedDirectionMarginsQL: Int? = null
    var workPathMW: String? = null
    var workPathPJ: String? = null
    var workPathPT: String? = null
    var workPathQL: String? = null
    var workPathRJ: String? = null
    var workPathTD: String? = null
    var paperTypePJ: PaperTypePJ? = null
    var forceVanishingMarginPT: Boolean? = null
    var forceStretchPrintableAreaPJ: Boolean? = null
    var biColorRedEnhancementQL: Int? = null
    var biColorGreenEnhancementQL: Int? = null
    var biColorBlueEnhancementQL: Int? = null
    var customRecordTD: Boolean? = null

    enum class Orientation { Portrait, Landscape }
    enum class Rotation { Rotate0, Rotate90, Rotate180, Rotate270 }
    enum class ScaleMode { ActualSize, FitPaper, ScaleValue }
    enum class Halftone { Threshold, ErrorDiffusion }
    enum class HorizontalAlignment { Left, Center, Right }
    enum class VerticalAlignment { Top, Center, Bottom }
    enum class CompressMode { None, Tiff, Mode9 }
    enum class PrintQuality { Normal, Fast }
    enum class Resolution { Normal, High }
    enum class PaperSizeMW { A6, A7 }
    /** Density in steps from the printer's normal density. */
    enum class Density(val step: Int) { Lighter2(-2), Lighter1(-1), Normal(0), Darker1(1), Darker2(2) }
    enum class FeedModePJ { NoFeed, FixedPage, EndOfPage }
    enum class PrintSpeedPJ { Fast, Normal, Slow }
    enum class PaperInsertionPositionPJ { Left, Center, Right }
    enum class RollCasePJ { None, Standard, AntiCurl }
    enum class PaperTypePJ { Plain, PerforatedRoll, CutSheet }

    /** A standard PJ paper, or a custom one ([paperSize] Custom) measured in dots. */
    class PaperSizePJ(val paperSize: Size, val customPaperSize: CustomSize? = null) {
        enum class Size { A4, Letter, Legal, Custom }
        class CustomSize(val widthDots: Int, val lengthDots: Int)
    }
}
