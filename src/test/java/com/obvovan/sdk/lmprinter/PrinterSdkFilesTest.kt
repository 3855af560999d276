/*
 * Calls the printer SDK's helpers directly from plain JUnit, prints what each one computed and
 * asserts it. JNIUtil maps between JSON and objects through a map of field-name aliases.
 * FileConverter unpacks zip archives into a work folder. HttpConnection talks to
 * DigestPrinterServer, an in-process HTTP server that demands digest authentication.
 * TransferPrintSettings copies general settings into PrinterInfo, and ProgressTask and
 * FileAnalyzer report progress and errors. The server records every request it sees, so tests can
 * count tries and see which ones carried credentials, and each test that starts a server stops it
 * in a finally block.
 */
package com.obvovan.sdk.lmprinter

import com.obvovan.ptouch.sdk.JNIUtil
import com.obvovan.ptouch.sdk.PrinterInfo
import com.obvovan.ptouch.sdk.ProgressTask
import com.obvovan.ptouch.sdk.PtouchDeviceDependedDataHeader
import com.obvovan.sdk.lmprinter.setting.CustomPaperSize
import com.obvovan.sdk.lmprinter.setting.PTPrintSettings
import com.obvovan.sdk.lmprinter.setting.RJTemplatePrintSettings
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The printer SDK files of the first commit (src/main/java/com/obvovan), called as a caller of the
 * SDK would call them, each printing what it computed from its input. Plain JUnit: no Android
 * runtime is needed (org.json comes from android-all).
 */
class PrinterSdkFilesTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /** JNIUtil: the analyzer's JSON into a FileAnalyzer.Result, and the result back into JSON. */
    @Test
    fun jniUtilTurnsJsonIntoAnObjectAndBack() {
        // Each key is a field name and each value is the JSON key that field is read from and
        // written to, so modifiedDate is read from modifiedDateByEpochMill.
        val alias = hashMapOf("allLogs" to "", "description" to "", "modifiedDate" to "modifiedDateByEpochMill")
        val json = """{"report":{"modifiedDateByEpochMill":1700000000000},"error":{"code":40002}}"""

        // The result class is generic, so its type argument is passed as an array and the cast is
        // unchecked.
        @Suppress("UNCHECKED_CAST")
        val result = JNIUtil.JSONObjectDeserialize(
            FileAnalyzer.Result::class.java, arrayOf(PtouchDeviceDependedDataHeader::class.java), json, alias
        ) as FileAnalyzer.Result<PtouchDeviceDependedDataHeader>
        val back = JNIUtil.JSONSerialize(result, alias)
        println("JNIUtil: $json -> modifiedDate=${result.report?.modifiedDate?.time}, code=${result.error.code} -> $back")

        // Epoch milliseconds become a Date with the same time.
        assertEquals(1700000000000L, result.report?.modifiedDate?.time)
        // The numeric error code in the JSON must map to FileFormatIncorrectly.
        assertEquals(FileAnalyzer.Error.Code.FileFormatIncorrectly, result.error.code)
        // The serialised text must equal the input string exactly, so key names, key order and
        // which fields are written all count.
        assertEquals(json, back)
    }

    /** JNIUtil: Long map keys and fields, and a map field whose type argument is a wildcard. */
    @Test
    fun jniUtilReadsLongKeysLongFieldsAndWildcardMaps() {
        // count is a JSON string here, yet it must come out as a Long.
        val json = """{"names":{"5":"specimen","7":"site"},"count":"42","extra":{"copies":2}}"""

        val labels = JNIUtil.JSONObjectDeserialize(Labels::class.java, json, null)
        println("JNIUtil: $json -> names=${labels?.names} count=${labels?.count} extra=${labels?.extra}")

        // The map keys "5" and "7" are parsed into Long keys for a Map<Long, String> field.
        assertEquals(mapOf(5L to "specimen", 7L to "site"), labels?.names)
        assertEquals(42L, labels?.count)
        // With a wildcard value type the number stays an Int, so the expected value is 2, not 2L.
        assertEquals(mapOf("copies" to 2), labels?.extra)
    }

    /** FileConverter: a .pdz archive unpacked into its .pd3 templates. */
    @Test
    fun fileConverterUnpacksAPdzIntoPd3Files() {
        val pdz = tmp.newFile("labels.pdz")
        // Entries are written specimen first and site second, and the result must keep that order.
        ZipOutputStream(pdz.outputStream()).use { zip ->
            for ((name, text) in listOf("specimen.pd3" to "specimen label template", "site.pd3" to "site label template")) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
                zip.closeEntry()
            }
        }
        // The work folder is not created beforehand, so the converter is given a path that does
        // not exist yet.
        val work = File(tmp.root, "work")

        val result = FileConverter.convertPDZtoPD3(listOf(pdz.path), work.path)
        println("FileConverter: ${pdz.name} -> ${result.errorCode} ${result.filePaths.map { it + " (" + File(it).readText() + ")" }}")
        // Converting an archive that does not exist gives an error result instead of throwing.
        val missing = FileConverter.convertPDZtoPD3(listOf(File(tmp.root, "none.pdz").path), work.path)
        println("FileConverter: none.pdz -> ${missing.errorCode} \"${missing.errorDescription}\" ${missing.logs}")

        assertEquals(FileConverter.ErrorCode.NoError, result.errorCode)
        // Each template lands at the work path joined with its entry name.
        assertEquals(listOf(work.path + "/specimen.pd3", work.path + "/site.pd3"), result.filePaths)
        assertEquals(listOf("specimen label template", "site label template"), result.filePaths.map { File(it).readText() })
        assertEquals(FileConverter.ErrorCode.FileNotFound, missing.errorCode)
        assertEquals("File not found: " + File(tmp.root, "none.pdz").path, missing.errorDescription)
        // No paths are returned on failure.
        assertEquals(emptyList<String>(), missing.filePaths)
    }

    /**
     * HttpConnection: a PUT (sent as POST with a method override) to a printer's web server on this
     * machine that asks for the admin password by HTTP digest authentication.
     */
    @Test
    fun httpConnectionSendsARequestToAServerOnThisMachine() {
        // The server and the first connection share the password, so the digest the client
        // computes matches.
        val server = DigestPrinterServer(password = "field-kit")
        try {
            val uri = "http://localhost:${server.port}/settings"
            val body = """{"tapeWidthMm":24}""".toByteArray()
            val progress = mutableListOf<Int>()
            // The delegate is the test's only view of how many bytes were sent, and progress
            // collects each report.
            val rawPort = object : IRawPortNetworkLock {
                override fun suspendRawPort() = true
                override fun releaseRawPort() = true
                override fun dataSentProgress(bytesWritten: Int) {
                    progress += bytesWritten
                }
            }
            val connection = HttpConnection(UrlConnectionHttpsService(), ChannelCredential.printerAdminPassword("field-kit"))
            connection.setDelegate(rawPort)

            // PUT_OVER_POST sends a POST with an X-HTTP-Method-Override header, and the server
            // echoes that header back as the method.
            val response = connection.httpRequest(
                uri, IHttpObserver.HTTP_Method.PUT_OVER_POST, mapOf("lang" to "ja"), body,
                IHttpObserver.HTTP_Data_ContentType.JSON_UTF_8, connection.attachedCredentialType(), 10_000
            )
            println("HttpConnection: PUT $uri -> ${response.metaErrorCode} ${response.statusCode} ${response.dataType} ${String(response.data)}; server saw ${server.requests}; progress $progress")

            // This is the same server and uri, with a password the server does not accept.
            val wrong = HttpConnection(UrlConnectionHttpsService(), ChannelCredential.printerAdminPassword("guess"))
            wrong.setDelegate(rawPort)
            val refused = wrong.httpRequest(
                uri, IHttpObserver.HTTP_Method.GET, emptyMap(), byteArrayOf(),
                IHttpObserver.HTTP_Data_ContentType.None, wrong.attachedCredentialType(), 10_000
            )
            println("HttpConnection: GET with a wrong password -> ${refused.metaErrorCode} \"${refused.message}\"")

            // ResponseReceived with status 200 means the retry with the digest got through.
            assertEquals(IHttpObserver.HttpResponse.MetaErrorCode.ResponseReceived, response.metaErrorCode)
            assertEquals(200, response.statusCode)
            assertEquals(IHttpObserver.HTTP_Data_ContentType.JSON_UTF_8, response.dataType)
            val answer = JSONObject(String(response.data))
            assertEquals("PUT", answer.getString("method"))
            // The query map is sent as the raw query string lang=ja.
            assertEquals("lang=ja", answer.getString("query"))
            assertEquals("""{"tapeWidthMm":24}""", answer.getString("body"))
            // The first try goes without the body, only to get the digest challenge.
            assertEquals(listOf("POST no-auth 0 bytes", "POST digest-ok ${body.size} bytes"), server.requests.take(2))
            // Progress reports the bytes of each try: 0 for the try that only fetches the
            // challenge, then the full body.
            assertEquals(listOf(0, body.size), progress.take(2))
            // A wrong password is reported as InvalidCredential rather than as a plain 401
            // response.
            assertEquals(IHttpObserver.HttpResponse.MetaErrorCode.InvalidCredential, refused.metaErrorCode)
        } finally {
            server.stop()
        }
    }

    /** HttpConnection: a printer whose web server keeps failing is retried a few times, then answered. */
    @Test(timeout = 30_000)
    fun httpConnectionStopsRetryingAServerThatKeepsFailing() {
        val server = DigestPrinterServer(password = "field-kit", failing = true)
        try {
            // This connection carries no credential, and the failing server answers 500 before any
            // challenge.
            val connection = HttpConnection(UrlConnectionHttpsService())
            connection.setDelegate(object : IRawPortNetworkLock {
                override fun suspendRawPort() = true
                override fun releaseRawPort() = true
                override fun dataSentProgress(bytesWritten: Int) {}
            })
            val response = connection.httpRequest(
                "http://localhost:${server.port}/status", IHttpObserver.HTTP_Method.GET, emptyMap(), byteArrayOf(),
                IHttpObserver.HTTP_Data_ContentType.None, connection.attachedCredentialType(), 10_000
            )
            println("HttpConnection: GET to a failing server -> ${response.metaErrorCode} ${response.statusCode}; server saw ${server.requests}")

            // Once the retries run out, the last 500 is handed back as the response.
            assertEquals(500, response.statusCode)
            assertEquals(4, server.requests.size) // the first try and three retries
        } finally {
            server.stop()
        }
    }

    /** TransferPrintSettings: general print settings into the older layer's PrinterInfo. */
    @Test
    fun transferPrintSettingsConvertsGeneralSettingsIntoPrinterInfo() {
        // Almost every field is set, so each one can be checked against what PrinterInfo receives.
        val settings = GeneralPrintSettings().apply {
            printerModel = PrinterModel.PT_P910BT
            printOrientation = GeneralPrintSettings.Orientation.Landscape
            imageRotation = GeneralPrintSettings.Rotation.Rotate90
            numCopies = 2
            scaleMode = GeneralPrintSettings.ScaleMode.FitPaper
            scaleValue = 1.0
            halftone = GeneralPrintSettings.Halftone.ErrorDiffusion
            halftoneThreshold = 128
            hAlignment = GeneralPrintSettings.HorizontalAlignment.Center
            vAlignment = GeneralPrintSettings.VerticalAlignment.Center
            skipStatusCheck = false
            trimTrailingBlankData = true
            // Mode9 compression comes out as mode9 true and rawMode false.
            compress = GeneralPrintSettings.CompressMode.Mode9
            // The 24 mm label size comes out as label index 24.
            labelSizePT = PTPrintSettings.LabelSize.Width24mm
            autoCutPT = false
            // autoCutPT is false, but with cutPausePT true the info still gets auto cut on.
            cutPausePT = true
            chainPrintPT = false
            autoCutForEachPageCountPT = 3
            halfCutPT = true
            // printQuality is Normal, yet with resolution High the info gets HIGH_RESOLUTION.
            printQuality = GeneralPrintSettings.PrintQuality.Normal
            resolutionPT = GeneralPrintSettings.Resolution.High
            // The width of 58.9 mm shows up as 58 in customPaperWidth and in dots in
            // getCustomPaperInfo.
            customPaperSizeRJ = CustomPaperSize(width = 58.9f, length = 40f)
            workPathPT = tmp.root.path
        }
        val info = PrinterInfo()
        TransferPrintSettings.transferSettings(settings, info)
        println(
            "TransferPrintSettings: model=${info.printerModel} orientation=${info.orientation} rotation=${info.rotation} " +
                "copies=${info.numberOfCopies} printMode=${info.printMode} halftone=${info.halftone}/${info.thresholdingValue} " +
                "align=${info.align}/${info.valign} rawMode=${info.rawMode} mode9=${info.mode9} label=${info.labelNameIndex} " +
                "autoCut=${info.isAutoCut} cutAtEnd=${info.isCutAtEnd} cutEvery=${info.numberOfAutoCutPages} halfCut=${info.isHalfCut} " +
                "quality=${info.printQuality} customPaper=${info.customPaperWidth}x${info.customPaperLength}mm ${info.getCustomPaperInfo()}"
        )
        // Template settings go through their own transfer, with only copies and peel set here.
        val template = RJTemplatePrintSettings(PrinterModel.PT_E560BT).apply {
            numCopies = 3
            peelLabel = true
        }
        val templateInfo = PrinterInfo()
        TransferPrintSettings.transferTemplateSettings(template, templateInfo)
        println("TransferPrintSettings: template -> model=${templateInfo.printerModel} copies=${templateInfo.numberOfCopies} peel=${templateInfo.peelMode}")

        assertEquals(PrinterInfo.Model.PT_P910BT, info.printerModel)
        assertEquals(PrinterInfo.Orientation.LANDSCAPE, info.orientation)
        assertEquals(90, info.rotation)
        assertEquals(2, info.numberOfCopies)
        assertEquals(PrinterInfo.PrintMode.FIT_TO_PAPER, info.printMode)
        assertEquals(PrinterInfo.Halftone.ERROR_DIFFUSION, info.halftone)
        assertEquals(128, info.thresholdingValue)
        assertEquals(PrinterInfo.Align.CENTER, info.align)
        assertEquals(PrinterInfo.VAlign.MIDDLE, info.valign)
        assertEquals(true, info.trimTapeAfterData)
        assertEquals(false, info.rawMode)
        assertEquals(true, info.mode9)
        assertEquals(24, info.labelNameIndex)
        assertEquals(true, info.isAutoCut) // cut pause turns auto cut on
        assertEquals(true, info.isCutAtEnd) // no chain printing
        assertEquals(3, info.numberOfAutoCutPages)
        assertEquals(true, info.isHalfCut)
        assertEquals(PrinterInfo.PrintQuality.HIGH_RESOLUTION, info.printQuality)
        // customPaperWidth keeps only the whole millimetres of 58.9.
        assertEquals(58, info.customPaperWidth)
        assertEquals(40, info.customPaperLength)
        // 58.9 mm x 40 mm at the model's 180 dpi
        assertEquals(PrinterInfo.CustomPaperInfo(417, 283), info.getCustomPaperInfo())
        assertEquals(tmp.root.path, info.workPath)
        assertEquals(PrinterInfo.Model.PT_E560BT, templateInfo.printerModel)
        assertEquals(3, templateInfo.numberOfCopies)
        assertEquals(true, templateInfo.peelMode)
        // A model the transfer does not support is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) {
            TransferPrintSettings.transferSettings(GeneralPrintSettings().apply { printerModel = PrinterModel.PT_P300BT }, PrinterInfo())
        }
    }

    /** ProgressTask and FileAnalyzer on the stand-in of the vendor's native library. */
    @Test
    fun progressTaskAndFileAnalyzerRunOnTheStandInLibrary() {
        val task = ProgressTask("upload")
        val seen = mutableListOf<String>()
        task.addCallBack(object : ProgressTask.Callback {
            override fun onProgress(name: String, progressPercentage: Int) {
                seen += "$name $progressPercentage%"
            }
        })
        // With a total of 4, updateProgress(1) reports 25%, and the next call of 2 reports 3 of 4,
        // so 75% rather than 50%.
        task.setTotal(4)
        task.updateProgress(1)
        task.updateProgress(2)
        // This file is never created.
        val missing = File(tmp.root, "none.pd3").path
        val analysis = FileAnalyzer.analyzePD3(missing)
        println("ProgressTask: total=${task.getTotal()} $seen; FileAnalyzer: ${analysis.error.code} \"${analysis.error.description}\"")

        assertEquals(4, task.getTotal())
        assertEquals(listOf("upload 25%", "upload 75%"), seen)
        // A negative total fails with AssertionError.
        assertThrows(AssertionError::class.java) { task.setTotal(-1) }
        assertEquals(null, analysis.report)
        // A missing file gives no report and a FileNotFound error that names the path.
        assertEquals(FileAnalyzer.Error.Code.FileNotFound, analysis.error.code)
        assertEquals("File not found: $missing", analysis.error.description)
    }

    /**
     * A printer's web server: asks for the admin password by HTTP digest authentication (user
     * "admin"), then answers with the method, query and body it got; a [failing] one answers 500 to
     * everything. [requests] lists each request.
     */
    private class DigestPrinterServer(private val password: String, private val failing: Boolean = false) {
        private val realm = "printer"
        /**
         * The nonce is random for each server, so a digest made for another server's challenge
         * does not match.
         */
        private val nonce = UUID.randomUUID().toString()
        /**
         * Port 0 lets the system pick a free port, which port reads back.
         */
        private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        /**
         * The list is synchronized because handlers run on the server's thread while the test
         * reads it.
         */
        val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
        val port: Int get() = server.address.port

        init {
            server.createContext("/") { exchange ->
                try {
                    answer(exchange)
                } finally {
                    // Closing in finally ends every exchange, even when answer throws.
                    exchange.close()
                }
            }
            server.start()
        }

        fun stop() = server.stop(0)

        private fun answer(exchange: HttpExchange) {
            // The body is read before anything else, so its size is logged even for refused
            // requests.
            val body = exchange.requestBody.readBytes()
            val authorization = exchange.requestHeaders.getFirst("Authorization")
            val authorized = authorization != null && digestMatches(exchange.requestMethod, authorization)
            // A GET with a wrong digest and no body is logged as "GET digest-wrong 0 bytes".
            val auth = if (authorization == null) "no-auth" else if (authorized) "digest-ok" else "digest-wrong"
            requests += "${exchange.requestMethod} $auth ${body.size} bytes"
            if (failing) {
                // A response length of -1 sends the 500 with no body, and the request is already
                // logged.
                exchange.sendResponseHeaders(500, -1)
                return
            }
            if (!authorized) {
                // A missing or wrong Authorization gets a fresh challenge with this realm and
                // nonce, and the opaque value is the MD5 of the realm.
                exchange.responseHeaders.add(
                    "WWW-Authenticate",
                    "Digest realm=\"$realm\", nonce=\"$nonce\", qop=\"auth\", algorithm=\"MD5\", opaque=\"${md5(realm)}\""
                )
                exchange.sendResponseHeaders(401, -1)
                return
            }
            val answer = JSONObject()
                .put("method", exchange.requestHeaders.getFirst("X-HTTP-Method-Override") ?: exchange.requestMethod)
                .put("query", exchange.requestURI.rawQuery ?: "")
                .put("body", String(body))
                .toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            // The length is the byte count of the encoded answer, so the client reads exactly that
            // much.
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.write(answer)
        }

        /** RFC 7616 digest with qop "auth", checked against the password. */
        private fun digestMatches(method: String, authorization: String): Boolean {
            // Parses name="quoted" and name=token pairs after the Digest prefix; a quoted value
            // that is empty falls back to the token group, which is empty as well.
            val fields = Regex("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").findAll(authorization.removePrefix("Digest "))
                .associate { it.groupValues[1] to it.groupValues[2].ifEmpty { it.groupValues[3] } }
            val ha1 = md5("admin:$realm:$password")
            // HA2 uses the method as sent, so POST for a PUT sent over POST, together with the uri
            // the client quoted.
            val ha2 = md5("$method:${fields["uri"]}")
            // The expected response joins HA1, nonce, nc, cnonce, qop and HA2 with colons before
            // hashing.
            val expected = md5("$ha1:$nonce:${fields["nc"]}:${fields["cnonce"]}:${fields["qop"]}:$ha2")
            // The user name, the nonce and the response must all match for the request to pass.
            return fields["username"] == "admin" && fields["nonce"] == nonce && fields["response"] == expected
        }

        private fun md5(text: String): String =
            MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}

/** A shape of JSON that JNIUtil reads: Long keys and fields, and a map of any values. */
private class Labels {
    /**
     * Filled from JSON object keys that are numeric strings, read as Long keys.
     */
    var names: Map<Long, String>? = null
    /**
     * Read as a Long even when the JSON holds the number as a string.
     */
    var count: Long? = null
    /**
     * The wildcard value type lets each value keep the type JNIUtil reads it as.
     */
    var extra: Map<String, *>? = null
}
