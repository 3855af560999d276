/*
 * Supplies the device location either once or as a continuous stream. The choice between the
 * Google Play services fused provider and the platform GPS provider is made once, at construction.
 * Both paths wrap callback APIs in coroutines: a one-shot suspend call and a cold Flow, each of
 * which unregisters its request when cancelled. Because the availability check runs once, both
 * methods take the same route for the whole life of the singleton.
 */
package com.cynonor.collector.service

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Google Play Services / Fused Location Provider のラッパー。
 */
@Singleton
class LocationService @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * Created even when Play services is missing, but only used when playServicesAvailable is
     * true.
     */
    private val fusedClient = LocationServices.getFusedLocationProviderClient(context)

    /** Without Google Play services the fused provider never answers; the platform GPS provider does. */
    private val playServicesAvailable =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    /**
     * Used only on the fallback GPS path.
     */
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * 現在位置を1回取得する（suspendable）。
     * 高精度モードを使用。
     */
    suspend fun getCurrentLocation(): Location =
        suspendCancellableCoroutine { cont ->
            if (!playServicesAvailable) {
                // Lets coroutine cancellation abort the pending platform request.
                val signal = CancellationSignal()
                // A null fix becomes an IllegalStateException, so callers get either a Location or
                // an exception, never null.
                LocationManagerCompat.getCurrentLocation(
                    locationManager, LocationManager.GPS_PROVIDER, signal, context.mainExecutor
                ) { location: Location? ->
                    if (location != null) cont.resume(location)
                    else cont.resumeWithException(
                        IllegalStateException("位置情報を取得できませんでした。GPSが有効か確認してください。")
                    )
                }
                cont.invokeOnCancellation { signal.cancel() }
                // Without this return the fused request would also start, and a second resume of
                // cont would throw.
                return@suspendCancellableCoroutine
            }
            val cts = CancellationTokenSource()
            fusedClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cts.token)
                .addOnSuccessListener { location ->
                    if (location != null) cont.resume(location)
                    else cont.resumeWithException(
                        IllegalStateException("位置情報を取得できませんでした。GPSが有効か確認してください。")
                    )
                }
                .addOnFailureListener { e -> cont.resumeWithException(e) }

            // Cancels the pending fused request if the caller's coroutine is cancelled before it
            // answers.
            cont.invokeOnCancellation { cts.cancel() }
        }

    /**
     * 位置更新を継続的にサブスクライブする Flow を返す。
     * 5秒間隔、最小移動距離5m。
     */
    fun locationUpdatesFlow(): Flow<Location> = callbackFlow {
        // Both branches use the same 5000 ms interval and 5 m minimum distance.
        if (!playServicesAvailable) {
            // trySend never suspends on the main looper thread; if the channel buffer is full,
            // that location is dropped.
            val listener = LocationListener { trySend(it) }
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5_000L, 5f, listener, context.mainLooper)
            awaitClose { locationManager.removeUpdates(listener) }
            // Stops the fused request from being registered as well.
            return@callbackFlow
        }
        val request = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            5_000L
        ).setMinUpdateDistanceMeters(5f).build()

        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // Only the latest location of a batched result is emitted; a null lastLocation
                // sends nothing.
                result.lastLocation?.let { trySend(it) }
            }
        }

        fusedClient.requestLocationUpdates(request, callback, context.mainLooper)

        // Keeps the flow open until the collector cancels, then unregisters the callback so
        // updates stop.
        awaitClose {
            fusedClient.removeLocationUpdates(callback)
        }
    }
}
