/*
 * Binds an osmdroid MapView to the Compose host's lifecycle: an observer forwards resume and pause
 * to the map, and MapViewDisposable, returned as the effect result, removes that observer and
 * detaches the map.
 */
package com.cynonor.collector.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import org.osmdroid.views.MapView

class MapViewDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val mapView: MapView
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        mapView.onDetach()
    }
}

/** Resumes and pauses [mapView] with the screen's lifecycle, and detaches it when it leaves the composition. */
@Composable
fun MapViewLifecycle(mapView: MapView) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // A new owner or map disposes the old registration before registering again.
    DisposableEffect(lifecycleOwner, mapView) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                else -> Unit
            }
        }
        // A newly added observer is sent the owner's current state, so an already resumed screen
        // resumes the map at once.
        lifecycleOwner.lifecycle.addObserver(observer)
        MapViewDisposable(lifecycleOwner, observer, mapView)
    }
}
