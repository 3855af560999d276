package com.cynonor.collector.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import com.cynonor.collector.data.RouteLogRepository
import com.cynonor.collector.domain.model.RoutePoint
import dagger.hilt.android.internal.managers.ServiceComponentManager
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

/**
 * ルート記録用のフォアグラウンドサービス。
 * RouteLogViewModel starts it with ROUTE_START (extra route_name) and stops it with ROUTE_STOP.
 * In between, every location fix becomes a point of one route log; stopping finishes that log,
 * which fills in its end time, distance and point count. The static flags let a recreated
 * RouteLogViewModel see whether, and into which log, a route is being recorded.
 */
class RouteLoggerService : Service() {

    @Inject
    lateinit var routeLogRepository: RouteLogRepository

    // Fixes arrive on the main looper and Room's suspend calls are main-safe, so Main suffices.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var loggingJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        // What Hilt's generated Hilt_RouteLoggerService would do: build the service component
        // from the application's component and let it fill routeLogRepository.
        (ServiceComponentManager(this).generatedComponent() as RouteLoggerService_GeneratedInjector)
            .injectRouteLoggerService(this)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> startLogging(intent.getStringExtra(EXTRA_ROUTE_NAME) ?: "")
            ACTION_STOP -> stopLogging()
        }
        return START_NOT_STICKY
    }

    private fun startLogging(routeName: String) {
        // startForegroundService obliges a prompt startForeground, so it comes before any I/O.
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, buildNotification(routeName),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        )
        // A second start while logging would open a log that nothing ever finishes.
        if (loggingJob != null) return
        isRunning = true
        loggingJob = scope.launch {
            val routeLogId = routeLogRepository.startNewLog(routeName)
            currentRouteLogId = routeLogId
            LocationService(applicationContext).locationUpdatesFlow().collect { location ->
                routeLogRepository.addPoint(
                    routeLogId,
                    RoutePoint(
                        id = UUID.randomUUID().toString(),
                        routeLogId = routeLogId,
                        latitude = location.latitude,
                        longitude = location.longitude,
                        altitude = location.altitude,
                        timestamp = location.time,
                        accuracy = location.accuracy
                    )
                )
            }
        }
    }

    private fun stopLogging() {
        val job = loggingJob
        loggingJob = null
        scope.launch {
            // The updates stop before the log is finished, so its totals cover every stored point.
            job?.cancelAndJoin()
            currentRouteLogId?.let { routeLogRepository.finishLog(it) }
            isRunning = false
            currentRouteLogId = null
            ServiceCompat.stopForeground(this@RouteLoggerService, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    override fun onDestroy() {
        scope.cancel()
        isRunning = false
        currentRouteLogId = null
        super.onDestroy()
    }

    private fun buildNotification(routeName: String): Notification {
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "ルート記録", NotificationManager.IMPORTANCE_LOW)
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("ルートを記録中")
            .setContentText(routeName)
            .setOngoing(true)
            .build()
    }

    companion object {
        const val ACTION_START = "com.cynonor.collector.ROUTE_START"
        const val ACTION_STOP = "com.cynonor.collector.ROUTE_STOP"
        const val EXTRA_ROUTE_NAME = "route_name"
        private const val CHANNEL_ID = "route_logger"
        private const val NOTIFICATION_ID = 1001

        /** True from ROUTE_START until the log is finished. */
        @Volatile
        var isRunning = false

        /** The log the fixes are written into; null until startNewLog returns and after stop. */
        @Volatile
        var currentRouteLogId: String? = null
    }
}
