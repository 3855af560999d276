/*
 * Shows the printer scan screen as a navigation destination, and its back action pops this entry
 * to return to the screen that opened it.
 */
package com.cynonor.collector.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.cynonor.collector.ui.screens.PrinterScanScreen

internal class PrinterScanRoute(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(
        entry: NavBackStackEntry
    ) {
        // The entry argument is not read because this screen takes no route parameters.
        PrinterScanScreen(onBack = { navController.popBackStack() })
    }
}
