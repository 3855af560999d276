// Stand-in for the vendor's printer SDK (com.obvovan.sdk.lmprinter.setting): a custom paper of the
// RJ/TD printers, read by TransferPrintSettings (src/main/java/com/obvovan/sdk/lmprinter).
package com.obvovan.sdk.lmprinter.setting

/**
 * Either a paper definition file ([paperBinFilePath]) or a size in mm ([width] across the feed,
 * [length] along it).
 */
class CustomPaperSize(
    val width: Float = 0f,
    val length: Float = 0f,
    val paperBinFilePath: String? = null,
)
