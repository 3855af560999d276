/*
 * Hosts the all-locations map screen and turns its clicks into navigation: a location tap moves to
 * the History tab and stacks that location's detail above it, while the route-log button pushes
 * the route log list.
 */
package com.cynonor.collector.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

import com.cynonor.collector.ui.screens.AllLocationsMapScreen

internal class AllLocationsMapRoute(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(
        entry: NavBackStackEntry
    ) {
        AllLocationsMapScreen(
            onLocationClick = { locId ->
                // Switch to the History tab first, then open the location detail on top of it
                navController.navigate(Screen.History.route) {
                    // Popping back to the graph's start destination with saveState keeps the back
                    // stack from growing on repeated taps and saves the state of the tab being
                    // left.
                    popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                    // launchSingleTop avoids a second History copy if it is already on top, and
                    // restoreState brings back its saved stack.
                    launchSingleTop = true; restoreState = true
                }
                navController.navigate(Screen.LocationDetail.createRoute(locId))
            },
            onRouteLogListClick = {
                navController.navigate(Screen.RouteLogList.route)
            }
        )
    }
}
