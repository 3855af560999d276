// Stand-in for the vendor's printer SDK (native side, com.obvovan): the raw header of a template
// stored in a printer, as the native library reports it. Read by ../../src/main/java/com/obvovan/TemplateHeaderRaw.kt.
package com.obvovan

/**
 * One template header with the native library's field names. The no-argument constructor lets
 * JNIUtil fill it from the library's JSON.
 */
class TemplateHeaderRaw {
    var template_key: Int = 0
    var file_header_size: Long = 0
    var data_size: Long = 0
    var checksum: Long = 0
    var modified_date_epochmill: Long = 0
    var file_name: String = ""
    /** The same time as a Windows FILETIME (100 ns units since 1601-01-01 UTC). */
    var modified_date_filetime: Long = 0
}
