/*
 * Supplies what sits inside the location-label print button: a small spinner while printing,
 * otherwise a print icon followed by its label.
 */
package com.cynonor.collector.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Row content of the location-label print button. isPrinting is fixed for each instance, so a
 * change in printing state needs a new instance to swap the content.
 */
internal class SessionPrintPanelLocationLabelsButton(
    private val isPrinting: Boolean
) {
    /**
     * Declared as a RowScope extension, it can only be called where a RowScope receiver exists,
     * such as a Button's content lambda.
     */
    @Composable
    operator fun RowScope.invoke() {
        if (isPrinting) {
            // While printing, a 16dp spinner stands alone in place of the icon, spacer and label.
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
        } else {
            // The icon has no description because the label next to it names the action, and it is
            // sized to match the 16dp spinner.
            Icon(Icons.Default.Print, contentDescription = null, modifier = Modifier.size(16.dp))
            // A 4dp gap separates the icon from the label.
            Spacer(Modifier.width(4.dp))
            Text("地点ラベルを印刷", style = MaterialTheme.typography.labelMedium)
        }
    }
}
