/*
 * Renders the history screen as a navigation destination and turns its two callbacks into forward
 * navigations. One goes to a record's preview and the other to a location's detail, each through a
 * route built by the matching Screen entry.
 */
package com.cynonor.collector.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cynonor.collector.ui.screens.HistoryScreen

/** Content for the History screen destination. */
internal class HistoryDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Each callback pushes a new entry onto the back stack, so going back from the preview or
        // the location detail returns to history.
        HistoryScreen(
            onNavigateToPreview = { recordId ->
                navController.navigate(Screen.Preview.createRoute(recordId))
            },
            onNavigateToLocationDetail = { locationId ->
                navController.navigate(Screen.LocationDetail.createRoute(locationId))
            },
        )
    }
}
