/*
 * Drives PrinterService directly, using the standInPrinters and standInBluetooth helpers. It then
 * reads back what each print sent: printJob gives a job's settings by its 1-based number, and
 * printedPage gives that job's image. The cases check cut mode and tape width settings, horizontal
 * and vertical label bitmaps, the fallback for an unknown layout, and how a printer is reached
 * from its name.
 */
package com.cynonor.collector.service

import com.cynonor.collector.domain.model.CollectionRecord
import com.cynonor.collector.ui.printJob
import com.cynonor.collector.ui.printedPage
import com.cynonor.collector.ui.standInBluetooth
import com.cynonor.collector.ui.standInPrinters
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The rules a print job rests on: cut mode, tape width, layout and the channel to the printer. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrinterServiceRulesTest {
    // PrinterService needs only the app's context; the app's component builds it the same way.
    private val printer = PrinterService(RuntimeEnvironment.getApplication())
    /**
     * One fixed record shared by the cases; its content only fills the label.
     */
    private val record = CollectionRecord("r1", "LOC-2026-0001", 1, "LOC-2026-0001-01", LocalDate.of(2026, 5, 1),
        35.0, 135.75, 120.0, "京都府京都市", "山田", "備考")

    @Test
    fun cutModeAndTapeWidthGoIntoTheJobAndTheLabelHeight() {
        // out is where the jobs are recorded, to be read back by printJob and printedPage.
        val out = standInPrinters("PT-P910BT0042")
        standInBluetooth(on = true)
        printer.setPrinterLocalName("PT-P910BT0042")
        // cut mode, tape mm → label size, auto cut, half cut, dots across the tape
        val cases = listOf(
            listOf("none", 12, "Width12mm", "false", "false", 54),
            listOf("half", 18, "Width18mm", "true", "true", 90),
            listOf("auto", 36, "Width36mm", "true", "false", 182),
            listOf("auto", 29, "Width24mm", "true", "false", 128),
        )
        cases.forEachIndexed { i, c ->
            printer.setCutMode(c[0] as String)
            assertTrue(runBlocking { printer.printTest(c[1] as Int) } is PrintResult.Success)
            // Jobs are numbered from 1 in print order, so case i is job i + 1.
            val settings = printJob(out, i + 1)
            assertEquals(c.subList(2, 5), listOf("labelSize", "autoCut", "halfCut").map { settings.getProperty(it) })
            // The page height equals the dots across the tape.
            assertEquals(c[5], printedPage(out, i + 1).height)
        }
    }

    @Test
    fun anUprightLayoutIsTheLevelOneTurnedAndAnUnknownOneDrawsSimple() {
        printer.setLabelLengthMm(100)
        for (kind in listOf("simple", "column", "row")) {
            printer.setLabelLayout("${kind}_h")
            val level = printer.buildLabelBitmap(record, 24)
            // The tape's 128 dots across, at least the 100 mm length (709 dots) along.
            assertEquals(kind, 128, level.height)
            assertTrue(kind, level.width >= 709)
            printer.setLabelLayout("${kind}_v")
            // The vertical bitmap is the horizontal one with width and height swapped.
            assertEquals(kind, level.height to level.width, printer.buildLabelBitmap(record, 24).let { it.width to it.height })
        }
        printer.setLabelLayout("simple_h")
        val simple = printer.buildLocationLabelBitmap(record, 24)
        printer.setLabelLayout("qr_left")
        // An unknown layout such as qr_left draws exactly the pixels of simple_h, as sameAs
        // compares them.
        assertTrue(printer.buildLocationLabelBitmap(record, 24).sameAs(simple))
    }

    @Test
    fun aBondedPrinterIsReachedOverClassicElseOverBleByNameThenByModelName() {
        val out = standInPrinters("PT-P910BT0042=00:80:92:11:22:33,PT-P710BT9876,PT-P300BT")
        // Only PT-P910BT0042 is bonded, with the same address that its entry in the printer list
        // carries.
        standInBluetooth(on = true, bonded = mapOf("PT-P910BT0042" to "00:80:92:11:22:33"))
        // PT-P300BT5555 matches no listed name exactly and is reached as PT-P300BT, its model
        // name.
        val tried = listOf("PT-P910BT0042", "PT-P710BT9876", "PT-P300BT5555").map { name ->
            printer.setPrinterLocalName(name)
            runBlocking { printer.printLabel(record, 24) }
        }
        assertTrue(tried.all { it is PrintResult.Success })
        // channel records the link type and the address or name that was used.
        assertEquals(listOf("BluetoothClassic:00:80:92:11:22:33", "BluetoothLowEnergy:PT-P710BT9876", "BluetoothLowEnergy:PT-P300BT"),
            (1..3).map { printJob(out, it).getProperty("channel") })

        // PT-E310BT is in neither list, so the print fails with the connection error.
        printer.setPrinterLocalName("PT-E310BT")
        val missing = runBlocking { printer.printLabel(record, 24) }
        assertTrue((missing as PrintResult.Error).message.startsWith("プリンターへの接続に失敗しました"))
    }
}
