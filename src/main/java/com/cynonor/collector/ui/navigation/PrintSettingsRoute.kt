/*
 * Hosts the print settings screen as a destination. Going back pops this entry off the shared back
 * stack, while the printer scan action pushes the scan screen on top, so backing out of scanning
 * returns here.
 */
package com.cynonor.collector.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cynonor.collector.ui.screens.PrintSettingsScreen

internal class PrintSettingsRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        PrintSettingsScreen(
            onNavigateBack = {
                navController.popBackStack()
            },
            onNavigateToPrinterScan = {
                // Send the user to the printer scan screen
                navController.navigate(Screen.PrinterScan.route)
            }
        )
    }
}
