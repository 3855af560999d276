// Stand-in for the vendor's printer SDK and device (com.obvovan.sdk.lmprinter): see StandInPrinters.kt.
package com.obvovan.sdk.lmprinter

/**
 * One log entry of an SDK call. The constructor takes what the SDK files' log helper
 * (Logging.makeLocalLog) is given: level, description, code, cause, source file and line.
 */
data class Log(
    val level: Level,
    val errorDescription: String,
    val errorCode: Int = 0,
    val cause: String = "",
    val fileName: String = "",
    val line: Int = 0
) {
    /** Most severe first. */
    enum class Level { Error, Warning, Notice }

    companion object {
        /** The most severe entry, the earliest of that level; null when there are none. */
        @JvmStatic
        fun pickMainLog(logs: List<Log>): Log? = logs.minByOrNull { it.level.ordinal }
    }
}
