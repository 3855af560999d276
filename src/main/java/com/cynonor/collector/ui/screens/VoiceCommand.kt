/*
 * Holds one voice command's trigger keywords, description and example phrase.
 */
package com.cynonor.collector.ui.screens

internal data class VoiceCommand(
    val keywords: List<String>,
    val description: String,
    val example: String
)
