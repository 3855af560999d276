/*
 * Shows the route log list, where tapping a log pushes the route map for that log's id and back
 * pops the list off the stack.
 */
package com.cynonor.collector.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.cynonor.collector.ui.screens.RouteLogListScreen

internal class RouteLogListRoute(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(
        entry: NavBackStackEntry
    ) {
        // Each tap pushes a new map entry on top of the list, so going back from the map returns
        // here.
        RouteLogListScreen(
            onBack = { navController.popBackStack() },
            onRouteLogClick = { id ->
                navController.navigate(Screen.RouteMap.createRoute(id))
            }
        )
    }
}
