/*
 * Shows the label preview for the record named by the back-stack entry's recordId argument, and
 * pops the back stack when the screen asks to go back.
 */
package com.cynonor.collector.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cynonor.collector.ui.screens.LabelPreviewScreen

/** Content for the Label Preview screen destination. */
internal class LabelPreviewDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // If the entry has no arguments or no recordId string, an empty id is passed on instead of
        // null, so the screen always receives a String.
        val recordId = backStackEntry.arguments?.getString("recordId") ?: ""
        LabelPreviewScreen(
            recordId = recordId,
            onBack = { navController.popBackStack() },
        )
    }
}
