/*
 * Starts and stops RouteLoggerService through intents and reflects its progress for the UI. The
 * recording flag is seeded from the service's static isRunning. While recording, a coroutine
 * reloads points for the service's current route id every 3 seconds. Saved routes come from the
 * repository flow, and a selected route's points are loaded on demand.
 */
package com.cynonor.collector.ui.viewmodel

import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynonor.collector.data.RouteLogRepository
import com.cynonor.collector.domain.model.RouteLog
import com.cynonor.collector.domain.model.RoutePoint
import com.cynonor.collector.service.RouteLoggerService
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * ルート追跡ViewModel。
 * ルート一覧の取得、記録開始/停止、地図表示用ポイント取得を担う。
 */
@HiltViewModel
class RouteLogViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val routeLogRepository: RouteLogRepository
) : ViewModel() {

    val routeLogs: StateFlow<List<RouteLog>> = routeLogRepository.allRouteLogs
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** 記録中フラグ */
    private val _isRecording = MutableStateFlow(RouteLoggerService.isRunning)
    val isRecording: StateFlow<Boolean> = _isRecording

    /** 現在記録中のルートのポイントリスト（地図描画用、約3秒ごとに更新） */
    private val _currentRoutePoints = MutableStateFlow<List<RoutePoint>>(emptyList())
    val currentRoutePoints: StateFlow<List<RoutePoint>> = _currentRoutePoints

    /** ルート詳細表示用のポイントリスト */
    private val _selectedRoutePoints = MutableStateFlow<List<RoutePoint>>(emptyList())
    val selectedRoutePoints: StateFlow<List<RoutePoint>> = _selectedRoutePoints

    /**
     * Only one polling loop exists at a time: startPolling cancels the previous job, and
     * stopRecording cancels and clears it.
     */
    private var pollingJob: Job? = null

    init {
        // When the service is already recording as this ViewModel is created, the flag is set and
        // polling resumes.
        if (RouteLoggerService.isRunning) {
            _isRecording.value = true
            startPolling()
        }
    }

    /** 記録開始 */
    fun startRecording(name: String = defaultRouteName()) {
        val intent = Intent(context, RouteLoggerService::class.java)
        intent.action = RouteLoggerService.ACTION_START
        intent.putExtra(RouteLoggerService.EXTRA_ROUTE_NAME, name)
        context.startForegroundService(intent)
        // The flag and polling are set right after sending the intent, without waiting for the
        // service to confirm.
        _isRecording.value = true
        startPolling()
    }

    /** 記録停止 */
    fun stopRecording() {
        val intent = Intent(context, RouteLoggerService::class.java)
        intent.action = RouteLoggerService.ACTION_STOP
        context.startService(intent)
        _isRecording.value = false
        pollingJob?.cancel()
        pollingJob = null
        // The live points are emptied so no stale track stays on the map after stopping.
        _currentRoutePoints.value = emptyList()
    }

    /** ルート詳細（ポイントリスト）をロード */
    fun loadRoutePoints(routeLogId: String) {
        viewModelScope.launch {
            // The points are read once, so later changes to that route appear only if this is
            // called again.
            _selectedRoutePoints.value = routeLogRepository.getPoints(routeLogId)
        }
    }

    fun clearSelectedRoute() {
        _selectedRoutePoints.value = emptyList()
    }

    fun deleteLog(routeLog: RouteLog) {
        viewModelScope.launch {
            routeLogRepository.deleteLog(routeLog.id)
        }
    }

    /** 記録中は3秒ごとにポイントを更新（地図用） */
    private fun startPolling() {
        pollingJob?.cancel()
        pollingJob = viewModelScope.launch {
            while (isActive) {
                // The wait comes before each read, so the first points appear about 3 seconds
                // after polling starts. The loop ends once the service has no current route id,
                // and the last points remain.
                delay(3000)
                val logId = RouteLoggerService.currentRouteLogId ?: break
                _currentRoutePoints.value = routeLogRepository.getPoints(logId)
            }
        }
    }

    private fun defaultRouteName(): String {
        // For example, 14:05 on March 3 gives "ルート 03/03 14:05".
        val fmt = DateTimeFormatter.ofPattern("MM/dd HH:mm")
        return "ルート ${LocalDateTime.now().format(fmt)}"
    }
}
