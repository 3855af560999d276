/*
 * Renders the map-adjust part of a session info card: a short instruction above a 300dp map picker
 * centred on the session's stored coordinates. Callers compose it by calling the instance with an
 * AnimatedVisibilityScope.
 */
package com.cynonor.collector.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cynonor.collector.domain.model.LocationSession
import com.cynonor.collector.ui.components.MapPickerView

/**
 * Map-adjust body of the session info card. showMap belongs to the caller, so writing false here
 * hides the map wherever that same state is read.
 */
internal class SessionInfoCardMapContent(
    private val session: LocationSession,
    private val onLocationAdjusted: (lat: Double, lon: Double) -> Unit,
    private val showMap: MutableState<Boolean>
) {
    /**
     * As a composable invoke operator, the instance is called like a function, e.g.
     * content(scope), inside the caller's composition.
     */
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        Column(modifier = Modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The 0.75 alpha dims the hint relative to the card's onPrimaryContainer text, setting
            // it apart from the main content.
            Text(
                text = "地図を動かして中央の十字に合わせ「この地点に修正」を押してください",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.75f)
            )
            // Starts at the session's stored coordinates. Confirming only passes the chosen point
            // to onLocationAdjusted and leaves showMap as it is; only dismissing clears it.
            MapPickerView(
                initialLat = session.latitude,
                initialLon = session.longitude,
                modifier = Modifier.fillMaxWidth().height(300.dp),
                onConfirm = { lat, lon -> onLocationAdjusted(lat, lon) },
                onDismiss = { showMap.value = false }
            )
        }
    }
}
