// Stand-in for the vendor's printer SDK (com.obvovan.ptouch.sdk): the device-dependent header of a
// .pd3 template, the report of FileAnalyzer.analyzePD3 (src/main/java/com/obvovan/sdk/lmprinter/FileAnalyzer.kt).
package com.obvovan.ptouch.sdk

import java.util.Date

/** Filled by JNIUtil from JSON, so it keeps a no-argument constructor and a mutable field. */
class PtouchDeviceDependedDataHeader {
    /** When the template was last changed; JSON carries it as epoch milliseconds. */
    var modifiedDate: Date = Date(0)
}
