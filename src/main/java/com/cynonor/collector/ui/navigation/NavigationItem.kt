package com.cynonor.collector.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The bottom-bar icon of a tab. */
@Composable
internal fun NavigationItemIcon(screen: Screen) {
    val icon = when (screen) {
        Screen.Collection -> Icons.Filled.EditNote
        Screen.History -> Icons.Filled.Place
        Screen.AllLocationsMap -> Icons.Filled.Map
        else -> Icons.Filled.Settings
    }
    Icon(icon, contentDescription = screen.label)
}

/** The bottom-bar label of a tab. */
@Composable
internal fun NavigationItemLabel(screen: Screen) {
    Text(screen.label)
}
