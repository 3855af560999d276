/*
 * Opens the Settings, Print settings and printer scan screens through AppDriver, finding controls
 * by their label text, and checks what each screen shows. The first test changes something in
 * every section, destroys the activity and builds a new AppDriver, so that only stored values can
 * be shown again. The preview test reads pixels from a screenshot rather than the semantics tree,
 * and the scan test sets up bonded and advertising printers before the app starts.
 */
package com.cynonor.collector.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.cynonor.collector.AppDriver
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The Settings, Print settings and printer scan screens, driven as a user does. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsScreensTest {

    @Test
    fun aChangeInEverySectionIsSavedAndShownAfterARestart() {
        var app = AppDriver()
        app.openScreen("設定", "採集者名を保存")
        app.type("採集者名", "山田花子"); app.click("採集者名を保存")
        app.type("接頭辞", "KY"); app.click("接頭辞・区切り文字を保存")
        app.toggle("2桁")
        app.toggle("地形図")
        app.toggle("音声で応答する")
        app.type("プリセット2", "20"); app.click("直径を保存")
        app.openScreen("印刷設定", "幅を保存")
        app.toggle("即時印刷")
        app.toggle("18mm"); app.click("幅を保存")
        app.toggle("カットしない")
        app.click("シンプル縦")
        app.toggle("備考")
        // Writes are queued in order, so the last one shown means all are stored.
        app.waitUntil("last change saved") { !app.isOn("備考") }

        // Destroying the activity and building a new driver is the restart, and no state on screen
        // survives it.
        app.controller.pause().stop().destroy()
        app = AppDriver()
        app.openScreen("設定", "採集者名を保存")
        // The diameter typed as 20 comes back shown as 20.0.
        for (shown in listOf("山田花子", "KY", "20.0")) app.waitForText(shown)
        // Each choice must be in the state the first half of the test left it in.
        app.waitUntil("choices shown again") { app.isOn("2桁") && app.isOn("地形図") && !app.isOn("音声で応答する") }
        app.openScreen("印刷設定", "幅を保存")
        app.waitUntil("print settings shown again") {
            app.isOn("即時印刷") && app.isOn("18mm") && app.isOn("カットしない") && app.isOn("シンプル縦") && !app.isOn("備考")
        }
    }

    @Test
    fun theLabelPreviewRedrawsAsTheLayoutChanges() {
        val app = AppDriver()
        app.openScreen("設定", "採集者名を保存"); app.openScreen("印刷設定", "幅を保存")
        // The ink of the drawn preview: the default horizontal label is wider than tall.
        fun ink(): Pair<Int, Int> {
            // Drawing the window lays it out, so the preview's place is read after it.
            val shot = app.screenshot("target/print-settings.png").inputStream().use { BitmapFactory.decodeStream(it) }
            // The bounds are read only after the screenshot, because drawing the window is what
            // lays it out.
            val r = app.bounds("ラベルプレビュー")
            // Before the preview is laid out its width is under one pixel, and returning 0 to 0
            // lets waitUntil try again.
            if (r.width < 1f) return 0 to 0
            val crop = Bitmap.createBitmap(shot, r.left.toInt(), r.top.toInt(), r.width.toInt(), r.height.toInt())
            // Pixels are scanned in row order by a flat index, and only those with luminance below
            // 0.3 count as ink.
            val dark = (0 until crop.width * crop.height).filter { Color.luminance(crop.getPixel(it % crop.width, it / crop.width)) < 0.3f }
            if (dark.isEmpty()) return 0 to 0
            // A flat index i gives x = i % width and y = i / width, so at width 100 the index 250
            // is x 50, y 2.
            val xs = dark.map { it % crop.width }; val ys = dark.map { it / crop.width }
            // Returns the width and height of the box around the ink, not of the whole preview.
            return (xs.max() - xs.min()) to (ys.max() - ys.min())
        }
        app.waitUntil("horizontal preview drawn") { ink().let { (w, h) -> w > h } }
        app.click("シンプル縦")
        // After switching to the upright layout, the ink must be taller than it is wide.
        app.waitUntil("preview redrawn upright") { ink().let { (w, h) -> h > w } }
    }

    @Test
    fun customFieldsAreAddedEditedAndDeleted() {
        val app = AppDriver()
        app.openScreen("設定", "項目を追加")
        app.click("項目を追加")
        app.type("項目名", "体長"); app.type("単位", "mm"); app.toggle("標本"); app.click("保存")
        app.waitUntil("added for specimens") { app.texts().containsAll(listOf("体長 (mm)", "標本")) }
        app.click("編集")
        app.type("項目名", "全長"); app.click("保存")
        app.waitForText("全長 (mm)")
        // Deleting takes two clicks on the same label before the empty-list text appears.
        app.click("削除"); app.click("削除")
        app.waitForText("項目はまだありません")
        assertFalse(app.texts().any { it.startsWith("全長") })
    }

    @Test
    fun theScanListsBondedAndBlePrintersAndSavesTheChosenOne() {
        standInPrinters("PT-P910BT0042=00:80:92:11:22:33@-47")
        // A 0.2 s search keeps the scan short.
        System.setProperty("collector.printer.searchSeconds", "0.2")
        // A bonded headset is set up beside the bonded printer so the test can check that it stays
        // off the list.
        standInBluetooth(on = true, bonded = mapOf("PT-P710BT1234" to "00:80:92:AA:BB:CC", "Headset" to "00:11:22:33:44:55"))
        val app = AppDriver()
        app.openScreen("設定", "採集者名を保存"); app.openScreen("プリンターを検索", "スキャン開始")
        app.waitForText("PT-P710BT1234")
        assertFalse(app.texts().contains("Headset"))
        app.click("スキャン開始")
        // The count text appears once the scan has found the one advertised printer.
        app.waitForText("1 台発見")
        assertTrue(app.texts().containsAll(listOf("PT-P910BT0042", "00:80:92:11:22:33", "-47 dBm")))
        app.click("PT-P910BT0042")
        app.waitForText("現在の設定: PT-P910BT0042")
        // Choosing the bonded printer replaces the earlier choice.
        app.click("PT-P710BT1234")
        app.waitForText("現在の設定: PT-P710BT1234")
        app.click("戻る")
        // The settings screen shows the chosen printer after going back.
        app.waitForText("接続先: PT-P710BT1234")
    }
}
