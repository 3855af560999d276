package com.cynonor.collector.ui

import android.Manifest
import android.bluetooth.BluetoothManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.lifecycle.ViewModelProvider
import com.cynonor.collector.AppDriver
import com.cynonor.collector.stub.NominatimStubServer
import com.cynonor.collector.ui.viewmodel.SettingsViewModel
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import java.util.Properties
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Bluetooth as Robolectric plays it: the app may use it, the adapter is on or off, with these bonded devices (name to address). */
internal fun standInBluetooth(on: Boolean, bonded: Map<String, String> = emptyMap()) {
    // Grants the Bluetooth permissions, switches the shadow adapter on or off, and replaces its
    // bonded set. Each device is made from its address and given its name, so an empty map leaves
    // no bonded devices.
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    shadowOf(adapter).setEnabled(on)
    shadowOf(adapter).setBondedDevices(bonded.map { (name, mac) -> adapter.getRemoteDevice(mac).also { shadowOf(it).setName(name) } }.toSet())
}

/** Lists [printers] ("name=address@rssi,…") to the printer stand-in and gives it a fresh folder for its jobs. */
internal fun standInPrinters(printers: String): File = createTempDirectory("printer").toFile().also {
    // A new folder on each call, so the job folders a test reads are only its own.
    System.setProperty("collector.printer.outDir", it.path)
    // Entries take the form "name=address@rssi" and are separated by commas.
    System.setProperty("collector.printer.ble", printers)
}

/** The settings the stand-in recorded with job [n]. */
internal fun printJob(out: File, n: Int) = Properties().apply { File(out, "job-%04d/job.properties".format(n)).inputStream().use { load(it) } }

/** Page [p] of job [n] as the stand-in received it. */
internal fun printedPage(out: File, n: Int, p: Int = 1): Bitmap =
    File(out, "job-%04d/page-%03d.png".format(n, p)).inputStream().use { BitmapFactory.decodeStream(it) }

/** Opens the screen behind [button] and waits until its own text [shows] is there (screens cross-fade). */
internal fun AppDriver.openScreen(button: String, shows: String) {
    // During the cross-fade the old screen's texts remain, so the wait is on text that only the
    // new screen has.
    click(button)
    waitUntil("'$shows' not shown") { texts().contains(shows) }
}

/** Every label job ends in PrinterService and the printer stand-in, with what Print settings chose. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrintingTest {

    @Test
    fun theTestPrintUsesThePrintSettingsAndReportsTheAdapterOff() {
        val out = standInPrinters("PT-P710BT4821")
        standInBluetooth(on = true)
        val app = AppDriver()
        // Stores the printer name through the activity's settings view model.
        ViewModelProvider(app.activity)[SettingsViewModel::class.java].savePrinterLocalName("PT-P710BT4821")
        // Settings first, then its Print settings screen.
        app.openScreen("設定", "採集者名を保存"); app.openScreen("印刷設定", "幅を保存")
        // Chooses 12mm and saves the width, then picks half cut and the upright section layout.
        app.toggle("12mm"); app.click("幅を保存")
        app.toggle("ハーフカット")
        app.click("セクション縦")
        // Writes are queued in order: the layout shown means the width and cut are stored too.
        app.waitUntil("print settings stored") { app.isOn("セクション縦") && app.isOn("ハーフカット") }
        // The saved printer name is shown as the connection target.
        app.waitForText("接続先: PT-P710BT4821")
        app.click("サンプル印刷"); app.click("OK")
        app.waitForText("印刷完了")
        val settings = printJob(out, 1)
        // With no bonded device, the job goes over Bluetooth Low Energy by the printer's name;
        // autoCut is expected true although this test never set it.
        assertEquals(listOf("Width12mm", "true", "true", "BluetoothLowEnergy:PT-P710BT4821"),
            listOf("labelSize", "autoCut", "halfCut", "channel").map { settings.getProperty(it) })
        // An upright layout turns the test label: the 12 mm tape's 54 dots across, 70 mm along.
        assertEquals(54 to 496, printedPage(out, 1).let { it.width to it.height })

        app.click("OK")
        standInBluetooth(on = false)
        app.click("サンプル印刷"); app.click("OK")
        app.waitForText("Bluetooth がオフです")
        assertFalse(File(out, "job-0002").exists())
    }

    @Test
    fun specimenLocationAndBatchLabelsPrintWithTheChosenSettings() {
        val out = standInPrinters("PT-P910BT0042=00:80:92:11:22:33")
        standInBluetooth(on = true, bonded = mapOf("PT-P910BT0042" to "00:80:92:11:22:33"))
        val geocoder = NominatimStubServer().start()
        // Address lookups go to the local stub instead of a public server.
        System.setProperty("collector.nominatim.url", geocoder.url)
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val app = AppDriver()
        val settings = ViewModelProvider(app.activity)[SettingsViewModel::class.java]
        // Immediate printing, 24 mm tape, no cut and the simple horizontal layout are all set
        // before the form is used.
        settings.saveCollectorName("山田"); settings.savePrintModeImmediate(true); settings.saveTapeWidth(24); settings.saveCutMode("none"); settings.saveLabelLayout("simple_h")

        app.waitUntil("collector name stored") { app.texts().none { it.startsWith("採集者名が設定されていません") } }
        // The fix the GPS gives when the site starts.
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                // Time and elapsed realtime are set to now, so the fix is dated as current.
                latitude = 35.0; longitude = 135.75; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        app.click("新しい地点を開始")
        app.waitForText("次の標本: No.1")
        app.click("標本を追加して印刷")
        // No printer is stored yet, so adding and printing reports that none is set.
        app.waitForText("プリンターが設定されていません")

        settings.savePrinterLocalName("PT-P910BT0042")
        // The stored name reaches PrinterService through the view models' collectors on the main looper.
        app.waitUntil("printer chosen") { runBlocking { settings.printerLocalName.first() } == "PT-P910BT0042" }
        // Lets those collectors run before the next print.
        app.idle()
        app.click("標本を追加して印刷")
        app.waitForText("印刷完了")
        val specimen = printJob(out, 1)
        // A bonded device is reached over classic Bluetooth by its address, and no cut leaves both
        // cut flags false.
        assertEquals(listOf("Width24mm", "false", "false", "1", "BluetoothClassic:00:80:92:11:22:33"),
            listOf("labelSize", "autoCut", "halfCut", "pages", "channel").map { specimen.getProperty(it) })
        val label = printedPage(out, 1)
        // The 24 mm tape gives a page 128 dots tall; the length depends on the content, so only a
        // minimum is checked.
        assertEquals(128, label.height)
        assertTrue(label.width >= 496)
        // The QR element, at the label's right end, links to the collecting point.
        val qr = Bitmap.createBitmap(label, label.width - 128, 0, 128, 128)
        val pixels = IntArray(128 * 128).also { qr.getPixels(it, 0, 128, 0, 0, 128, 128) }
        // ZXing decodes the square; the link carries the fix to six decimal places.
        assertTrue(QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(128, 128, pixels)))).text
            .startsWith("https://www.openstreetmap.org/?mlat=35.000000&mlon=135.750000"))

        app.type("枚数", "2"); app.click("地点ラベルを印刷")
        app.waitForText("地点ラベル 2枚 連続印刷完了")
        // Two location labels make one job of 2 pages, with a cut after every 2 pages.
        assertEquals(listOf("2", "2"), listOf("pages", "autoCutForEachPageCount").map { printJob(out, 2).getProperty(it) })
        // Page 2 of job 2 exists and has the same 128-dot height.
        assertEquals(128, printedPage(out, 2, 2).height)

        app.click("全 1 標本を一括印刷")
        app.waitForText("標本ラベル 1枚 連続印刷完了")
        // The batch for the single specimen is job 3, one page.
        assertEquals("1", printJob(out, 3).getProperty("pages"))
        // Stops the stub geocoder's server.
        geocoder.stop()
    }
}
