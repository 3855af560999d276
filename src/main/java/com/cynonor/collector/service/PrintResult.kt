/*
 * A when over PrintResult needs no else branch, since only Success and Error exist, each carrying
 * a message.
 */
package com.cynonor.collector.service

// ─── Result types ───────────────────────────────────────────────────────────

sealed class PrintResult {
    data class Success(val message: String) : PrintResult()
    data class Error(val message: String)   : PrintResult()
}
