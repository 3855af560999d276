// Stand-in for the vendor's printer SDK (com.obvovan.ptouch.sdk): a template stored in a printer,
// as the SDK hands it to the app (built from TemplateHeaderRaw, src/main/java/com/obvovan/TemplateHeaderRaw.kt).
package com.obvovan.ptouch.sdk

/** [fileSize] is the template's header plus data in bytes. */
data class PtouchTemplateInfo(
    val key: Int,
    val fileSize: Long,
    val checksum: Long,
    val modifiedDateEpochMillis: Long,
    val fileName: String,
    val modifiedDateFiletime: Long,
)
