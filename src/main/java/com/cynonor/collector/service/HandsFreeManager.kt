/*
 * Runs a continuous voice loop: a SpeechRecognizer listens, each recognized utterance is matched
 * against keyword lists chosen by the current ConvState, and matches are emitted as HfCommand
 * values on a shared flow while TextToSpeech speaks prompts and confirmations. Conversation state
 * lives in a StateFlow that the recognizer listener and the TTS progress listeners both read and
 * change. While speech plays, the recognizer is destroyed; after the utterance it is rebuilt and
 * listening restarts, always through the main-thread Handler. Ring and system streams are muted
 * around each listening session and unmuted by a delayed task. start() must run before recognition
 * begins, and stop() or destroy() ends the loop.
 */
package com.cynonor.collector.service

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Hands-free voice conversation manager.
 *
 * State machine:
 *   IDLE -> WAKE_WAIT (recording standby)
 *   WAKE_WAIT -> CMD_WAIT (TTS responds "Yes")
 *   CMD_WAIT / NOTES_WAIT / TIMER_WAIT -> record each command
 *   PROCESSING -> command emitted
 *   SPEAKING -> TTS plays; recognizer is released during TTS and rebuilt after
 */
@Singleton
class HandsFreeManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * These two delays sit alongside literal 400 ms and 300 ms delays further down, which are used
     * for error restarts, unknown commands and the wake-word acknowledgement.
     */
    companion object {
        // How long recognition beeps stay muted after a result or error.
        private const val BEEP_MUTE_TAIL_MS = 1_500L
        // Delay between TTS completion and restarting recognition.
        private const val POST_TTS_DELAY_MS  = 700L
    }

    // ── State ──────────────────────────────────────────────────────────
    private val _convState = MutableStateFlow(ConvState.IDLE)
    /**
     * Read-only view for observers. The value changes from recognizer callbacks, from TTS progress
     * callbacks and from the public methods.
     */
    val convState: StateFlow<ConvState> = _convState.asStateFlow()

    /**
     * With replay 0, a command is delivered only to collectors subscribed at emit time. tryEmit
     * can buffer up to 8 undelivered commands for slow collectors, and every call site ignores its
     * Boolean result.
     */
    private val _commands = MutableSharedFlow<HfCommand>(replay = 0, extraBufferCapacity = 8)
    val commands: SharedFlow<HfCommand> = _commands.asSharedFlow()

    /**
     * Holds the trimmed top recognition result, whatever state it was handled in; stop() resets
     * it.
     */
    private val _lastText = MutableStateFlow("")
    val lastText: StateFlow<String> = _lastText.asStateFlow()

    // ── Settings ───────────────────────────────────────────────────────
    var wakeWord: String = "れこちゃん"
    /**
     * Only the exact value "ja" selects Japanese. Any other value gives English TTS, the en-US
     * recognizer tag and English prompts.
     */
    var language: String = "ja"
    var voiceResponseEnabled: Boolean = true
    /**
     * Chooses the resting state that start(), speakAndResume() and the default TTS listener return
     * to: WAKE_WAIT when true, CMD_WAIT when false.
     */
    var requireWakeWord: Boolean = true
    /**
     * Checked only after every built-in keyword fails, as a case-insensitive prefix of the
     * utterance. They are also added to hasCommandKeyword, so they count as commands when spoken
     * right after the wake word.
     */
    var customFieldNames: List<String> = emptyList()

    // ── Internals ──────────────────────────────────────────────────────
    private var recognizer: SpeechRecognizer? = null
    private var tts: TextToSpeech? = null
    /**
     * Set only in the TextToSpeech init callback. Until it becomes true, speak() and
     * speakWakeWordAck() take their silent paths.
     */
    private var ttsReady = false
    /**
     * Gates start/stop and is checked before every restart of listening, so nothing is rebuilt
     * after stop().
     */
    private var isRunning = false
    private var isCameraOpen = false   // suppresses restart after recognizer errors while the camera is open
    /**
     * Written by speak() and by speakWakeWordAck(), so "repeat" replays whichever was spoken last,
     * including the "Yes"/"はい" acknowledgement.
     */
    private var lastSpoken: String = ""  // for repeat
    private var pendingNotes   = ""
    /** TTS 再生中か（認識結果・エラーの抑止） */
    private var isSpeaking = false

    /**
     * Every recognizer call and every delayed restart is posted here, which keeps them on the main
     * thread as SpeechRecognizer requires.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Lazy, so the system service is fetched on the first mute or unmute, not at injection.
     */
    private val audioManager: AudioManager by lazy {
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    // Pending task that restores the muted beep streams after recognition.
    private var unmuteRunnable: Runnable? = null

    /** 認識ビープの消音を解除 */
    private fun unmuteRecognitionBeeps() {
        // Exceptions from the volume change are swallowed, so a refused mute or unmute never
        // interrupts the listening cycle.
        try {
            audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_UNMUTE, 0)
            audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0)
        } catch (_: Exception) {}
    }

    /**
     * Flag 0 changes the mute state without showing volume UI. Called just before startListening
     * so the recognizer's start and stop tones on these streams are not heard.
     */
    private fun muteRecognitionBeeps() {
        try {
            audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_MUTE, 0)
            audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0)
        } catch (_: Exception) {}
    }

    /**
     * Keeps at most one unmute pending: each result or error cancels the previous task and
     * restarts the tail. Example: a result at t=0 and an error at t=1000 ms give one unmute at
     * t=2500 ms.
     */
    private fun scheduleUnmute() {
        unmuteRunnable?.let { mainHandler.removeCallbacks(it) }
        val task = Runnable { unmuteRecognitionBeeps() }
        unmuteRunnable = task
        mainHandler.postDelayed(task, BEEP_MUTE_TAIL_MS)
    }

    // ── TTS initialization ─────────────────────────────────────────────

    private fun initTts() {
        // Makes repeated start() calls reuse the same engine; destroy() clears tts so the next
        // start builds a fresh one.
        if (tts != null) return
        // The init callback runs later, so speak() calls made in the same pass as construction
        // still see ttsReady false.
        val t = TextToSpeech(context) { status ->
            ttsReady = (status == TextToSpeech.SUCCESS)
            if (ttsReady) applyTtsLanguage()
        }
        tts = t
        // Default listener, used by speak() calls without an onDone. The restart runs only if the
        // state is still SPEAKING 700 ms after the utterance, so a stop() (IDLE) or any state
        // change in that window cancels the rebuild.
        t.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {
                isSpeaking = true
            }
            override fun onDone(utteranceId: String?) {
                isSpeaking = false
                // After TTS completes, wait before listening again
                mainHandler.postDelayed({
                    if (_convState.value == ConvState.SPEAKING) {
                        _convState.value = if (requireWakeWord) {
                            ConvState.WAKE_WAIT
                        } else {
                            ConvState.CMD_WAIT
                        }
                        rebuildRecognizerAndListen()
                    }
                }, POST_TTS_DELAY_MS)
            }
            // Only clears the flag; this listener posts no restart after a TTS error.
            @Suppress("DEPRECATION")
            override fun onError(utteranceId: String?) {
                isSpeaking = false
            }
        })
    }

    private fun applyTtsLanguage() {
        // The TTS locale follows the same "ja"-or-English rule as the recognizer tag in
        // buildRecognizerIntent.
        val locale = if (language == "ja") Locale.JAPANESE else Locale.ENGLISH
        tts?.language = locale
    }

    // ── SpeechRecognizer lifecycle ─────────────────────────────────────

    private fun buildRecognizer(): SpeechRecognizer {
        // A fresh instance per rebuild. The listener closure reads isSpeaking, isCameraOpen,
        // isRunning and _convState when each callback fires, not when it is built.
        val sr = SpeechRecognizer.createSpeechRecognizer(context)
        sr.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
            override fun onEndOfSpeech() {}

            // Results are counted for the unmute tail even when they are discarded, so the muted
            // streams always come back.
            override fun onResults(results: Bundle?) {
                // 認識結果後にアンミュートを予約
                scheduleUnmute()
                // TTS 再生中の認識結果は破棄
                if (isSpeaking) return
                // Only the first of up to three alternatives is used. A null bundle or empty list
                // returns here without handling or restarting listening.
                val text = results
                    ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()
                    ?.trim()
                    ?: return
                _lastText.value = text
                handleRecognizedText(text)
            }

            // Errors also end a listening session. The restart below reuses the current recognizer
            // through startListening rather than rebuilding it.
            override fun onError(error: Int) {
                // エラー時もアンミュートを予約
                scheduleUnmute()
                if (isSpeaking) return
                // Camera preview open: do not restart
                if (isCameraOpen) return
                // Restart listening after errors to keep input continuous
                if (isRunning && _convState.value != ConvState.IDLE && _convState.value != ConvState.SPEAKING) {
                    // startListening checks isRunning again when this fires 400 ms later, so a
                    // stop() in between prevents the restart.
                    mainHandler.postDelayed({ startListening() }, 400)
                }
            }
        })
        return sr
    }

    /**
     * Both the language and the preference extras use the same tag derived from the language
     * setting.
     */
    private fun buildRecognizerIntent(): Intent {
        val langTag = if (language == "ja") "ja-JP" else "en-US"
        return Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, langTag)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, langTag)
            // False lets the recognizer return text in other languages as well, which keeps
            // English keywords usable in Japanese mode.
            putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, false)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
            // Up to three alternatives are requested, but onResults reads only the first.
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
        }
    }

    // ── Public control ────────────────────────────────────────────────

    fun start() {
        // A second start() while running is ignored and does not replay the greeting.
        if (isRunning) return
        isRunning = true
        initTts()
        // The resting state is set before the greeting. If the engine has not reported ready yet,
        // speak() runs the block below at once and the greeting is not heard.
        _convState.value = if (requireWakeWord) ConvState.WAKE_WAIT else ConvState.CMD_WAIT
        val greeting = if (requireWakeWord) {
            if (language == "ja") "ハンズフリーモードを開始しました。ウェイクワードを話してください。"
            else "Hands-free mode started. Say the wake word."
        } else {
            if (language == "ja") "ハンズフリーモードを開始しました。コマンドを話してください。"
            else "Hands-free mode started. Say a command."
        }
        // The block is posted to the main thread by speak()'s custom listener, and it adds another
        // 700 ms before rebuilding, so listening begins roughly POST_TTS_DELAY_MS after the
        // greeting ends.
        speak(greeting) {
            if (isRunning) {
                _convState.value = if (requireWakeWord) ConvState.WAKE_WAIT else ConvState.CMD_WAIT
                mainHandler.postDelayed({ rebuildRecognizerAndListen() }, POST_TTS_DELAY_MS)
            }
        }
    }

    /**
     * The recognizer is released and TTS stopped before the state becomes IDLE. Pending
     * default-listener restarts then see a non-SPEAKING state, and callback blocks see isRunning
     * false.
     */
    fun stop() {
        if (!isRunning) return
        isRunning = false
        // The pending unmute is cancelled and replaced by the immediate unmute at the end, so the
        // streams are unmuted exactly now.
        unmuteRunnable?.let { mainHandler.removeCallbacks(it) }
        unmuteRunnable = null
        recognizer?.stopListening()
        recognizer?.destroy()
        recognizer = null
        tts?.stop()
        _convState.value = ConvState.IDLE
        _lastText.value = ""
        // 停止時もアンミュートを保証
        unmuteRecognitionBeeps()
    }

    /**
     * Speak via TTS and call onDone after utterance completes.
     * If TTS disabled or unavailable, call onDone immediately.
     */
    fun speak(text: String, onDone: (() -> Unit)? = null) {
        // Recorded before the enabled/ready check, so "repeat" works even when nothing is audible.
        lastSpoken = text   // for repeat command
        // Silent path. With an onDone, only the callback runs. Without one and while running, the
        // state is forced to CMD_WAIT regardless of requireWakeWord; for example,
        // notifySpecimenAdded with voice off leads to listening for commands 700 ms later.
        if (!voiceResponseEnabled || !ttsReady) {
            onDone?.invoke()
            if (onDone == null && isRunning) {
                _convState.value = ConvState.CMD_WAIT
                mainHandler.postDelayed({ rebuildRecognizerAndListen() }, POST_TTS_DELAY_MS)
            }
            return
        }

        // Keep the recognizer destroyed while TTS plays.
        recognizer?.destroy()
        recognizer = null
        isSpeaking = true
        _convState.value = ConvState.SPEAKING
        applyTtsLanguage()

        // Custom listener: run onDone once the utterance ends
        if (onDone != null) {
            tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}
                override fun onDone(utteranceId: String?) {
                    isSpeaking = false
                    mainHandler.post { onDone() }
                    restoreDefaultTtsListener()
                }
                @Suppress("DEPRECATION")
                override fun onError(utteranceId: String?) {
                    isSpeaking = false
                    mainHandler.post { onDone() }
                    restoreDefaultTtsListener()
                }
            })
        }

        // QUEUE_FLUSH cuts off anything already playing or queued. A non-null utterance id is
        // needed for the progress listener to fire, and the timestamp makes each id distinct.
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "hf_${System.currentTimeMillis()}")
    }

    /** Restore default per-utterance listener configured in initTts() (use after custom ones). */
    private fun restoreDefaultTtsListener() {
        // Must stay identical to the listener installed in initTts, since speak() and
        // speakWakeWordAck() swap it back in after their custom listeners.
        tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {
                isSpeaking = true
            }
            override fun onDone(utteranceId: String?) {
                isSpeaking = false
                // After TTS completes, wait before listening again
                mainHandler.postDelayed({
                    if (_convState.value == ConvState.SPEAKING) {
                        _convState.value = if (requireWakeWord) {
                            ConvState.WAKE_WAIT
                        } else {
                            ConvState.CMD_WAIT
                        }
                        rebuildRecognizerAndListen()
                    }
                }, POST_TTS_DELAY_MS)
            }
            @Suppress("DEPRECATION")
            override fun onError(utteranceId: String?) {
                isSpeaking = false
            }
        })
    }

    /**
     * Destroy and recreate the recognizer, then start listening.
     */
    private fun rebuildRecognizerAndListen() {
        // The check happens before posting. The posted block does not recheck, but startListening
        // does.
        if (!isRunning) return
        mainHandler.post {
            // The old instance is destroyed before a new one is built, keeping at most one live
            // recognizer.
            recognizer?.destroy()
            recognizer = buildRecognizer()
            startListening()
        }
    }

    /**
     * Leaves isRunning and the state unchanged and only blocks error-driven restarts. Rebuilds
     * from speak callbacks or speakAndResume still create and start a new recognizer.
     */
    fun pauseForCamera() {
        isCameraOpen = true          // block restarting after recognizer errors
        recognizer?.destroy()
        recognizer = null
    }

    /**
     * Only clears the flag and does not resume listening; a later speakAndResume or other speak
     * path restarts recognition.
     */
    fun clearCameraFlag() {
        isCameraOpen = false
    }

    /**
     * Speak confirmation text and, after speaking ends,
     * resume recognition.
     */
    fun speakAndResume(text: String) {
        // Unlike a plain speak() on the silent path, which goes to CMD_WAIT, this returns to the
        // resting state chosen by requireWakeWord.
        speak(text) {
            if (isRunning) {
                _convState.value = if (requireWakeWord) ConvState.WAKE_WAIT else ConvState.CMD_WAIT
                mainHandler.postDelayed({ rebuildRecognizerAndListen() }, POST_TTS_DELAY_MS)
            }
        }
    }

    /**
     * Ignored when not running. It uses speak() without a callback, so listening resumes through
     * the default TTS listener or the silent-path fallback.
     */
    fun notifyLocationStarted(locationId: String) {
        if (!isRunning) return
        speak(
            if (language == "ja") "地点 $locationId を開始しました。標本と言って標本を追加してください。"
            else "Location $locationId started. Say 'specimen' to add a specimen."
        )
    }

    /**
     * Example: specimenNumber 12 and printed true give "Specimen 12 printed." in English mode.
     */
    fun notifySpecimenAdded(specimenNumber: Int, printed: Boolean) {
        if (!isRunning) return
        val msg = if (language == "ja") {
            val suffix = if (printed) "印刷しました。" else "保存しました。"
            "標本 ${specimenNumber} 番を${suffix}"
        } else {
            val suffix = if (printed) "printed." else "saved."
            "Specimen $specimenNumber $suffix"
        }
        speak(msg)
    }

    /**
     * A null locationId selects the prompt that asks the user to start a new location instead of
     * reporting the count.
     */
    fun notifyStatus(locationId: String?, specimenCount: Int) {
        if (!isRunning) return
        val msg = if (language == "ja") {
            if (locationId != null) "現在の地点は $locationId、標本数は $specimenCount 件です。"
            else "現在、地点は未設定です。「新しい地点」と言って開始してください。"
        } else {
            if (locationId != null) "Current location: $locationId, specimens: $specimenCount."
            else "No location set. Say 'new location' to start."
        }
        speak(msg)
    }

    // ── Listening cycle ────────────────────────────────────────────────

    private fun startListening() {
        // Mute and start happen in one posted block, in that order. Cancelling the pending unmute
        // first keeps an earlier result's 1.5 s tail from unmuting the streams during this
        // session.
        if (!isRunning) return
        mainHandler.post {
            try {
                // 前回の消音解除予約を破棄し、ミュートしてから listen
                unmuteRunnable?.let { mainHandler.removeCallbacks(it) }
                unmuteRunnable = null
                // Mute beeps then start listening
                muteRecognitionBeeps()
                recognizer?.startListening(buildRecognizerIntent())
            } catch (_: Exception) {
                unmuteRecognitionBeeps()
            }
        }
    }

    // ── Text processing ────────────────────────────────────────────────

    private fun handleRecognizedText(text: String) {
        // The lowercased copy is used for keyword matching. The original text is kept for notes
        // and custom-field values so their case survives.
        val ln = text.lowercase(Locale.getDefault())

        // Dispatches on the state at the moment the result arrives; results in IDLE, PROCESSING or
        // SPEAKING are dropped.
        when (_convState.value) {
            ConvState.WAKE_WAIT -> {
                // Wake word may be disabled
                if (!requireWakeWord) {
                    processCommand(ln, text)
                    return
                }
                // Example: wake word "れこちゃん" and "れこちゃん 標本" give rest "標本", which emits
                // AddSpecimen. Text after the first occurrence is matched in the lowercased
                // utterance and handed on with its original case as well.
                val ww = wakeWord.lowercase(Locale.ROOT)
                // Both contains and indexOf find the first occurrence, so "rest" is everything
                // after the first wake word.
                if (ln.contains(ww)) {
                    // Match wake word — extract rest as command
                    val idx  = ln.indexOf(ww)
                    val rest = ln.substring(idx + ww.length).trim()
                    // Text after the wake word counts only if it contains a known keyword.
                    // Otherwise, including when only the wake word was spoken, the acknowledgement
                    // is played and the next utterance is read in CMD_WAIT.
                    if (rest.isNotBlank() && hasCommandKeyword(rest)) {
                        _convState.value = ConvState.CMD_WAIT
                        processCommand(rest, text.substring(idx + ww.length).trim())
                    } else {
                        // No command yet — ack, wait
                        speakWakeWordAck()
                    }
                } else {
                    // No wake word: listen again without rebuilding the recognizer
                    startListening()
                }
            }

            ConvState.CMD_WAIT -> {
                processCommand(ln, text)
            }

            // Cancel words are matched as substrings anywhere in the lowercased utterance, not as
            // whole words.
            ConvState.NOTES_WAIT -> {
                // English end keywords in all language tags
                if (matchesAny(ln, listOf("終了", "キャンセル", "end", "cancel"))) {
                    pendingNotes = ""
                    _convState.value = ConvState.CMD_WAIT
                    speak(if (language == "ja") "備考をキャンセルしました。" else "Notes cancelled.")
                } else {
                    // Save full utterance as notes
                    pendingNotes = text
                    // The full original utterance becomes the note. The state goes to PROCESSING,
                    // then speak() moves it to SPEAKING, or to CMD_WAIT if voice is off.
                    _commands.tryEmit(HfCommand.SetNotes(text))
                    _convState.value = ConvState.PROCESSING
                    speak(if (language == "ja") "備考を設定しました。「標本」と言って追加してください。" else "Notes set. Say 'specimen' to add.")
                }
            }

            ConvState.TIMER_WAIT -> {
                // extractNumber takes the first Arabic digit run before any number word; for
                // example, "5分" gives 5.
                val minutes = extractNumber(ln)
                // Word tables top out at 99 (Japanese) and 69 (English), so only spoken digits can
                // reach 180. Out-of-range or missing numbers re-ask and stay in TIMER_WAIT.
                if (minutes != null && minutes in 1..180) {
                    // This branch emits the timer and starts no recognition itself.
                    _convState.value = ConvState.PROCESSING
                    _commands.tryEmit(HfCommand.StartTimer(minutes))
                } else {
                    val msg = if (language == "ja") "分数を教えてください。例えば「5分」のように話してください。"
                              else "Please say the number of minutes, for example 'five minutes'."
                    // On a missing or out-of-range number, the callback keeps TIMER_WAIT, so the
                    // next utterance is parsed as minutes again.
                    speak(msg) {
                        if (isRunning) {
                            _convState.value = ConvState.TIMER_WAIT
                            mainHandler.postDelayed({ rebuildRecognizerAndListen() }, POST_TTS_DELAY_MS)
                        }
                    }
                }
            }

            else -> { /* IDLE / PROCESSING / SPEAKING: ignore */ }
        }
    }

    /**
     * Keyword groups are tried top to bottom and the first substring match wins. Example:
     * "specimen photo" reaches OpenCameraForSpecimen before the broader "specimen" group, and
     * "stop log" reaches StopRouteLog before "stop".
     */
    private fun processCommand(ln: String, original: String) {
        when {
            // New location
            matchesAny(ln, listOf("新しい地点", "新規地点", "new location", "new point")) -> {
                _convState.value = ConvState.PROCESSING
                _commands.tryEmit(HfCommand.NewLocation)
            }
            // Specimen number query
            matchesAny(ln, listOf("今何番", "いま何番", "次何番", "なん番", "what number", "which number")) -> {
                _convState.value = ConvState.PROCESSING
                _commands.tryEmit(HfCommand.AnnounceSpecimenNumber)
            }
            // Current location / distance
            matchesAny(ln, listOf("いまどこ", "今どこ", "いま何処", "現在地", "where am i", "where are we")) -> {
                _convState.value = ConvState.PROCESSING
                _commands.tryEmit(HfCommand.AnnounceDistance)
            }
            // Timer remaining (check before timer to avoid collision)
            matchesAny(ln, listOf("残り時間", "あと何分", "タイマー残り", "残り何分", "timer remaining", "time left", "how much time")) -> {
                _convState.value = ConvState.PROCESSING
                _commands.tryEmit(HfCommand.AnnounceTimerRemaining)
            }
            // Timer: ask for minutes
            matchesAny(ln, listOf("タイマー", "timer", "計る", "はかる")) -> {
                // Does not set PROCESSING; speak() sets SPEAKING, and the callback switches to
                // TIMER_WAIT only after the question has been spoken.
                val msg = if (language == "ja") "何分測りますか？" else "How many minutes?"
                speak(msg) {
                    if (isRunning) {
                        _convState.value = ConvState.TIMER_WAIT
                        mainHandler.postDelayed({ rebuildRecognizerAndListen() }, POST_TTS_DELAY_MS)
                    }
                }
            }
            // Location photo (check before specimen photo)
            matchesAny(ln, listOf("地点写真", "地点の写真", "location photo")) -> {
                _convState.value = ConvState.PROCESSING
                _commands.tryEmit(HfCommand.OpenCameraForLocation)
            }
            // Specimen photo
            matchesAny(ln, listOf("標本写真", "標本の写真", "specimen photo")) -> {
                _convState.value = ConvState.PROCESSING
                _commands.tryEmit(HfCommand.OpenCameraForSpecimen)
            }
            // Specimen
            matchesAny(ln, listOf("標本", "追加", "specimen", "add")) -> {
                _convState.value = ConvState.PROCESSING
                _commands.tryEmit(HfCommand.AddSpecimen)
            }
            // Video recording
            matchesAny(ln, listOf("録画", "動画録画", "video recording", "record video")) -> {
                _convState.value = ConvState.PROCESSING
                _commands.tryEmit(HfCommand.StartVideoRecording)
            }
            // Audio recording
            matchesAny(ln, listOf("録音", "音声録音", "audio recording", "record audio")) -> {
                _convState.value = ConvState.PROCESSING
                _commands.tryEmit(HfCommand.StartAudioRecording)
            }
            // Photo / camera
            matchesAny(ln, listOf("写真", "撮影", "photo", "camera", "picture")) -> {
                _convState.value = ConvState.PROCESSING
                _commands.tryEmit(HfCommand.OpenCamera)
            }
            // Notes input
            ln.startsWith("備考") || ln.startsWith("メモ") || ln.startsWith("notes") -> {
                // Drops from the original text as many characters as the prefixes removed from the
                // lowercased copy. Example: "Notes Dry soil" becomes ln "notes dry soil" with 5
                // characters removed, so noteText is "Dry soil".
                val noteText = original.drop(ln.length - ln.removePrefix("備考").removePrefix("メモ").removePrefix("notes").length).trim()
                if (noteText.isNotEmpty()) {
                    _commands.tryEmit(HfCommand.SetNotes(noteText))
                    speak(if (language == "ja") "備考を設定しました。" else "Notes set.")
                } else {
                    // Ask for notes body
                    val msg = if (language == "ja") "備考を話してください。" else "Please say your notes."
                    speak(msg) {
                        if (isRunning) {
                            _convState.value = ConvState.NOTES_WAIT
                            mainHandler.postDelayed({ rebuildRecognizerAndListen() }, POST_TTS_DELAY_MS)
                        }
                    }
                }
            }
            // Status query
            matchesAny(ln, listOf("状況", "何番", "status", "how many")) -> {
                // Only emits; _convState keeps its current value.
                _commands.tryEmit(HfCommand.AnnounceStatus)
            }
            // Flashlight
            matchesAny(ln, listOf("ライト", "フラッシュ", "懐中電灯", "light", "flashlight", "torch")) -> {
                _convState.value = ConvState.PROCESSING
                _commands.tryEmit(HfCommand.ToggleFlashlight)
            }
            // Repeat last utterance
            matchesAny(ln, listOf("繰り返し", "もう一度", "repeat", "again")) -> {
                // speak() records the text again as lastSpoken, so repeating twice replays the
                // same text.
                speak(lastSpoken)
            }
            // Route log start
            matchesAny(ln, listOf("ログスタート", "ログ開始", "log start", "start log")) -> {
                _convState.value = ConvState.PROCESSING
                _commands.tryEmit(HfCommand.StartRouteLog)
            }
            // Route log stop
            matchesAny(ln, listOf("ログストップ", "ログ停止", "ログ終了", "log stop", "stop log")) -> {
                _convState.value = ConvState.PROCESSING
                _commands.tryEmit(HfCommand.StopRouteLog)
            }
            // End session
            matchesAny(ln, listOf("終了", "ストップ", "end", "stop", "finish")) -> {
                // Only emits; the state is not changed here.
                _commands.tryEmit(HfCommand.EndSession)
            }
            // User-defined custom field commands
            else -> {
                // The first name in list order whose lowercase form prefixes the utterance wins.
                // Example: names "Depth" and "Depth note" with "depth note 5" match "Depth",
                // giving the value "note 5".
                val fieldCommand = customFieldNames.firstOrNull { name ->
                    ln.startsWith(name.lowercase(Locale.ROOT))
                }
                if (fieldCommand != null) {
                    val prefix = fieldCommand.lowercase(Locale.ROOT)
                    // The prefix length is applied to the original text to keep its case. Example:
                    // "Depth 12m" with the name "depth" gives "12m".
                    val value = original.drop(prefix.length).trim()
                    if (value.isNotEmpty()) {
                        _convState.value = ConvState.PROCESSING
                        _commands.tryEmit(HfCommand.SetCustomField(fieldCommand, value))
                        return
                    }
                }
                // Unknown — ignore and keep listening
                _convState.value = ConvState.CMD_WAIT
                mainHandler.postDelayed({ rebuildRecognizerAndListen() }, 400)
            }
        }
    }

    // ── Helpers ────────────────────────────────────────────────────────

    /**
     * Extract number from utterance. Supports Japanese digits (1-9) and compounds (10-99), English digits and words.
     */
    private fun extractNumber(text: String): Int? {
        // Arabic digits
        val digitMatch = Regex("\\d+").find(text)
        // Only the first digit run counts; "10 or 20" gives 10. A run too long for Int returns
        // null here without trying the word tables.
        if (digitMatch != null) return digitMatch.value.toIntOrNull()

        // Hiragana / kanji compounds (e.g. はちじゅう=80, きゅうじゅう=90)
        val kanjiMap = mapOf(
            "にじゅう" to 20, "さんじゅう" to 30, "よんじゅう" to 40,
            "ごじゅう" to 50, "ろくじゅう" to 60, "ななじゅう" to 70,
            "はちじゅう" to 80, "きゅうじゅう" to 90,
            "二十" to 20, "三十" to 30, "四十" to 40, "五十" to 50,
            "六十" to 60, "七十" to 70, "八十" to 80, "九十" to 90,
            "じゅう" to 10, "十" to 10,
            "いち" to 1, "に" to 2, "さん" to 3, "よん" to 4, "ご" to 5,
            "ろく" to 6, "なな" to 7, "しち" to 7, "はち" to 8, "きゅう" to 9,
            "一" to 1, "二" to 2, "三" to 3, "四" to 4, "五" to 5,
            "六" to 6, "七" to 7, "八" to 8, "九" to 9
        )
        // Lowercasing leaves kana and kanji unchanged; it matters only for the English words
        // below.
        val ln = text.lowercase(Locale.ROOT)
        // mapOf keeps insertion order, so compounds are tried before their parts. "さんじゅう" gives
        // 30, not 3 or 10. The first entry found anywhere in the text wins, with the unit spoken
        // right after a tens word: "じゅうはち" gives 18.
        for ((word, num) in kanjiMap) {
            // Example: "にじゅうご" matches "にじゅう" (20), and unitAfter finds "ご" right after it, giving
            // 25. "二十五" likewise gives 20 + 5 through the kanji entries.
            if (ln.contains(word)) return num + unitAfter(kanjiMap, word, num, ln)
        }

        // English numbers
        val wordMap = mapOf(
            "sixty" to 60, "fifty" to 50, "forty" to 40, "thirty" to 30, "twenty" to 20,
            "nineteen" to 19, "eighteen" to 18, "seventeen" to 17, "sixteen" to 16,
            "fifteen" to 15, "fourteen" to 14, "thirteen" to 13, "twelve" to 12,
            "eleven" to 11, "ten" to 10, "nine" to 9, "eight" to 8,
            "seven" to 7, "six" to 6, "five" to 5, "four" to 4,
            "three" to 3, "two" to 2, "one" to 1
        )
        // Longer words come first for the same reason: "sixty" would otherwise hit "six", and
        // "fourteen" would hit "four". "forty-five" gives 45.
        for ((word, num) in wordMap) {
            // Example: "twenty one minutes" matches "twenty", and unitAfter finds "one" after it,
            // giving 21.
            if (ln.contains(word)) return num + unitAfter(wordMap, word, num, ln)
        }

        return null
    }

    /** The unit (1-9) of [words] spoken right after the tens [word] in [text]; 0 after any other word. */
    private fun unitAfter(words: Map<String, Int>, word: String, num: Int, text: String): Int {
        // Only multiples of ten can take a unit. Example: "fifteen" gives 15 % 10 = 5, so nothing
        // is added.
        if (num % 10 != 0) return 0
        // substringAfter uses the first occurrence of the tens word. Only spaces and hyphens are
        // skipped, so other separators yield no unit.
        val rest = text.substringAfter(word).trimStart(' ', '-')
        // Only entries below 10 qualify, so a tens or teens word after the tens word adds nothing.
        // The entry is chosen by map order among those that prefix the rest.
        return words.entries.firstOrNull { it.value < 10 && rest.startsWith(it.key) }?.value ?: 0
    }

    /**
     * Plain substring test, case-sensitive. Callers pass text that is already lowercased.
     */
    private fun matchesAny(text: String, keywords: List<String>): Boolean =
        keywords.any { text.contains(it) }

    /**
     * Decides only whether text following the wake word runs at once. Keywords that appear in
     * processCommand but not here, such as "torch", "finish" or "how many", lead to the
     * acknowledgement after a wake word and are then handled in CMD_WAIT.
     */
    private fun hasCommandKeyword(text: String): Boolean {
        val all = listOf(
            "新しい地点", "新規地点", "new location", "new point",
            "今何番", "いま何番", "次何番", "なん番", "what number", "which number",
            "いまどこ", "今どこ", "現在地", "where am i",
            "残り時間", "あと何分", "残り何分", "timer remaining", "time left",
            "タイマー", "timer", "計る",
            "地点写真", "location photo",
            "標本写真", "specimen photo",
            "標本", "追加", "specimen", "add",
            "録画", "動画録画", "video recording", "record video",
            "録音", "音声録音", "audio recording", "record audio",
            "写真", "撮影", "photo", "camera", "picture",
            "備考", "メモ", "notes",
            "状況", "何番", "status",
            "ライト", "フラッシュ", "light", "flashlight",
            "繰り返し", "もう一度", "repeat",
            "ログスタート", "ログ開始", "log start", "start log",
            "ログストップ", "ログ停止", "ログ終了", "log stop", "stop log",
            "終了", "ストップ", "end", "stop"
        ) + customFieldNames.map { it.lowercase(Locale.ROOT) }
        // Custom names are lowercased with Locale.ROOT, while utterances are lowercased with the
        // default locale before they reach here.
        return all.any { text.contains(it) }
    }

    /**
     * Unlike speak(), this listener restarts recognition from onStart, clearing isSpeaking early
     * so that results from the rebuilt recognizer are not discarded while the short
     * acknowledgement finishes playing.
     */
    private fun speakWakeWordAck() {
        val ack = if (language == "ja") "はい" else "Yes"
        lastSpoken = ack
        // Silent path: goes straight to CMD_WAIT and rebuilds after 700 ms, so the next utterance
        // is read as a command.
        if (!voiceResponseEnabled || !ttsReady) {
            _convState.value = ConvState.CMD_WAIT
            mainHandler.postDelayed({ rebuildRecognizerAndListen() }, POST_TTS_DELAY_MS)
            return
        }
        // Keep the recognizer destroyed while TTS plays.
        recognizer?.destroy()
        recognizer = null
        isSpeaking = true
        _convState.value = ConvState.SPEAKING
        applyTtsLanguage()
        tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {
                isSpeaking = true
                // Start listening ~0.3s after the ack starts, not on completion.
                mainHandler.postDelayed({
                    if (isRunning) {
                        isSpeaking = false
                        _convState.value = ConvState.CMD_WAIT
                        rebuildRecognizerAndListen()
                        restoreDefaultTtsListener()
                    }
                }, 300)
            }
            // If the session stopped before the 300 ms block ran, that block restores nothing, and
            // this is where the default listener comes back.
            override fun onDone(utteranceId: String?) {
                isSpeaking = false
                restoreDefaultTtsListener()
            }
            @Suppress("DEPRECATION")
            override fun onError(utteranceId: String?) {
                isSpeaking = false
                // A TTS error falls back to the same 700 ms rebuild that the silent path uses.
                if (isRunning) {
                    _convState.value = ConvState.CMD_WAIT
                    mainHandler.postDelayed({ rebuildRecognizerAndListen() }, POST_TTS_DELAY_MS)
                }
                restoreDefaultTtsListener()
            }
        })
        // QUEUE_FLUSH interrupts any prompt still playing; the "hf_wake_" id keeps progress
        // callbacks firing for this utterance.
        tts?.speak(ack, TextToSpeech.QUEUE_FLUSH, null, "hf_wake_${System.currentTimeMillis()}")
    }

    fun destroy() {
        // stop() is a no-op when not running, so the explicit unmute below still runs for a
        // manager that was never started.
        stop()
        unmuteRecognitionBeeps()
        // After shutdown, tts is cleared so a later start() builds a new engine through initTts.
        tts?.shutdown()
        tts = null
    }
}
