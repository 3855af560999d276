/*
 * Supplies one fixed light Material 3 color scheme, built from four private colors, to any
 * composable content wrapped in CollectionLabelTheme; no dark or dynamic scheme is chosen.
 */
package com.cynonor.collector.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val FieldGreen = Color(0xFF2E7D32)
private val FieldGreenLight = Color(0xFF60AD5E)
private val EarthBrown = Color(0xFF5D4037)
private val LightBackground = Color(0xFFF5F5F5)

/**
 * Color roles not set here keep the lightColorScheme defaults.
 */
private val LightColors = lightColorScheme(
    primary = FieldGreen,
    onPrimary = Color.White,
    primaryContainer = FieldGreenLight,
    secondary = EarthBrown,
    background = LightBackground,
    surface = Color.White,
)

@Composable
fun CollectionLabelTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = LightColors,
        content = content
    )
}
