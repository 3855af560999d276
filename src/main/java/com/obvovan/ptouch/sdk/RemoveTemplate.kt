/*
 * Holds the result types and error codes for template removal. Result pairs per-entry codes, keyed
 * by integer, with one summary code and the collected logs. makeSummaryCode derives that summary
 * from per-element outcomes. Every code id is an offset from one of the two bases in the companion
 * object.
 */
package com.obvovan.ptouch.sdk

import com.obvovan.sdk.lmprinter.Log

class RemoveTemplate private constructor() {

    /************************************************************************
     * Error Handling
     ************************************************************************/

    data class Result(
        val errorCodeDetails: Map<Int, ErrorCode> = LinkedHashMap(),
        val errorCode: SummaryErrorCode = SummaryErrorCode.AllSuccess,
        val allLogs: List<Log> = listOf(),
    )

    /**
     * Per-entry ids start at 21100; UnknownError sits at offset 99, so the ids are not contiguous.
     */
    enum class ErrorCode(val id: Int) {
        NoError(ErrorCodeBaseID + 0),
        Unsupported(ErrorCodeBaseID + 1),
        KeyNotFound(ErrorCodeBaseID + 2),
        ConnectionFailed(ErrorCodeBaseID + 3),
        UnresponsiveState(ErrorCodeBaseID + 4),
        Aborted(ErrorCodeBaseID + 5),
        MissingCredential(ErrorCodeBaseID + 6),
        InvalidCredential(ErrorCodeBaseID + 7),
        ExpiredCredential(ErrorCodeBaseID + 8),
        MismatchedCredentialFormat(ErrorCodeBaseID + 9),

        UnknownError(ErrorCodeBaseID + 99),
    }

    /**
     * Summary ids start at 21000, below the per-entry range, so the two id sets never overlap.
     */
    enum class SummaryErrorCode(val id: Int) {
        AllSuccess(SummaryErrorCodeBaseID + 0),
        PartialSuccess(SummaryErrorCodeBaseID + 1),
        AllFailed(SummaryErrorCodeBaseID + 2),

        InitializationFailed(SummaryErrorCodeBaseID + 3),

        InvalidArgument(SummaryErrorCodeBaseID + 4),
        UnknownError(SummaryErrorCodeBaseID + 99);

        companion object {
            @JvmStatic
            fun <T> makeSummaryCode(array: Collection<T>, isSuccessBlock: (T) -> Boolean): SummaryErrorCode {
                return makeSummaryCode(array, isSuccessBlock, null)
            }

            /**
             * Summarizes per-element results. Without isFailedBlock, an element
             * that is not successful counts as failed.
             */
            @JvmStatic
            fun <T> makeSummaryCode(
                array: Collection<T>,
                isSuccessBlock: (T) -> Boolean,
                isFailedBlock: ((T) -> Boolean)?,
            ): SummaryErrorCode {
                // The flags only record whether at least one success or failure was seen, not how
                // many.
                var success = false
                var failed = false
                array.forEach {
                    if (isSuccessBlock(it)) {
                        success = true
                    }
                    // With an isFailedBlock given, an element matching neither block raises
                    // neither flag.
                    if (isFailedBlock == null) {
                        if (!isSuccessBlock(it)) {
                            failed = true
                        }
                    } else if (isFailedBlock(it)) {
                        failed = true
                    }
                }
                // For example, [ok, bad] gives PartialSuccess and [ok, ok] gives AllSuccess; an
                // empty collection, or one where no element sets either flag, falls through to
                // AllFailed.
                return when {
                    success && failed -> PartialSuccess
                    success -> AllSuccess
                    failed -> AllFailed
                    else -> AllFailed
                }
            }
        }
    }

    companion object {
        const val ErrorCodeBaseID = 21100
        const val SummaryErrorCodeBaseID = 21000
    }
}
