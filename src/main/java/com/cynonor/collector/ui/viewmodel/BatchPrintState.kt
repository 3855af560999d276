/*
 * Models a batch print run as idle, printing, or finished with a success or error message.
 */
package com.cynonor.collector.ui.viewmodel

/** Batch print state */
sealed class BatchPrintState {
    object Idle : BatchPrintState()
    object Printing : BatchPrintState()
    data class Done(val message: String) : BatchPrintState()
    data class Error(val message: String) : BatchPrintState()
}
