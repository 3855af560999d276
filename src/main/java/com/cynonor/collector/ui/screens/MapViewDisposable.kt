package com.cynonor.collector.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import org.osmdroid.views.MapView

class MapViewDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val mapView: MapView
) : DisposableEffectResult {
    /**
     * The observer is removed before detaching, so no lifecycle event reaches a detached map.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        mapView.onDetach()
    }
}
