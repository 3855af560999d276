/*
 * Expands pdz archives into a work directory and passes other files through unchanged, gathering
 * the resulting file paths and log entries. The public conversion method walks the given paths in
 * order, hands each file to the private unpack helper, and merges that helper's logs into its own
 * list, so a caller sees the logs of every file handled up to where it stopped. Failures come back
 * as an error code inside the returned Result, with the description taken from the collected logs.
 */
package com.obvovan.sdk.lmprinter

import com.obvovan.ptouch.sdk.Logging
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipInputStream

class FileConverter {
    /**
     * Each id is BaseID plus an offset, so with BaseID 30200 the codes run from 30200 for NoError
     * to 30203 for IOError.
     */
    enum class ErrorCode(val id: Int) {
        NoError(BaseID + 0),
        FileNotFound(BaseID + 1),
        UnexpectedFileFormat(BaseID + 2),
        IOError(BaseID + 3),
    }

    /**
     * In every Result built in this file whose errorCode is not NoError, filePaths is empty;
     * errorDescription comes from the main entry picked out of logs.
     */
    data class Result(
        val filePaths: List<String>,
        val errorCode: ErrorCode,
        val logs: List<Log>,
        val errorDescription: String?
    )

    companion object {
        val BaseID = 30200

        private fun unzipPDZFile(pdzFile: File, workPath: String, logCause: String): Result {
            val destinationDirectory = File(workPath)
            val logs = mutableListOf<Log>()
            val unzippedFilePaths = mutableListOf<String>()
            // The checks run in this order, so a missing file is reported as FileNotFound even if
            // it has a pd3 extension; extension matching ignores case.
            if (!pdzFile.exists()) {
                logs.add(Logging.makeLocalLog(
                    Log.Level.Error,
                    "File not found: ${pdzFile.path}",
                    ErrorCode.FileNotFound.id,
                    logCause,
                    Logging.getCurrentFileName(),
                    Logging.getCurrentLine()
                ))
                return Result(mutableListOf(), ErrorCode.FileNotFound, logs, Log.pickMainLog(logs)?.errorDescription)
            } else if (pdzFile.extension.equals("pd3", true)) {
                logs.add(Logging.makeLocalLog(
                    Log.Level.Notice,
                    "Do not convert: ${pdzFile.path}",
                    ErrorCode.FileNotFound.id,
                    logCause,
                    Logging.getCurrentFileName(),
                    Logging.getCurrentLine()
                ))
                return Result(listOf(pdzFile.path), ErrorCode.NoError, logs, Log.pickMainLog(logs)?.errorDescription)
            } else if (!pdzFile.extension.equals("pdz", true)) {
                logs.add(Logging.makeLocalLog(
                    Log.Level.Warning,
                    "Not a pdz file: ${pdzFile.path}",
                    ErrorCode.FileNotFound.id,
                    logCause,
                    Logging.getCurrentFileName(),
                    Logging.getCurrentLine()
                ))
                return Result(listOf(pdzFile.path), ErrorCode.NoError, logs, Log.pickMainLog(logs)?.errorDescription)
            }

            try {
                // mkdirs also creates missing parent directories; an existing directory is reused
                // as it is, without being emptied.
                if (!destinationDirectory.exists() && !destinationDirectory.mkdirs()) {
                    logs.add(Logging.makeLocalLog(
                        Log.Level.Error,
                        "Fail to make dir: ${destinationDirectory.path}",
                        ErrorCode.FileNotFound.id,
                        logCause,
                        Logging.getCurrentFileName(),
                        Logging.getCurrentLine()
                    ))
                    return Result(mutableListOf(), ErrorCode.IOError, logs, Log.pickMainLog(logs)?.errorDescription)
                }
            } catch (error: SecurityException) {
                logs.add(Logging.makeLocalLog(
                    Log.Level.Error,
                    "Fail to make dir: ${destinationDirectory.path} : ${error.message}",
                    ErrorCode.FileNotFound.id,
                    logCause,
                    Logging.getCurrentFileName(),
                    Logging.getCurrentLine()
                ))
                return Result(mutableListOf(), ErrorCode.IOError, logs, Log.pickMainLog(logs)?.errorDescription)
            }

            var zipInputStream: ZipInputStream? = null
            try {
                zipInputStream = ZipInputStream(BufferedInputStream(FileInputStream(pdzFile)))
                var zipEntry = zipInputStream.nextEntry
                while (zipEntry != null) {
                    // canonicalPath resolves "..", so with workPath /work an entry named ../x
                    // resolves to /x and fails the prefix test; appending the separator also keeps
                    // /work2/x from matching /work.
                    val destDirPath: String = destinationDirectory.canonicalPath
                    val destFile = File(workPath, zipEntry.name)
                    val destFilePath: String = destFile.canonicalPath
                    // Reject entries that would resolve outside the output directory
                    if (!destFilePath.startsWith(destDirPath + File.separator)) {
                        throw Exception(String.format("Found Zip Path Traversal Vulnerability with %s", destFilePath))
                    }
                    // The path written and reported is workPath joined with the raw entry name,
                    // not the canonical form checked above.
                    val filePath = workPath + "/" + zipEntry.name
                    BufferedOutputStream(FileOutputStream(filePath)).use { bufferedOutputStream ->
                        var byte = zipInputStream.read()
                        while (byte != -1) {
                            bufferedOutputStream.write(byte)
                            byte = zipInputStream.read()
                        }
                    }
                    zipInputStream.closeEntry()
                    // A path is added only after its entry has been fully written, so the list
                    // follows archive order.
                    unzippedFilePaths.add(filePath)
                    zipEntry = zipInputStream.nextEntry
                }
            } catch (error: IOException) {
                logs.add(Logging.makeLocalLog(
                    Log.Level.Error,
                    "IOError : ${error.message}",
                    ErrorCode.FileNotFound.id,
                    logCause,
                    Logging.getCurrentFileName(),
                    Logging.getCurrentLine()
                ))
                return Result(mutableListOf(), ErrorCode.IOError, logs, Log.pickMainLog(logs)?.errorDescription)
            } finally {
                // Runs on the IOException return path as well as on normal completion.
                zipInputStream?.close()
            }

            return Result(unzippedFilePaths, ErrorCode.NoError, logs, Log.pickMainLog(logs)?.errorDescription)
        }

        /**
         * Returns the outputs of all inputs concatenated in input order; an empty input list
         * yields an empty list with NoError. The first failing file ends the loop and drops the
         * paths gathered from earlier files, while their logs are kept.
         */
        fun convertPDZtoPD3(pdzFilePaths: List<String>, workPath: String): Result {
            val allExtractedFilePaths = mutableListOf<String>()
            val logs = mutableListOf<Log>()

            for (pdzFilePath in pdzFilePaths) {
                val pdzFile = File(pdzFilePath)
                val result = unzipPDZFile(pdzFile, workPath, Logging.getCurrentMethodName())
                logs.addAll(result.logs)
                when (result.errorCode) {
                    ErrorCode.FileNotFound,
                    ErrorCode.IOError,
                    ErrorCode.UnexpectedFileFormat,
                    -> return Result(mutableListOf(), result.errorCode, logs, Log.pickMainLog(logs)?.errorDescription)
                    ErrorCode.NoError -> {}
                }
                allExtractedFilePaths.addAll(result.filePaths)
            }

            return Result(allExtractedFilePaths, ErrorCode.NoError, logs, Log.pickMainLog(logs)?.errorDescription)
        }
    }
}
