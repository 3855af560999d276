package com.cynonor.collector.ui.viewmodel

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynonor.collector.data.CollectionRepository
import com.cynonor.collector.domain.model.LocationSession
import com.cynonor.collector.service.GeocodingResult
import com.cynonor.collector.service.GeocodingService
import com.cynonor.collector.service.HandsFreeManager
import com.cynonor.collector.service.LocationService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CollectionViewModel(
    private val repository: CollectionRepository,
    private val locationService: LocationService,
    private val geocodingService: GeocodingService,
    private val handsFreeManager: HandsFreeManager
) : ViewModel() {

    private val _uiState = MutableStateFlow(CollectionUiState())
    val uiState: StateFlow<CollectionUiState> = _uiState.asStateFlow()

    // ハンズフリー状態（UI表示用）
    private val _hfActive = MutableStateFlow(false)
    val hfActive: StateFlow<Boolean> = _hfActive.asStateFlow()

    // 方位角（度）を8方位の表記に変換
    private fun bearingToDirection(bearing: Float, japanese: Boolean): String {
        // Adding 360 maps small negative bearings into range; for example, -10 becomes 350, which
        // is "north".
        val normalized = (bearing + 360f) % 360f
        return when {
            // Each direction covers a 45° sector centred on it, so north wraps around 0. For
            // example, 100 is "east" and 340 is "north".
            normalized < 22.5f || normalized >= 337.5f -> if (japanese) "北" else "north"
            normalized < 67.5f -> if (japanese) "北東" else "northeast"
            normalized < 112.5f -> if (japanese) "東" else "east"
            normalized < 157.5f -> if (japanese) "南東" else "southeast"
            normalized < 202.5f -> if (japanese) "南" else "south"
            normalized < 247.5f -> if (japanese) "南西" else "southwest"
            normalized < 292.5f -> if (japanese) "西" else "west"
            else -> if (japanese) "北西" else "northwest"
        }
    }

    fun startHandsFree() {
        // The flag changes at once, but the manager starts later, on the main looper.
        _hfActive.value = true
        Handler(Looper.getMainLooper()).post { handsFreeManager.start() }
    }

    fun stopHandsFree() {
        // The stop is posted to the main looper, while the flag is cleared right away.
        Handler(Looper.getMainLooper()).post { handsFreeManager.stop() }
        _hfActive.value = false
    }

    fun clearPendingVoiceNotes() { _pendingVoiceNotes.value = "" }

    // GPS セッション開始
    fun startLocationSession(collectorName: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isProcessing = true, error = null) }
            try {
                val location = locationService.getCurrentLocation()
                // Altitude is passed only when the fix has one. Accuracy is always null.
                val locationId = repository.createLocationSession(
                    latitude = location.latitude,
                    longitude = location.longitude,
                    altitude = if (location.hasAltitude()) location.altitude else null,
                    accuracy = null,
                    collectorName = collectorName
                )
                // isProcessing is cleared before reverse geocoding, so the UI is not held waiting
                // on the address lookup.
                _uiState.update {
                    it.copy(currentSession = locationId, isProcessing = false, isAutoGeocoding = true)
                }

                // 逆ジオコーディングを後処理で実行
                val geoResult = geocodingService.reverseGeocode(location.latitude, location.longitude)
                if (geoResult is GeocodingResult.Success) {
                    // The address is set on this session object only on Success. A Failure code is
                    // shown as a warning below instead, and no address is stored.
                    locationId.address = geoResult.address
                }
                // A second session may have started while geocoding ran. The session is replaced
                // only if the current one still has this locationId, so a late result never
                // overwrites a newer session. isAutoGeocoding is cleared either way.
                _uiState.update { state ->
                    if (state.currentSession?.locationId == locationId.locationId) {
                        state.copy(
                            currentSession = locationId,
                            isAutoGeocoding = false,
                            geocodingWarningCode = (geoResult as? GeocodingResult.Failure)?.code
                        )
                    } else state.copy(isAutoGeocoding = false)
                }
                // The flag is checked after geocoding finishes, so only a session that is still
                // hands-free gets the notification.
                if (_hfActive.value) {
                    Handler(Looper.getMainLooper()).post {
                        handsFreeManager.notifyLocationStarted(locationId.locationId)
                    }
                }
            } catch (e: Exception) {
                // If the exception has no message, a fixed message is shown.
                _uiState.update {
                    it.copy(
                        isProcessing = false,
                        error = e.message ?: "位置情報の取得に失敗しました",
                        isAutoGeocoding = false
                    )
                }
                if (_hfActive.value) {
                    Handler(Looper.getMainLooper()).post {
                        handsFreeManager.speakAndResume(
                            if (handsFreeManager.language == "ja") "位置情報の取得に失敗しました。もう一度お試しください。"
                            else "Failed to get location. Please try again."
                        )
                    }
                }
            }
        }
    }

    // 音声メモを pending に保持
    private fun saveVoiceNoteToLocation(text: String) {
        // This replaces any earlier pending text; notes are not appended.
        _pendingVoiceNotes.value = text
    }

    private val _pendingVoiceNotes = MutableStateFlow<String>("")

    // HandsFree コールバック
    var hfSpeakTts: ((String) -> Unit)?              get() = handsFreeManager.speakTts;           set(v) { handsFreeManager.speakTts = v }
    /**
     * These properties store nothing here and read and write the manager's fields directly.
     */
    var hfStartSTT: (() -> Unit)?                    get() = handsFreeManager.startSTT;           set(v) { handsFreeManager.startSTT = v }
    var hfStartSTTForObservation: (() -> Unit)?      get() = handsFreeManager.startSTTForObservation; set(v) { handsFreeManager.startSTTForObservation = v }
    var hfStopSTT: (() -> Unit)?                     get() = handsFreeManager.stopSTT;            set(v) { handsFreeManager.stopSTT = v }
    var hfRequestContinuation: (() -> Unit)?         get() = handsFreeManager.requestContinuation; set(v) { handsFreeManager.requestContinuation = v }

    override fun onCleared() {
        super.onCleared()
        // ViewModel 破棄時に HandsFree のコールバックを解除して終了する
        handsFreeManager.speakTts = null
        handsFreeManager.startSTT = null
        handsFreeManager.startSTTForObservation = null
        handsFreeManager.stopSTT = null
        handsFreeManager.requestContinuation = null
        handsFreeManager.shutdown()
    }

    // NFC スキャンモード開始
    fun startNfcScan() {
    }

    // 音声から商品名/価格/メモを抽出してアイテムを登録
    private fun registerItemFromVoice(text: String, detectedOutcome: String? = null) {
        // Without a current session, nothing is registered and no feedback is given.
        val session = _uiState.value.currentSession ?: return
        val result = VoiceRegistrationHelper.parse(text)
        // Text that parses to a blank product name is only logged and then dropped.
        if (result.productName.isBlank()) {
            android.util.Log.d("VoiceReg", "parse result empty, skipping: $text")
            return
        }
        android.util.Log.d("VoiceReg", "registerItemFromVoice: product=${result.productName} price=${result.price} hfActive=${_hfActive.value}")
        viewModelScope.launch {
            try {
                val item = repository.addItem(
                    sessionLocationId = session.locationId,
                    itemName = result.productName,
                    category = null,
                    veggieCount = null,
                    selectedUnit = ComparisonUnit.ITEM,
                    tag = null,
                    itemPrice = result.price,
                    photoPath = null,
                    memo = result.memo,
                    nfcScanned = session.nfcScanned,
                    registrationSource = "VOICE_REG",
                    voiceNote = text,
                    originReport = detectedOutcome
                )
                android.util.Log.d("VoiceReg", "item saved to DB: id=${item.itemId}")
                // This is cleared only after the item is saved.
                _uiState.update { it.copy(postRegistrationVoiceText = null) }
                if (_hfActive.value) {
                    Handler(Looper.getMainLooper()).post {
                        handsFreeManager.speakAndResume(handsFreeManager.getRegCont())
                    }
                }
            } catch (e: Exception) {
                // A failure is only logged; the UI state stays the same and nothing is spoken.
                android.util.Log.e("VoiceReg", "registerItemFromVoice failed", e)
            }
        }
    }

    /**
     * These strings are the registration source values stored with items.
     */
    companion object {
        const val REG_SOURCE_MANUAL    = "MANUAL"
        const val REG_SOURCE_VOICE_LOC  = "VOICE_LOC"
        const val REG_SOURCE_VOICE_REG  = "VOICE_REG"
        const val REG_SOURCE_VOICE_OBS  = "VOICE_OBS"

        /** GPS取得済みならVOICE_LOC、未取得ならMANUALを返す共通ヘルパー */
        fun REG_SOURCE_VOICE(session: LocationSession?) =
            if (session != null) REG_SOURCE_VOICE_LOC else REG_SOURCE_MANUAL
    }
}
