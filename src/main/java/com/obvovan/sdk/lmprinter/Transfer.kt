package com.obvovan.sdk.lmprinter

/**
 * Transfer support
 */
class Transfer private constructor() {
    /**
     * Summary error for many result
     */
    enum class SummaryErrorCode(val id: Int) {
        /**
         * There is no error
         */
        AllSuccess(SummaryErrorCodeBaseID + 0),

        /**
         * There are success and error
         */
        PartialSuccess(SummaryErrorCodeBaseID + 1),

        /**
         * There are only error
         */
        AllFailed(SummaryErrorCodeBaseID + 2),

        /**
         * Initialization failed
         */
        InitializationFailed(SummaryErrorCodeBaseID + 3),

        /**
         * Invalid arguments
         */
        InvalidArgument(SummaryErrorCodeBaseID + 4),

        /**
         * Unknown other error
         */
        UnknownError(SummaryErrorCodeBaseID + 99);

        companion object {
            /**
             * Make summary code
             * @param array for collection
             * @param isSuccessBlock return true if is success
             */
            @JvmStatic
            fun <T>makeSummaryCode(array: Collection<T>, isSuccessBlock: (T) -> Boolean) : SummaryErrorCode {
                // With no failure predicate, failure is the negation of isSuccessBlock, so every
                // element counts as exactly one of success or failure.
                return makeSummaryCode(array, isSuccessBlock, null)
            }

            /**
             * Make summary code
             * @param array for collection
             * @param isSuccessBlock return true if is success
             * @param isFailedBlock return true if is failed
             */
            @JvmStatic
            fun <T>makeSummaryCode(
                array: Collection<T>,
                isSuccessBlock: (T) -> Boolean,
                isFailedBlock: ((T) -> Boolean)?
            ): SummaryErrorCode {
                // These flags only record whether any element matched; no counts are kept.
                var isSuccess = false
                var isFailed = false

                array.forEach { element ->
                    if(isSuccessBlock(element)) {
                        isSuccess = true
                    }

                    if (isFailedBlock == null) {
                        // In this path isSuccessBlock is called twice for each element.
                        if(!isSuccessBlock(element)) {
                            isFailed = true
                        }
                    } else {
                        // With an explicit failure predicate, one element can count as both
                        // success and failure, or as neither.
                        if(isFailedBlock(element)) {
                            isFailed = true
                        }
                    }
                }

                // Any success plus any failure gives PartialSuccess, and success alone gives
                // AllSuccess. With no success, including an empty collection, the result is
                // AllFailed. For example, [ok, fail] gives PartialSuccess and [fail, fail] gives
                // AllFailed.
                return when {
                    isSuccess -> {
                        when {
                            isFailed -> PartialSuccess
                            else     -> AllSuccess
                        }
                    }
                    else -> {
                        when {
                            isFailed -> AllFailed
                            else     -> AllFailed
                        }
                    }
                }
            }
        }
    }

    /**
     * Result
     * @param T file path or URL
     * @property errorCode error code
     * @property errorCodeDetails error code details
     * @property allLogs all logs
     */
    data class Result<T>(
        val errorCode: SummaryErrorCode,
        val errorCodeDetails: Map<T, ErrorCode>,
        val allLogs: List<Log>
    ) {
        /**
         * The private no-argument form builds an AllSuccess result with empty details and no logs.
         */
        private constructor() : this(SummaryErrorCode.AllSuccess, HashMap(), ArrayList())

        /**
         * Every path gets the same error code. associateWith builds a map, so duplicate paths
         * collapse to one entry: [a, a, b] gives 2 entries.
         */
        constructor(
            summaryErrorCode: SummaryErrorCode,
            paths: List<T>,
            errorCode: ErrorCode,
            allLogs: List<Log>
        ) : this(
            summaryErrorCode,
            paths.associateWith { errorCode },
            allLogs
        )
    }

    /**
     * Error code
     */
    enum class ErrorCode(val id: Int) {
        /**
         * There is no error
         */
        NoError(ErrorCodeBaseID + 0),

        /**
         * Unsupported function
         */
        UnsupportedFunction(ErrorCodeBaseID + 1),

        /**
         * Unsupported function by current connection interface
         */
        UnsupportedFunctionByCurrentConnectionInterface(ErrorCodeBaseID + 2),

        /**
         * File not found
         */
        FileNotFound(ErrorCodeBaseID + 3),

        /**
         * Unsupported file
         */
        UnsupportedFile(ErrorCodeBaseID + 4),

        /**
         * File not for [com.obvovan.sdk.lmprinter.PrinterModel]
         */
        FileNotForSelectedPrinter(ErrorCodeBaseID + 5),

        /**
         * [com.obvovan.sdk.lmprinter.PrinterError]
         */
        PrinterStatusError(ErrorCodeBaseID + 6),

        /**
         * [com.obvovan.sdk.lmprinter.Log.Code.ConnectFailed]
         */
        ConnectionFailed(ErrorCodeBaseID + 7),

        /**
         * Aborted
         */
        Aborted(ErrorCodeBaseID + 8),

        /**
         * Credential is missing
         */
        MissingCredential(ErrorCodeBaseID + 9),

        /**
         * Credential is invalid
         */
        InvalidCredential(ErrorCodeBaseID + 10),

        /**
         * Credential is expired
         */
        ExpiredCredential(ErrorCodeBaseID + 11),

        /**
         * Credential is mismatched
         */
        MismatchedCredentialFormat(ErrorCodeBaseID + 12),

        /**
         * Unknown error. To identify the error code, you need to check the log
         */
        UnknownError(ErrorCodeBaseID + 99);
    }

    /**
     * Each id is a base plus a two-digit number, for example FileNotFound 10103 = 10100 + 03.
     * UnknownError uses 99 in both ranges.
     */
    companion object {
        /**
         * Error code base id
         * For example, component id = 101, base error number = 00, error code = "NoError" then error code id = 101 * 100 + 00 = 10100
         */
        const val ErrorCodeBaseID = 101 * 100

        /**
         * Summary error code base id
         * component id = 100, base error number = 00, error code = "AllSuccess" then error code id = 100 * 100 + 00 = 10000
         */
        const val SummaryErrorCodeBaseID = 100 * 100
    }
}
