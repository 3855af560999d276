/*
 * Shows the settings screen and sends each of its four actions (printer scan, print settings,
 * privacy policy and voice manual) to its destination. Each destination is reached by the fixed
 * route string of its Screen entry and pushed onto the back stack, so back returns to settings.
 */
package com.cynonor.collector.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cynonor.collector.ui.screens.SettingsScreen

/** Content for the Settings screen destination. */
internal class SettingsDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // These routes take no arguments, unlike the createRoute calls used for previews, so the
        // plain route property is navigated to.
        SettingsScreen(
            onScanPrinter = { navController.navigate(Screen.PrinterScan.route) },
            onPrintSettings = { navController.navigate(Screen.PrintSettings.route) },
            onPrivacyPolicy = { navController.navigate(Screen.PrivacyPolicy.route) },
            onVoiceManual = { navController.navigate(Screen.VoiceManual.route) },
        )
    }
}
