/*
 * Reads the file path and media type from the back-stack entry, then shows the media preview and
 * pops the stack on back. The path argument is URL-decoded before use, so a path placed in the
 * route in encoded form reaches the screen as plain text.
 */
package com.cynonor.collector.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cynonor.collector.ui.screens.MediaPreviewScreen
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/** Content for the Media Preview screen destination. */
internal class MediaPreviewDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Decoding as UTF-8 turns percent escapes back into characters, so "%2F" becomes "/", and
        // URLDecoder also turns "+" into a space. A missing argument decodes to an empty path.
        val filePath = URLDecoder.decode(
            backStackEntry.arguments?.getString("filePath") ?: "",
            StandardCharsets.UTF_8.toString(),
        )
        // Without a mediaType argument, the screen is told "photo".
        val mediaType = backStackEntry.arguments?.getString("mediaType") ?: "photo"
        MediaPreviewScreen(
            filePath = filePath,
            mediaType = mediaType,
            onBack = { navController.popBackStack() },
        )
    }
}
