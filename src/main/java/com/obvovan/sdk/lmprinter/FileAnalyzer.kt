/*
 * Analyzes a PD3 file through native code. analyzePD3 opens a global logging scope that collects
 * log entries, then calls the native analyzer. It deserializes the returned JSON and rebuilds the
 * result with the collected logs.
 */
package com.obvovan.sdk.lmprinter

import com.obvovan.ptouch.sdk.JNIUtil
import com.obvovan.ptouch.sdk.JNIWrapper
import com.obvovan.ptouch.sdk.Logging
import com.obvovan.ptouch.sdk.PtouchDeviceDependedDataHeader
import org.json.JSONException

class FileAnalyzer {


	data class Result<T>(
		val report: T? = null,
		val error: Error = Error(),
	)

	data class Error(
		val code: Code = Code.NoError,
		val allLogs: List<Log> = ArrayList(),
		val description: String = "",
	) {

		companion object {
			const val ErrorCodeBaseID = 40000
		}

		enum class Code(val id: Int) {
			NoError(ErrorCodeBaseID + 0),
			FileNotFound(ErrorCodeBaseID + 1),
			FileFormatIncorrectly(ErrorCodeBaseID + 2),

			UnknownError(ErrorCodeBaseID + 99),
		}

	}

	companion object {
		@JvmStatic
		@Throws(JSONException::class)
		fun analyzePD3(filePath: String): Result<PtouchDeviceDependedDataHeader> {

			val allLogs = ArrayList<Log>()
			Logging.setNewGlobalLogging(Logging.getCurrentMethodName()) { it }
			// The callback is registered before the native call, so entries logged during it land
			// in allLogs.
			Logging.addCallback { allLogs.add(it) }


            val json = JNIWrapper.FileAnalyzerAnalyzePD3JNI(filePath)

			val deserialized: Result<PtouchDeviceDependedDataHeader> = JNIUtil.JSONObjectDeserialize(
				Result::class.java, arrayOf(PtouchDeviceDependedDataHeader::class.java), json, hashMapOf(
					Pair("allLogs", ""),
					Pair("description", ""),
					Pair("modifiedDate", "modifiedDateByEpochMill"),
				)
			) as Result<PtouchDeviceDependedDataHeader>

			// Only the error code comes from the JSON; the logs and description are replaced, and
			// the description is empty when no log was collected.
			return Result(
				deserialized.report,
				Error(deserialized.error.code, allLogs, allLogs.firstOrNull()?.errorDescription ?: ""))
		}

	}

}
