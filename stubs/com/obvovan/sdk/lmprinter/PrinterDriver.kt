// Stand-in for the vendor's printer SDK and device (com.obvovan.sdk.lmprinter): see StandInPrinters.kt.
package com.obvovan.sdk.lmprinter

import android.graphics.Bitmap
import com.obvovan.sdk.lmprinter.setting.PTPrintSettings
import java.io.File
import java.io.IOException
import java.util.Properties

/**
 * An open channel to one printer. Each print call is one job: it goes to the next free folder
 * `job-NNNN` under `collector.printer.outDir`, holding `job.properties` (printer, channel and the
 * job's settings) and one `page-NNN.png` per page, in order.
 */
class PrinterDriver internal constructor(
    private val channel: Channel,
    private val printer: StandInPrinters.Printer
) {
    private var open = true

    fun printImage(bitmap: Bitmap, settings: PTPrintSettings): PrintError = print(listOf { bitmap }, settings)

    fun printImageWithClosures(closures: List<() -> Bitmap>, settings: PTPrintSettings): PrintError =
        print(closures, settings)

    fun closeChannel() {
        open = false
    }

    private fun print(pages: List<() -> Bitmap>, settings: PTPrintSettings): PrintError {
        if (!open) {
            val log = Log(Log.Level.Error, "Channel $channel is closed")
            return PrintError(PrintError.ErrorCode.ChannelNotOpen, listOf(log))
        }
        return try {
            val outDir = StandInPrinters.outDir().apply { mkdirs() }
            val jobDir = generateSequence(1) { it + 1 }.map { File(outDir, "job-%04d".format(it)) }
                .first { !it.exists() }
            if (!jobDir.mkdir()) throw IOException("Cannot create $jobDir")
            val record = Properties().apply {
                setProperty("printer", printer.localName)
                setProperty("channel", channel.toString())
                setProperty("model", settings.printerModel.name)
                setProperty("labelSize", settings.labelSize.name)
                setProperty("autoCut", settings.isAutoCut.toString())
                setProperty("halfCut", settings.isHalfCut.toString())
                setProperty("autoCutForEachPageCount", settings.autoCutForEachPageCount.toString())
                setProperty("workPath", settings.workPath)
                setProperty("pages", pages.size.toString())
            }
            File(jobDir, "job.properties").outputStream().use { record.store(it, null) }
            pages.forEachIndexed { i, page ->
                val file = File(jobDir, "page-%03d.png".format(i + 1))
                file.outputStream().use { out ->
                    if (!page().compress(Bitmap.CompressFormat.PNG, 100, out)) {
                        throw IOException("Cannot encode $file")
                    }
                }
            }
            PrintError(PrintError.ErrorCode.NoError, emptyList())
        } catch (e: IOException) {
            PrintError(PrintError.ErrorCode.PrintFailed, listOf(Log(Log.Level.Error, e.message ?: e.toString())))
        }
    }
}
