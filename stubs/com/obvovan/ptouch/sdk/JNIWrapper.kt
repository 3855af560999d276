// Stand-in for the vendor's native library (com.obvovan.ptouch.sdk.JNIWrapper), which is not part
// of this build. Callers: ProgressTask and FileAnalyzer (src/main/java/com/obvovan). What those
// callers need and can be worked out without the library (the progress tasks) runs here in Kotlin;
// the .pd3 analysis needs the vendor's file format, so it answers with a clear failure.
package com.obvovan.ptouch.sdk

import com.obvovan.sdk.lmprinter.FileAnalyzer
import com.obvovan.sdk.lmprinter.Log
import java.io.File

object JNIWrapper {
    /** Result codes, as ProgressTask.ErrorCode reads them. */
    private const val SUCCESS = 0
    private const val TASK_NOT_FOUND = -1
    private const val INVALID_ARGUMENT = -2

    private class Task(val name: String) {
        val callbacks = mutableListOf<ProgressTask.Callback>()
        var total = 0
        var done = 0
    }

    private val tasks = HashMap<Int, Task>()
    private var nextTaskId = 1

    /** Registers a progress task and returns its id. */
    @JvmStatic
    @Synchronized
    fun ProgressRegisterTaskJNI(name: String): Int {
        val id = nextTaskId++
        tasks[id] = Task(name)
        return id
    }

    @JvmStatic
    @Synchronized
    fun ProgressAddCallBackJNI(taskId: Int, callback: ProgressTask.Callback): Int {
        val task = tasks[taskId] ?: return TASK_NOT_FOUND
        task.callbacks.add(callback)
        return SUCCESS
    }

    @JvmStatic
    @Synchronized
    fun ProgressSetTotalJNI(taskId: Int, total: Int): Int {
        val task = tasks[taskId] ?: return TASK_NOT_FOUND
        if (total < 0) return INVALID_ARGUMENT
        task.total = total
        return SUCCESS
    }

    /** The task's total, or a negative result code. */
    @JvmStatic
    @Synchronized
    fun ProgressGetTotalJNI(taskId: Int): Int = tasks[taskId]?.total ?: TASK_NOT_FOUND

    /**
     * Adds [increment] to the work done and tells every callback the percentage of the total now
     * done (0 while the total is 0, at most 100).
     */
    @JvmStatic
    fun ProgressUpdateProgressJNI(taskId: Int, increment: Int): Int {
        val (task, percentage) = synchronized(this) {
            val task = tasks[taskId] ?: return TASK_NOT_FOUND
            task.done += increment
            val percentage = if (task.total == 0) 0 else (task.done.toLong() * 100 / task.total).coerceIn(0, 100).toInt()
            task to percentage
        }
        task.callbacks.toList().forEach { it.onProgress(task.name, percentage) }
        return SUCCESS
    }

    @JvmStatic
    @Synchronized
    fun ProgressRemoveTaskJNI(taskId: Int): Int = if (tasks.remove(taskId) != null) SUCCESS else TASK_NOT_FOUND

    /**
     * Returns, as the library's JSON, a FileAnalyzer.Result with the header of the .pd3 file at
     * [filePath], logging what went wrong to the current Logging session. Reading the header needs
     * the vendor's .pd3 format, which only the missing library knows: an existing file gives
     * UnknownError with no report.
     */
    @JvmStatic
    fun FileAnalyzerAnalyzePD3JNI(filePath: String): String {
        val (code, message) = if (!File(filePath).isFile) {
            FileAnalyzer.Error.Code.FileNotFound to "File not found: $filePath"
        } else {
            FileAnalyzer.Error.Code.UnknownError to "Cannot analyze $filePath: the vendor's native library is not available"
        }
        Logging.sendLogWithLevelV4(Log.Level.Error, message, code.id, Logging.getCurrentFileName(), Logging.getCurrentLine())
        return """{"report":null,"error":{"code":${code.id}}}"""
    }
}
