// Stand-in for the vendor's printer SDK (com.obvovan.sdk.lmprinter.setting): the settings of the
// label-roll (QL) printers, which the app does not use; only their label sizes, which
// PrinterModelSpec, MediaInfo and GeneralPrintSettings name.
package com.obvovan.sdk.lmprinter.setting

class QLPrintSettings private constructor() {
    enum class LabelSize { RollW29mm, RollW62mm }
}
