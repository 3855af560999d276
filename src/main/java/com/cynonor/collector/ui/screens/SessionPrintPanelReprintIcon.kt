/*
 * Draws an 18 dp print icon for reprinting one specimen, and screen readers announce it with that
 * specimen's ID. Both inputs are fixed when it is built, so a change in printing state needs a new
 * instance.
 */
package com.cynonor.collector.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cynonor.collector.domain.model.CollectionRecord

internal class SessionPrintPanelReprintIcon(
    private val specimen: CollectionRecord,
    private val isPrinting: Boolean
) {
    @Composable
    fun Content() {
        // Only the tint depends on isPrinting: it uses the outline colour while printing and the
        // secondary colour otherwise.
        Icon(
            Icons.Default.Print,
            contentDescription = "${specimen.specimenId} を再印刷",
            modifier = Modifier.size(18.dp),
            tint = if (isPrinting) MaterialTheme.colorScheme.outline
                   else MaterialTheme.colorScheme.secondary
        )
    }
}
