package com.obvovan.ptouch.sdk

import com.obvovan.sdk.lmprinter.Log

class ProgressTask(
    private val name: String
) {
    /**
     * Each instance registers its own native task at construction; finalize removes it.
     */
    var taskId: Int = JNIWrapper.ProgressRegisterTaskJNI(name)
        private set

    interface Callback {
        fun onProgress(name: String, progressPercentage: Int)
    }

    /**
     * error code for Task.
     */
    enum class ErrorCode(val id: Int) {
        Success(0),
        TaskNotFound(-1),
        InvalidArgument(-2),
    }

    /** Add new callback.
     * @param callback Callback called when onProgress event is raised.
     */
    fun addCallBack(callback: Callback) {
        val jniRet = JNIWrapper.ProgressAddCallBackJNI(this.taskId, callback)
        handleResult(jniRet, "Failed to add callback")
    }

	/** Set total work amount of this Task.
	 * Throws AssertionError if total < 0 or the native call fails.
	 * @param total Total work amount for calculate progress.
	 */
	fun setTotal(total: Int) {
        // A negative total is rejected before reaching native code, with the same error as a
        // native InvalidArgument.
        if (total < 0) {
            handleResult(ErrorCode.InvalidArgument.id, "Failed to set total")
            return
        }
        val jniRet = JNIWrapper.ProgressSetTotalJNI(this.taskId, total)
        handleResult(jniRet, "Failed to set total")
    }

	/** Get total work amount of this Task.
	 * Throws AssertionError if the native call returns a negative value.
	 * @return total work amount.
	 */
	fun getTotal(): Int {
        val jniRet = JNIWrapper.ProgressGetTotalJNI(this.taskId)
        // Negative values are error codes rather than totals, and handleResult throws for them.
        if (jniRet < 0) {
            handleResult(jniRet, "Failed to get total")
            return 0
        }
        return jniRet
    }

	/** Update progress of this Task.
	 * Throws AssertionError if the native call fails.
	 * @param increment Progress increment.
	 */
	fun updateProgress(increment: Int) {
        val jniRet = JNIWrapper.ProgressUpdateProgressJNI(this.taskId, increment)
        handleResult(jniRet, "Failed to update progress")
    }

    private fun removeTask() {
        val jniRet = JNIWrapper.ProgressRemoveTaskJNI(this.taskId)
        handleResult(jniRet, "Failed to remove task")
    }

    /**
     * Runs only when the garbage collector finalizes this object, so native task removal happens
     * at an unpredictable time.
     */
    protected fun finalize() {
        this.removeTask()
    }

    /**
     * Any code other than Success is logged and then thrown. Codes outside ErrorCode appear as "?"
     * in the message.
     */
    private fun handleResult(resultCode: Int, errorMessage: String) {
        if (resultCode != ErrorCode.Success.id) {
            Logging.sendLogWithLevelV4(Log.Level.Error, errorMessage, resultCode, Logging.getCurrentFileName(), Logging.getCurrentLine())
            throw AssertionError(
                "$errorMessage: " + when (resultCode) {
                    ErrorCode.TaskNotFound.id -> "Task not found"
                    ErrorCode.InvalidArgument.id -> "Invalid argument"
                    else -> "?"
                }
            )
        }
    }
}
