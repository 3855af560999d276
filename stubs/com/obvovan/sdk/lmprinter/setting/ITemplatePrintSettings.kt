// Stand-in for the vendor's printer SDK (com.obvovan.sdk.lmprinter.setting): the settings of
// printing a template stored in the printer, read by TransferPrintSettings.transferTemplateSettings.
package com.obvovan.sdk.lmprinter.setting

import com.obvovan.sdk.lmprinter.PrinterModel

interface ITemplatePrintSettings {
    val printerModel: PrinterModel?
    val numCopies: Int
}
