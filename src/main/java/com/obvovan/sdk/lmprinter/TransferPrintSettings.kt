/*
 * Copies print settings onto a PrinterInfo object, either from a GeneralPrintSettings or, more
 * briefly, from a template settings object. transferSettings first reads a fixed set of required
 * fields and throws IllegalArgumentException through raiseException when any of them is null. It
 * then applies each optional field only when it is non-null, turning values into PrinterInfo
 * values with the convert* calls. Several optional fields write the same PrinterInfo property, so
 * the order of the statements decides which value is kept. Custom paper data goes through
 * transferCustomPaperInfo, which picks either a paper bin file path or converted size info.
 */
package com.obvovan.sdk.lmprinter

import com.obvovan.ptouch.sdk.PrinterInfo
import com.obvovan.sdk.lmprinter.setting.CustomPaperSize
import com.obvovan.sdk.lmprinter.setting.ITemplatePrintSettings
import com.obvovan.sdk.lmprinter.setting.RJTemplatePrintSettings
import com.obvovan.sdk.lmprinter.setting.TDTemplatePrintSettings

class TransferPrintSettings {
    companion object {
        /**
         * Works by changing printerInfo in place and returns nothing. The assignments run in
         * order, so a missing required field throws only after every earlier property has already
         * been written, and printerInfo is left partly updated.
         */
        @JvmStatic
        @Throws(IllegalArgumentException::class)
        fun transferSettings(settings: GeneralPrintSettings, printerInfo: PrinterInfo) {
            printerInfo.apply {
                // The unconverted model is kept because transferCustomPaperInfo needs it to
                // convert custom paper sizes.
                val printerModelSetting = settings.printerModel ?: raiseException()
                this.printerModel = printerModelSetting.convertPrinterModel()
                this.orientation = (settings.printOrientation ?: raiseException()).convertOrientation()
                this.rotation = (settings.imageRotation ?: raiseException()).convertRotation()
                this.numberOfCopies = settings.numCopies ?: raiseException()
                this.printMode = (settings.scaleMode ?: raiseException()).convertScaleMode()
                this.scaleValue = settings.scaleValue ?: raiseException()
                this.halftone = (settings.halftone ?: raiseException()).convertHalftone()
                this.thresholdingValue = settings.halftoneThreshold ?: raiseException()
                this.align = (settings.hAlignment ?: raiseException()).convertHorizontalAlignment()
                this.valign = (settings.vAlignment ?: raiseException()).convertVerticalAlignment()
                this.skipStatusCheck = settings.skipStatusCheck ?: raiseException()
                this.trimTapeAfterData = settings.trimTrailingBlankData ?: raiseException()
                // compress has passed this null check, so the compress let further down that sets
                // mode9 always runs.
                this.rawMode = (settings.compress ?: raiseException()).convertCompressModeToRawMode()

                // When both MW and PJ paper sizes are set, the PJ value is assigned second and is
                // the one kept.
                settings.paperSizeMW?.let { this.paperSize = it.convertPaperSizeMW() }
                settings.paperSizePJ?.let { this.paperSize = it.convertPaperSizePJ() }
                // If both RJ and TD custom sizes are present, the TD call runs last, so its paper
                // source is the one that stays.
                settings.customPaperSizeRJ?.let { transferCustomPaperInfo(printerModelSetting, it, printerInfo) }
                settings.customPaperSizeTD?.let { transferCustomPaperInfo(printerModelSetting, it, printerInfo) }
                settings.labelSizePT?.let { this.labelNameIndex = it.convertLabelSizePT() }
                // Passes the name of the printerModel already converted above, so this line
                // depends on that assignment coming first.
                settings.labelSizeQL?.let { this.labelNameIndex = it.convertLabelSizeQL(this.printerModel.name) }
                settings.usingCarbonCopyPaperPJ?.let { this.pjCarbon = it }
                settings.densityPJ?.let { this.pjDensity = it.convertDensityPJ() }
                settings.densityRJ?.let { this.rjDensity = it.convertDensityRJ() }
                settings.densityTD?.let { this.rjDensity = it.convertDensityTD() }
                settings.feedModePJ?.let { this.pjFeedMode = it.convertFeedModePJ() }
                settings.extraFeedDotsPJ?.let { this.customFeed = it }
                settings.printSpeedPJ?.let { this.pjSpeed = it.convertPrintSpeedPJ() }
                settings.paperInsertionPositionPJ?.let { this.paperPosition = it.convertPaperPosition() }
                // The RJ custom width and length are copied again here, after
                // transferCustomPaperInfo. A PJ custom size in the next block overwrites them when
                // both are present.
                settings.customPaperSizeRJ?.let {
                    this.customPaperWidth = it.width.toInt()
                    this.customPaperLength = it.length.toInt()
                }
                settings.paperSizePJ?.let { pjPaperSize ->
                    pjPaperSize.customPaperSize?.let {
                        this.customPaperWidth = it.widthDots
                        this.customPaperLength = it.lengthDots
                    }
                }
                settings.rollCasePJ?.let { this.rollPrinterCase = it.convertRollCasePJ() }
                // The same density assignments as above. When both are set, densityTD is still the
                // one kept.
                settings.densityRJ?.let { this.rjDensity = it.convertDensityRJ() }
                settings.densityTD?.let { this.rjDensity = it.convertDensityTD() }
                settings.rotate180degreesRJ?.let { this.rotate180 = it }
                settings.peelLabelRJ?.let { this.peelMode = it }
                settings.peelLabelTD?.let { this.peelMode = it }
                // For autoCut the last non-null flag among PT, QL and TD is kept. cutPausePT can
                // then only switch it on: false or true gives true, and true or false stays true.
                settings.autoCutPT?.let { this.isAutoCut = it }
                settings.autoCutQL?.let { this.isAutoCut = it }
                settings.autoCutTD?.let { this.isAutoCut = it }
                settings.cutPausePT?.let { this.isAutoCut = this.isAutoCut or it }
                // let returns Unit here, never null, so the QL/TD branch runs only when
                // chainPrintPT is null. A chain-print value of true becomes isCutAtEnd = false and
                // overrides any cutAtEnd setting.
                settings.chainPrintPT?.let { this.isCutAtEnd = !it } ?: run {
                    settings.cutAtEndQL?.let { this.isCutAtEnd = it }
                    settings.cutAtEndTD?.let { this.isCutAtEnd = it }
                }
                settings.autoCutForEachPageCountPT?.let { this.numberOfAutoCutPages = it }
                settings.autoCutForEachPageCountQL?.let { this.numberOfAutoCutPages = it }
                settings.autoCutForEachPageCountTD?.let { this.numberOfAutoCutPages = it }
                settings.specialTapePrintPT?.let { this.isSpecialTape = it }
                settings.halfCutPT?.let { this.isHalfCut = it }
                settings.compress?.let { this.mode9 = it.convertCompressModeToMode9() }
                // The quality is combined with the PT resolution first and with the QL resolution
                // next. Only when neither resolution is set is it converted on its own.
                settings.printQuality?.let { printQuality ->
                    settings.resolutionPT?.let {
                        this.printQuality = printQuality.convertPrintQualityAndResolution(it)
                    } ?: run {
                        settings.resolutionQL?.let {
                            this.printQuality = printQuality.convertPrintQualityAndResolution(it)
                        } ?: run {
                            this.printQuality = printQuality.convertPrintQuality()
                        }
                    }
                }
                settings.printDashLinePJ?.let { this.dashLine = it }
                settings.cutmarkPrintPT?.let { this.isCutMark = it }
                // For labelMargin the last non-null value in the order PT, RJ, TD, QL is kept.
                // workPath below follows the same rule, with TD last.
                settings.feedDirectionMarginsPT?.let { this.labelMargin = it }
                settings.feedDirectionMarginsRJ?.let { this.labelMargin = it }
                settings.feedDirectionMarginsTD?.let { this.labelMargin = it }
                settings.feedDirectionMarginsQL?.let { this.labelMargin = it }
                settings.workPathMW?.let { this.workPath = it }
                settings.workPathPJ?.let { this.workPath = it }
                settings.workPathPT?.let { this.workPath = it }
                settings.workPathQL?.let { this.workPath = it }
                settings.workPathRJ?.let { this.workPath = it }
                settings.workPathTD?.let { this.workPath = it }
                settings.paperTypePJ?.let { this.pjPaperKind = it.convertPaperTypePJ() }
                settings.forceVanishingMarginPT?.let { this.banishMargin = it }
                settings.forceStretchPrintableAreaPJ?.let { this.forceStretchPrintableArea = it }
                settings.biColorRedEnhancementQL?.let { this.biColorRedEnhancement = it }
                settings.biColorGreenEnhancementQL?.let { this.biColorGreenEnhancement = it }
                settings.biColorBlueEnhancementQL?.let { this.biColorBlueEnhancement = it }
                settings.customRecordTD?.let { this.customRecord = it }
            }
        }

        /**
         * A non-empty bin path wins: customPaper gets the path and the custom paper info is set to
         * null. A null or empty path instead converts the size for the model and sets customPaper
         * to an empty string. Either way, only one paper source is left set.
         */
        private fun transferCustomPaperInfo(printerModelSetting: PrinterModel, customPaperSize: CustomPaperSize, printerInfo: PrinterInfo) {
            if (customPaperSize.paperBinFilePath?.isNotEmpty() == true) {
                printerInfo.customPaper = customPaperSize.paperBinFilePath
                printerInfo.setCustomPaperInfo(null)
            } else {
                printerInfo.setCustomPaperInfo(customPaperSize.convertCustomPaperSize(printerModelSetting))
                printerInfo.customPaper = ""
            }
        }

        /**
         * Only printerModel is checked here. numCopies is copied as it is, and peelMode is set
         * only for RJ and TD template settings. Other template types leave peelMode as it was.
         */
        fun transferTemplateSettings(settings: ITemplatePrintSettings, printerInfo: PrinterInfo) {
            printerInfo.apply {
                val printerModelSetting = settings.printerModel ?: raiseException()
                this.printerModel = printerModelSetting.convertPrinterModel()
                this.numberOfCopies = settings.numCopies
                when (settings) {
                    is RJTemplatePrintSettings -> this.peelMode = settings.peelLabel
                    is TDTemplatePrintSettings -> this.peelMode = settings.peelLabel
                }
            }
        }

        /**
         * The return type is Nothing, so a call can stand on the right of ?: and the expression on
         * its left is treated as non-null. The exception it throws has no message.
         */
        private fun raiseException(): Nothing {
            throw IllegalArgumentException()
        }
    }
}
