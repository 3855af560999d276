/*
 * Drives the collection form of the running app under Robolectric: starting sites with a
 * configured id format, saving and printing specimens, attaching photo, video and audio, and the
 * countdown timer. Each test gets a SeededApp over a fresh temporary folder, built on first use
 * with location, Bluetooth, camera and microphone permissions granted and a collector name saved,
 * and closed after the test. The Microphone shadow makes a recording leave a file behind.
 * startSite is the common first step: it gives a GPS fix and returns the new site's id.
 */
package com.cynonor.collector.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Looper
import java.io.File
import java.time.Duration
import java.time.Year
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder

/** The collection form (採集入力) on the running app: site, specimens, printing, media and timer. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [CollectionFormScreenTest.Microphone::class])
class CollectionFormScreenTest {
    /** The device microphone: the recorder writes sound to its output file once it starts. */
    @Implements(MediaRecorder::class)
    class Microphone : ShadowMediaRecorder() {
        /**
         * Writes 512 bytes after the shadow's own start, so the output file is not empty when
         * recording stops.
         */
        @Implementation
        override fun start() { super.start(); File(outputPath).writeBytes(ByteArray(512) { it.toByte() }) }
    }

    @get:Rule val tmp = TemporaryFolder()
    /**
     * Lazy so that the TemporaryFolder rule has created its root before SeededApp uses it; a plain
     * field initialiser would run before the rule.
     */
    private val seeded by lazy {
        SeededApp(tmp.root).apply {
            shadowOf(app.activity.application).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            )
            settings.saveCollectorName("採集 花子")
        }
    }
    private val app get() = seeded.app

    @After fun close() = seeded.close()

    /** Starts a site from the form at a GPS fix in mesh 5335-24-00; returns the id the form shows. */
    private fun startSite(): String {
        // Waits until the warning that no collector name is set has gone, so the saved name has
        // reached the form before the site starts.
        app.waitUntil("collector name loaded") { app.texts().none { it.startsWith("採集者名が設定されていません") } }
        seeded.fix(35.5, 135.5)
        app.click("新しい地点を開始")
        // The mesh text follows from the fix: 35.5 × 1.5 = 53.25 gives 53, and 135.5 − 100 gives
        // 35. The 10′ of latitude left over, in 5′ steps, gives 2, and the 30′ of longitude left
        // over, in 7.5′ steps, gives 4.
        app.waitForText("メッシュ533524区00番")
        // The id is read from the form's "地点 " line, so it stays right whatever id format a test
        // has configured.
        return app.texts().first { it.startsWith("地点 ") }.removePrefix("地点 ")
    }

    @Test
    fun newSiteStartsAtTheFixWithItsConfiguredIdAndAddress() {
        seeded.settings.run { saveLocIdPrefix("KT"); saveLocIdSeparator("_"); saveLocIdYearDigits("YY"); saveLocIdCounterDigits(3) }
        app.waitUntil("id format saved") { seeded.settings.locIdCounterDigits.value == 3 }   // the last of the four edits
        // The year part is computed from today's date, so the expected id holds in any year; a
        // year ending in 07 gives "07".
        val yy = "%02d".format(Year.now().value % 100)
        // Prefix, separator, two-digit year and a three-digit counter make the first site
        // KT_yy_001.
        assertEquals("KT_${yy}_001", startSite())
        app.waitForText("35.500000, 135.500000")
        app.waitForText("採集者: 採集 花子")
        app.click("地点を終了")
        // Ending the site and starting another moves the counter on to 002.
        assertEquals("KT_${yy}_002", startSite())
    }

    @Test
    fun specimenIsSavedWithNotesTubeDiameterAndCustomValueThenPreviewedAndPrinted() {
        // Defines a specimen-level number field, which the form shows labelled "体長 (mm)".
        seeded.settings.addCustomFieldDef("体長", "mm", "number", "specimen")
        val site = startSite()
        app.click("φ16mm")
        app.type("備考", "ルリセンチコガネ")
        app.click("標本を追加（保存のみ）")
        app.waitForText("登録完了: $site-01")
        app.type("体長 (mm)", "8.5")
        app.click("保存")
        // Polls the repository until exactly one custom value exists, 8.5 for specimen -01.
        app.waitUntil("custom value saved") {
            runBlocking { seeded.collection.repository.getAllCustomFieldValuesOnce() }.map { it.specimenId to it.value } == listOf("$site-01" to "8.5")
        }
        val record = seeded.records.single()
        // The φ16mm choice is stored as the tube diameter 16f.
        assertEquals(Triple("$site-01", "ルリセンチコガネ", 16f), Triple(record.specimenId, record.notes, record.tubeDiameterMm))

        app.click("プレビュー")
        // The form's print heading disappears once the preview has replaced it.
        app.waitUntil("preview opened") { "この地点の印刷" !in app.texts() }
        app.waitForText("ラベルプレビュー")
        app.click("印刷")
        app.waitForText("印刷完了")
        // printedPages holds one entry per print job, giving its page count; here that is one job
        // of one page.
        assertEquals(listOf(1), seeded.printedPages())
    }

    @Test
    fun specimensPrintAtOnceAndTheSessionPanelPrintsLocationLabelsAllSpecimensOrOne() {
        // Immediate print mode makes each "add and print" print its specimen label at once.
        seeded.settings.savePrintModeImmediate(true)
        val site = startSite()
        app.type("備考", "A1")
        app.click("標本を追加して印刷")
        app.waitForText("全 1 標本を一括印刷")
        app.type("備考", "A2")
        app.click("標本を追加して印刷")
        app.waitForText("全 2 標本を一括印刷")
        // Sorting by specimen number gives the order the specimens were added, so A1 is number 1.
        assertEquals(listOf("A1", "A2"), seeded.records.sortedBy { it.specimenNumber }.map { it.notes })

        app.type("枚数", "3")
        app.click("地点ラベルを印刷")
        app.waitForText("地点ラベル 3枚 連続印刷完了")
        app.click("全 2 標本を一括印刷")
        app.waitForText("標本ラベル 2枚 連続印刷完了")
        app.click("$site-01 を再印刷")
        app.waitForText("$site-01 を印刷しました")
        // Five jobs in order: the two specimen labels printed on adding, three location labels,
        // the batch of two specimens and the single reprint.
        assertEquals(listOf(1, 1, 3, 2, 1), seeded.printedPages())
    }

    /** Answers the camera app the form started: the shot or clip was taken. */
    private fun answerCamera() {
        // Takes the camera intent the form started for a result and returns RESULT_OK to it with
        // an empty Intent. Idling lets the form handle the result before the next click.
        val shot = shadowOf(app.activity).nextStartedActivityForResult
        shadowOf(app.activity).receiveResult(shot.intent, Activity.RESULT_OK, Intent())
        app.idle()
    }

    @Test
    fun photoVideoAndAudioAreSavedAndTagged() {
        val site = startSite()
        app.click("標本を追加（保存のみ）")
        app.waitForText("全 1 標本を一括印刷")
        // The click after each capture picks the tag: 標本 ties the media to specimen -01, and 地点
        // ties it to the site only, stored as a null specimen id.
        app.click("写真"); answerCamera(); app.click("標本 $site-01")
        app.click("動画"); answerCamera(); app.click("地点 $site")
        app.click("録音"); app.waitForText("録音中…"); app.click("停止"); app.click("標本 $site-01")
        // A lambda, so each call queries the repository afresh.
        val media = { runBlocking { seeded.collection.repository.getPhotosByLocationId(site) }.map { it.mediaType to it.specimenId }.toSet() }
        app.waitUntil("media saved") { media().size == 3 }
        assertEquals(setOf("photo" to "$site-01", "video" to null, "audio" to "$site-01"), media())
    }

    @Test
    fun timerCountsDownAndAlarms() {
        val players = mutableListOf<MediaPlayer>()
        // Every player reports a 1000 ms sound, and the create listener keeps each new player so
        // the alarm's player can be inspected.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        app.click("タイマー")
        app.type("分", "1")
        app.click("セット")
        app.waitForText("残り ")
        // Advances the main looper's clock by hand, 31 s into the one-minute timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        app.waitForText("残り30秒")
        // Another 30 s passes the full minute, so the alarm goes off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        app.waitForText("アラームを停止")
        assertTrue(players.single().isPlaying)
        app.click("⏹️ アラームを停止")
        // Stopping the alarm releases its player, which puts the shadow in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)
        // The set button is back, ready for another timer.
        app.waitForText("セット")
    }
}
