// Stand-in for the vendor's printer SDK (com.obvovan.sdk.lmprinter): the conversions from the
// settings of GeneralPrintSettings to the older layer's PrinterInfo values, which
// TransferPrintSettings (src/main/java/com/obvovan/sdk/lmprinter) applies.
package com.obvovan.sdk.lmprinter

import com.obvovan.ptouch.sdk.PrinterInfo
import com.obvovan.sdk.lmprinter.setting.CustomPaperSize
import com.obvovan.sdk.lmprinter.setting.PTPrintSettings
import com.obvovan.sdk.lmprinter.setting.QLPrintSettings

/** Both layers list the same models under the same names. */
fun PrinterModel.convertPrinterModel(): PrinterInfo.Model = PrinterInfo.Model.valueOf(name)

fun GeneralPrintSettings.Orientation.convertOrientation(): PrinterInfo.Orientation = when (this) {
    GeneralPrintSettings.Orientation.Portrait -> PrinterInfo.Orientation.PORTRAIT
    GeneralPrintSettings.Orientation.Landscape -> PrinterInfo.Orientation.LANDSCAPE
}

/** Clockwise degrees. */
fun GeneralPrintSettings.Rotation.convertRotation(): Int = when (this) {
    GeneralPrintSettings.Rotation.Rotate0 -> 0
    GeneralPrintSettings.Rotation.Rotate90 -> 90
    GeneralPrintSettings.Rotation.Rotate180 -> 180
    GeneralPrintSettings.Rotation.Rotate270 -> 270
}

fun GeneralPrintSettings.ScaleMode.convertScaleMode(): PrinterInfo.PrintMode = when (this) {
    GeneralPrintSettings.ScaleMode.ActualSize -> PrinterInfo.PrintMode.ORIGINAL
    GeneralPrintSettings.ScaleMode.FitPaper -> PrinterInfo.PrintMode.FIT_TO_PAPER
    GeneralPrintSettings.ScaleMode.ScaleValue -> PrinterInfo.PrintMode.SCALE
}

fun GeneralPrintSettings.Halftone.convertHalftone(): PrinterInfo.Halftone = when (this) {
    GeneralPrintSettings.Halftone.Threshold -> PrinterInfo.Halftone.THRESHOLD
    GeneralPrintSettings.Halftone.ErrorDiffusion -> PrinterInfo.Halftone.ERROR_DIFFUSION
}

fun GeneralPrintSettings.HorizontalAlignment.convertHorizontalAlignment(): PrinterInfo.Align = when (this) {
    GeneralPrintSettings.HorizontalAlignment.Left -> PrinterInfo.Align.LEFT
    GeneralPrintSettings.HorizontalAlignment.Center -> PrinterInfo.Align.CENTER
    GeneralPrintSettings.HorizontalAlignment.Right -> PrinterInfo.Align.RIGHT
}

fun GeneralPrintSettings.VerticalAlignment.convertVerticalAlignment(): PrinterInfo.VAlign = when (this) {
    GeneralPrintSettings.VerticalAlignment.Top -> PrinterInfo.VAlign.TOP
    GeneralPrintSettings.VerticalAlignment.Center -> PrinterInfo.VAlign.MIDDLE
    GeneralPrintSettings.VerticalAlignment.Bottom -> PrinterInfo.VAlign.BOTTOM
}

/** The older layer has one flag for uncompressed data and one for mode 9. */
fun GeneralPrintSettings.CompressMode.convertCompressModeToRawMode(): Boolean = this == GeneralPrintSettings.CompressMode.None

fun GeneralPrintSettings.CompressMode.convertCompressModeToMode9(): Boolean = this == GeneralPrintSettings.CompressMode.Mode9

fun GeneralPrintSettings.PaperSizeMW.convertPaperSizeMW(): PrinterInfo.PaperSize = when (this) {
    GeneralPrintSettings.PaperSizeMW.A6 -> PrinterInfo.PaperSize.A6
    GeneralPrintSettings.PaperSizeMW.A7 -> PrinterInfo.PaperSize.A7
}

fun GeneralPrintSettings.PaperSizePJ.convertPaperSizePJ(): PrinterInfo.PaperSize = when (paperSize) {
    GeneralPrintSettings.PaperSizePJ.Size.A4 -> PrinterInfo.PaperSize.A4
    GeneralPrintSettings.PaperSizePJ.Size.Letter -> PrinterInfo.PaperSize.LETTER
    GeneralPrintSettings.PaperSizePJ.Size.Legal -> PrinterInfo.PaperSize.LEGAL
    GeneralPrintSettings.PaperSizePJ.Size.Custom -> PrinterInfo.PaperSize.CUSTOM
}

/** The size in the dots of [printerModel], from the model's dpi. */
fun CustomPaperSize.convertCustomPaperSize(printerModel: PrinterModel): PrinterInfo.CustomPaperInfo {
    val spec = PrinterModelSpec(printerModel)
    return PrinterInfo.CustomPaperInfo((width * spec.xdpi / MM_PER_INCH).toInt(), (length * spec.ydpi / MM_PER_INCH).toInt())
}

private const val MM_PER_INCH = 25.4

/** The legacy paper id of the tape (see MediaInfo). */
fun PTPrintSettings.LabelSize.convertLabelSizePT(): Int = MediaInfo.paperId(this)

/** The legacy paper id of the label; the stand-in numbers QL labels alike on every model. */
fun QLPrintSettings.LabelSize.convertLabelSizeQL(@Suppress("UNUSED_PARAMETER") modelName: String): Int =
    MediaInfo.paperId(this)

fun GeneralPrintSettings.Density.convertDensityPJ(): Int = step

fun GeneralPrintSettings.Density.convertDensityRJ(): Int = step

fun GeneralPrintSettings.Density.convertDensityTD(): Int = step

fun GeneralPrintSettings.FeedModePJ.convertFeedModePJ(): PrinterInfo.PjFeedMode = when (this) {
    GeneralPrintSettings.FeedModePJ.NoFeed -> PrinterInfo.PjFeedMode.NO_FEED
    GeneralPrintSettings.FeedModePJ.FixedPage -> PrinterInfo.PjFeedMode.FIXED_PAGE
    GeneralPrintSettings.FeedModePJ.EndOfPage -> PrinterInfo.PjFeedMode.END_OF_PAGE
}

/** 0 is the fastest. */
fun GeneralPrintSettings.PrintSpeedPJ.convertPrintSpeedPJ(): Int = ordinal

fun GeneralPrintSettings.PaperInsertionPositionPJ.convertPaperPosition(): PrinterInfo.PaperPosition = when (this) {
    GeneralPrintSettings.PaperInsertionPositionPJ.Left -> PrinterInfo.PaperPosition.LEFT
    GeneralPrintSettings.PaperInsertionPositionPJ.Center -> PrinterInfo.PaperPosition.CENTER
    GeneralPrintSettings.PaperInsertionPositionPJ.Right -> PrinterInfo.PaperPosition.RIGHT
}

fun GeneralPrintSettings.RollCasePJ.convertRollCasePJ(): PrinterInfo.RollCase = when (this) {
    GeneralPrintSettings.RollCasePJ.None -> PrinterInfo.RollCase.NONE
    GeneralPrintSettings.RollCasePJ.Standard -> PrinterInfo.RollCase.STANDARD
    GeneralPrintSettings.RollCasePJ.AntiCurl -> PrinterInfo.RollCase.ANTI_CURL
}

fun GeneralPrintSettings.PrintQuality.convertPrintQuality(): PrinterInfo.PrintQuality = when (this) {
    GeneralPrintSettings.PrintQuality.Normal -> PrinterInfo.PrintQuality.NORMAL
    GeneralPrintSettings.PrintQuality.Fast -> PrinterInfo.PrintQuality.FAST
}

/** The older layer has one value for both: high resolution outranks the quality. */
fun GeneralPrintSettings.PrintQuality.convertPrintQualityAndResolution(resolution: GeneralPrintSettings.Resolution): PrinterInfo.PrintQuality =
    if (resolution == GeneralPrintSettings.Resolution.High) PrinterInfo.PrintQuality.HIGH_RESOLUTION else convertPrintQuality()

fun GeneralPrintSettings.PaperTypePJ.convertPaperTypePJ(): PrinterInfo.PjPaperKind = when (this) {
    GeneralPrintSettings.PaperTypePJ.Plain -> PrinterInfo.PjPaperKind.PLAIN
    GeneralPrintSettings.PaperTypePJ.PerforatedRoll -> PrinterInfo.PjPaperKind.PERFORATED_ROLL
    GeneralPrintSettings.PaperTypePJ.CutSheet -> PrinterInfo.PjPaperKind.CUT_SHEET
}
