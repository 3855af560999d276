/*
 * Passes a string straight through to the preview navigation callback.
 */
package com.cynonor.collector.ui.screens

internal class PreviewNavigation(
    private val onNavigateToPreview: (String) -> Unit
) : (String) -> Unit {
    override fun invoke(it: String) {
        onNavigateToPreview(it)
    }
}
