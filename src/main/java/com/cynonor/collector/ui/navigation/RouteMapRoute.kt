/*
 * Shows the route map for one route log, reading its id from the back stack entry's arguments, and
 * back pops this screen.
 */
package com.cynonor.collector.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.cynonor.collector.ui.screens.RouteMapScreen

internal class RouteMapRoute(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(
        backStackEntry: NavBackStackEntry
    ) {
        // When the routeLogId argument is missing, the screen receives an empty string rather than
        // null.
        RouteMapScreen(
            routeLogId = backStackEntry.arguments?.getString("routeLogId") ?: "",
            onBack = { navController.popBackStack() }
        )
    }
}
