/*
 * Checks how HandsFreeManager turns recognized speech into commands, using the manager held by the
 * app's CollectionViewModel and Robolectric's shadow speech recognizer. A main-thread scope
 * collects every emitted HfCommand into heard. hear restarts hands-free mode, feeds the phrases
 * one at a time as recognition results, and returns the commands emitted for them.
 */
package com.cynonor.collector.service

import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import androidx.lifecycle.ViewModelProvider
import com.cynonor.collector.AppDriver
import com.cynonor.collector.ui.viewmodel.CollectionViewModel
import java.time.Duration
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/** What the app's HandsFreeManager makes of what it hears (answers not voiced, so it listens again at once). */
@RunWith(RobolectricTestRunner::class)
class HandsFreeManagerRulesTest {
    private val app = AppDriver()
    private val hf = ViewModelProvider(app.activity)[CollectionViewModel::class.java].handsFreeManager
    private val heard = mutableListOf<HfCommand>()
    /**
     * Collection starts at construction and runs on the main looper, so commands arrive only while
     * that looper is idled.
     */
    private val scope = MainScope().apply { launch { hf.commands.collect { heard += it } } }

    /**
     * The scope is cancelled before the app closes, so the collector stops first.
     */
    @After fun close() { scope.cancel(); app.close() }

    /** A fresh start of hands-free mode, then the recognizer hears each phrase in turn; gives the commands emitted. */
    private fun hear(vararg phrases: String): List<HfCommand> {
        hf.voiceResponseEnabled = false
        hf.stop(); hf.start()
        // Commands emitted by the restart itself are dropped, so only those caused by the phrases
        // are returned.
        heard.clear()
        for (phrase in phrases) {
            // Every answer's pause before listening again is under a second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // The result goes to the recognizer created last, as a one-item result list.
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
                Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(phrase)) })
            // Lets the result be handled and the emitted command reach heard before the next
            // phrase.
            app.idle()
        }
        return heard.toList()
    }

    @Test
    fun commandsNeedTheWakeWordUnlessTheSettingDropsIt() {
        // Without the wake word nothing is emitted, and the manager is still waiting for it.
        assertEquals(emptyList<HfCommand>(), hear("標本"))
        assertEquals(ConvState.WAKE_WAIT, hf.convState.value)
        // The wake word alone is acknowledged; the next phrase is then taken as a command.
        assertEquals(listOf(HfCommand.AddSpecimen), hear("れこちゃん", "標本"))
        // Words may come before the wake word, and a command may follow it in the same phrase.
        assertEquals(listOf(HfCommand.AddSpecimen), hear("ねえ れこちゃん 標本を追加"))
        hf.requireWakeWord = false
        assertEquals(listOf(HfCommand.AddSpecimen), hear("標本"))
    }

    @Test
    fun phrasesAreParsedMostSpecificFirst() {
        // Set before hearing, so 色 is treated as a field name and the rest of the phrase as its
        // value.
        hf.customFieldNames = listOf("色")
        // 標本写真 gives the camera command, not the plain add-specimen command.
        assertEquals(listOf(HfCommand.OpenCameraForSpecimen), hear("れこちゃん 標本写真"))
        assertEquals(listOf(HfCommand.OpenCameraForLocation), hear("れこちゃん 地点写真"))
        assertEquals(listOf(HfCommand.AnnounceTimerRemaining), hear("れこちゃん 残り時間"))
        assertEquals(listOf(HfCommand.SetNotes("落葉樹林")), hear("れこちゃん 備考 落葉樹林"))
        assertEquals(listOf(HfCommand.SetCustomField("色", "赤")), hear("れこちゃん 色 赤"))
        // The timer asks for its minutes: out of range asks again, a spoken number sets it.
        assertEquals(listOf(HfCommand.StartTimer(30)), hear("れこちゃん タイマー", "200分", "さんじゅう分"))
    }
}
