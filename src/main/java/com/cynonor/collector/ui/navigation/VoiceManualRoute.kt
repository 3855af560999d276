/*
 * Hosts the voice manual screen as a destination; its back action pops the top entry off the
 * shared controller's back stack, returning to the entry beneath it.
 */
package com.cynonor.collector.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cynonor.collector.ui.screens.VoiceManualScreen

internal class VoiceManualRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        VoiceManualScreen(
            onBack = { navController.popBackStack() }
        )
    }
}
