package com.cynonor.collector.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cynonor.collector.domain.model.CollectionRecord

/**
 * Body shown beneath the card header when a location group is expanded.
 * Lists each of the group's specimens as a row wired to the preview,
 * reprint, delete and update callbacks.
 */
internal class LocationGroupCardContent(
    private val group: LocationGroup,
    private val onPreview: (String) -> Unit,
    private val onReprint: (CollectionRecord) -> Unit,
    private val onDelete: (CollectionRecord) -> Unit,
    private val onUpdate: (CollectionRecord) -> Unit,
) {
    /**
     * Declared on AnimatedVisibilityScope, so it can only be called inside an AnimatedVisibility
     * content block.
     */
    @Composable
    fun AnimatedVisibilityScope.invoke() {
        Column(
            modifier = Modifier.padding(top = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            HorizontalDivider()
            // One row per specimen in list order; an empty group shows only the divider.
            for (specimen in group.specimens) {
                // Preview receives only the id, while update forwards the record the row hands
                // back rather than the captured specimen.
                SpecimenRow(
                    specimen = specimen,
                    onPreview = { onPreview(specimen.id) },
                    onReprint = { onReprint(specimen) },
                    onDelete = { onDelete(specimen) },
                    onUpdate = { updated -> onUpdate(updated) },
                )
            }
        }
    }
}
