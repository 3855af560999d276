/*
 * Hosts the location detail screen and maps its callbacks to navigation. Back pops the stack, and
 * a specimen tap opens that record's preview. A media tap opens the media preview with the file
 * path, media type, location id and specimen id.
 */
package com.cynonor.collector.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cynonor.collector.ui.screens.LocationDetailScreen

/** Content for the Location Detail screen destination. */
internal class LocationDetailDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        LocationDetailScreen(
            onBack = { navController.popBackStack() },
            onSpecimenClick = { recordId -> navController.navigate(Screen.Preview.createRoute(recordId)) },
            onMediaClick = { filePath, mediaType, locationId, specimenId ->
                navController.navigate(
                    Screen.MediaPreview.createRoute(filePath, mediaType, locationId, specimenId ?: "")
                )
            },
        )
    }
}
