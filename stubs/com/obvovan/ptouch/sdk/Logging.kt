// Stand-in for the vendor's printer SDK (com.obvovan.ptouch.sdk): its log helper, used by
// ProgressTask, FileConverter and FileAnalyzer (src/main/java/com/obvovan). The vendor's native
// library logs through the same global session (see JNIWrapper.kt).
package com.obvovan.ptouch.sdk

import com.obvovan.sdk.lmprinter.Log

/**
 * Builds SDK log entries and hands them to the listeners of the current global logging session.
 * A session starts with [setNewGlobalLogging]; until then sent logs reach no listener.
 */
object Logging {
    private var sessionName: String = ""
    private var transform: (Log) -> Log = { it }
    private val callbacks = mutableListOf<(Log) -> Unit>()

    /**
     * Starts a new session named [name] (the method it serves): the listeners of the previous
     * session are dropped, and every log sent from now on passes [transform] first.
     */
    @JvmStatic
    @Synchronized
    fun setNewGlobalLogging(name: String, transform: (Log) -> Log) {
        sessionName = name
        this.transform = transform
        callbacks.clear()
    }

    /** Adds a listener to the current session. */
    @JvmStatic
    @Synchronized
    fun addCallback(callback: (Log) -> Unit) {
        callbacks.add(callback)
    }

    /** Sends a log to the current session's listeners, with the session name as its cause. */
    @JvmStatic
    fun sendLogWithLevelV4(level: Log.Level, message: String, code: Int, fileName: String, line: Int) {
        val (log, listeners) = synchronized(this) {
            transform(Log(level, message, code, sessionName, fileName, line)) to callbacks.toList()
        }
        listeners.forEach { it(log) }
    }

    /** A log entry kept by the caller (e.g. in a result) rather than sent to the session. */
    @JvmStatic
    fun makeLocalLog(level: Log.Level, message: String, code: Int, cause: String, fileName: String, line: Int): Log =
        Log(level, message, code, cause, fileName, line)

    /** The source file of the code that calls this. */
    @JvmStatic
    fun getCurrentFileName(): String = callerFrame()?.fileName ?: ""

    /** The source line of the call to this. */
    @JvmStatic
    fun getCurrentLine(): Int = callerFrame()?.lineNumber ?: 0

    /** The method that calls this. */
    @JvmStatic
    fun getCurrentMethodName(): String = callerFrame()?.methodName ?: ""

    /** The first stack frame outside this class. */
    private fun callerFrame(): StackTraceElement? =
        Throwable().stackTrace.firstOrNull { !it.className.startsWith(Logging::class.java.name) }
}
