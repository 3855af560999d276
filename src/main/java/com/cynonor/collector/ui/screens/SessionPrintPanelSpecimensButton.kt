/*
 * Renders the inside of a batch-print button row: a spinner with a printing label while busy, or
 * an icon with the total specimen count otherwise. Both the busy state and the count are fixed at
 * construction.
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
import com.cynonor.collector.domain.model.CollectionRecord

internal class SessionPrintPanelSpecimensButton(
    private val isPrinting: Boolean,
    private val specimens: List<CollectionRecord>
) {
    /**
     * The member extends RowScope, so callers need both a RowScope
     * receiver and this instance in scope.
     */
    @Composable
    fun RowScope.Content() {
        // The spinner takes the 16 dp icon's place, so both branches keep the same icon, spacer
        // and text layout.
        if (isPrinting) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(6.dp))
            Text("印刷中…", style = MaterialTheme.typography.labelMedium)
        } else {
            Icon(Icons.Default.Print, contentDescription = null, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
            // The count is the list size: three records show 3, and an empty list still renders
            // and shows 0.
            Text("全 ${specimens.size} 標本を一括印刷", style = MaterialTheme.typography.labelMedium)
        }
    }
}
