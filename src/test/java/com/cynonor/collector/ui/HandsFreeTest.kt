/*
 * Drives hands-free mode through Robolectric's speech shadows: the recognizer is fed phrases, and
 * the text-to-speech shadow's spoken list is checked for the app's answers. The test turns the
 * mode on in Settings and opens the command list, then turns it on in the form. It finishes the
 * speech engine's start-up by hand and speaks commands that each begin with the wake word.
 */
package com.cynonor.collector.ui

import android.Manifest
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import com.cynonor.collector.service.ConvState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/** Hands-free collecting: spoken commands with the wake word run the form, and the app answers aloud. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HandsFreeTest {
    @get:Rule val tmp = TemporaryFolder()
    private val seeded by lazy { SeededApp(tmp.root) }
    private val app get() = seeded.app

    @After fun close() { app.close(); seeded.close() }

    /** Waits until the app listens again, then the recognizer hears [phrase]. */
    private fun say(phrase: String) {
        // The conversation states in which the app waits for speech.
        val listening = listOf(ConvState.WAKE_WAIT, ConvState.CMD_WAIT, ConvState.NOTES_WAIT, ConvState.TIMER_WAIT)
        // A live recognizer is also required, because results are delivered to the newest
        // recognizer and that one must not be destroyed.
        app.waitUntil("listening before '$phrase'") {
            seeded.collection.hfConvState.value in listening &&
                ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { !shadowOf(it).isDestroyed } == true
        }
        app.idle()
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
            Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(phrase)) })
        app.idle()
    }

    /**
     * Searches everything spoken so far, so an answer given earlier also counts.
     */
    private fun answered(text: String) = app.waitUntil("'$text' spoken") {
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList.any { it.contains(text) }
    }

    @Test
    fun spokenCommandsStartASiteAddASpecimenWithNotesAndStartTheTimer() {
        app.click("設定")
        app.waitForText("採集者名を保存")
        app.type("採集者名", "採集 太郎")
        app.click("採集者名を保存")
        app.toggle("ハンズフリーモード")
        app.click("音声コマンド一覧")
        app.waitForText("地点・標本操作")
        app.click("戻る")

        shadowOf(app.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        app.click("採集入力")
        app.toggle("ハンズフリーモード")
        app.waitUntil("speech engine created") { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        // Calling the init listener with SUCCESS completes the engine's start-up, as a real engine
        // would report it.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)

        // The GPS fix the new site starts at.
        seeded.fix(35.0, 135.0)
        say("れこちゃん 新しい地点")
        answered("を開始しました")

        say("れこちゃん 備考 赤い花")
        answered("備考を設定しました")
        app.waitUntil("notes in the field") { "赤い花" in app.texts() }

        say("れこちゃん 標本")
        answered("標本 1 番を保存しました")
        val record = seeded.records.single()
        assertEquals("赤い花", record.notes)
        // Checks that the site announced at the start is the one the saved record belongs to.
        answered("地点 ${record.locationId} を開始しました")

        say("れこちゃん タイマー")
        answered("何分測りますか")
        // After the timer command the app is in TIMER_WAIT, waiting for a duration, so this phrase
        // needs no wake word.
        say("5分")
        answered("5分のタイマーをセットしました")
        // The form's countdown shows the five-minute timer running.
        app.waitForText("残り 4分")
    }
}
