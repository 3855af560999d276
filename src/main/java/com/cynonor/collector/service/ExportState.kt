/*
 * Models an export's progress: idle, running, finished with its output file, or failed with a
 * message.
 */
package com.cynonor.collector.service

import java.io.File

// ── STATE MODELS ───────────────────────────────────────────────────────────────

sealed class ExportState {
    object Idle : ExportState()
    object InProgress : ExportState()
    data class Done(val file: File) : ExportState()
    data class Error(val message: String) : ExportState()
}
