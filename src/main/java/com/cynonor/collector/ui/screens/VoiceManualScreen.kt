/*
 * Shows a read-only reference of voice commands. VoiceManualScreen supplies the app bar and back
 * navigation and passes the Scaffold's inner padding to VoiceManualContent, while
 * VoiceCommandSection renders one titled card per command group. Nothing here holds state, and the
 * only outward action is the onBack callback.
 */
package com.cynonor.collector.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Static list of the hands-free voice commands, opened from Settings. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VoiceManualScreen(
    onBack: () -> Unit,
) {
    // innerPadding carries the top bar's height, so passing it on keeps the content from being
    // drawn underneath the bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("音声コマンド一覧") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "戻る") }
                },
            )
        },
    ) { innerPadding ->
        VoiceManualContent(innerPadding)
    }
}

/** A titled card listing each command's keywords, what it does and one spoken example. */
@Composable
internal fun VoiceCommandSection(title: String, commands: List<VoiceCommand>) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // A divider goes only before the second and later commands, so a one-item list has
            // none and an empty list shows just the title.
            commands.forEachIndexed { index, command ->
                if (index > 0) HorizontalDivider()
                // Keywords are joined with " / ", so the keywords "A" and "B" show as "A / B"; an
                // empty keyword list yields an empty line.
                Text(
                    command.keywords.joinToString(" / "),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.primary,
                )
                Text(command.description, style = MaterialTheme.typography.bodySmall)
                // The example uses the smallest, outline-coloured style so it reads as secondary
                // to the description.
                Text(
                    "例: ${command.example}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.outline,
                )
            }
        }
    }
}
