/*
 * Draws one bottom navigation item per screen in the given list. An item is marked selected when
 * the current destination or any of its parent graphs has that screen's route, and tapping an item
 * switches tabs through the shared controller.
 */
package com.cynonor.collector.ui.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.runtime.Composable
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

internal class NavigationBarContent(
    private val bottomItems: List<Screen>,
    private val current: NavDestination?,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        navigationBar: RowScope
    ) {
        // Bottom navigation
        bottomItems.forEach { screen ->
            val selected = current?.hierarchy?.any { it.route == screen.route } == true
            navigationBar.NavigationBarItem(
                selected = selected,
                onClick = {
                    navController.navigate(screen.route) {
                        // Pop up to the start destination, saving the state of popped screens
                        popUpTo(navController.graph.findStartDestination().id) {
                            saveState = true
                        }
                        // This keeps a second copy of the tab from being stacked when it is tapped
                        // again, and restoreState brings back the state saved when it was popped.
                        launchSingleTop = true
                        restoreState = true
                    }
                },
                icon = { NavigationItemIcon(screen) },
                label = { NavigationItemLabel(screen) }
            )
        }
    }
}
