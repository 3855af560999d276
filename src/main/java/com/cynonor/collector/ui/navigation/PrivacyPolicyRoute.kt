/*
 * Hosts the privacy policy screen as a destination whose only action, going back, pops the top
 * entry from the shared controller's back stack and returns to the entry beneath it.
 */
package com.cynonor.collector.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cynonor.collector.ui.screens.PrivacyPolicyScreen

internal class PrivacyPolicyRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        PrivacyPolicyScreen(
            onNavigateBack = {
                navController.popBackStack()
            }
        )
    }
}
