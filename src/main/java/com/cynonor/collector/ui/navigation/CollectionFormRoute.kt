/*
 * Wraps the collection form screen as a navigation destination. It turns the screen's two
 * callbacks into forward navigations on the shared controller: one opens the preview of a record
 * by id, the other opens the media preview for a file.
 */
package com.cynonor.collector.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cynonor.collector.ui.screens.CollectionFormScreen

internal class CollectionFormRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Both callbacks push a new entry, so going back returns to this form, and a missing
        // specimen id is passed on as an empty string.
        CollectionFormScreen(
            onNavigateToPreview = { id ->
                navController.navigate(Screen.Preview.createRoute(id))
            },
            onNavigateToMediaPreview = { filePath, mediaType, locationId, specimenId ->
                navController.navigate(
                    Screen.MediaPreview.createRoute(filePath, mediaType, locationId, specimenId ?: "")
                )
            }
        )
    }
}
