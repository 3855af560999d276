/*
 * Print status values: Idle and Printing carry no data, while Saved, Done and Error carry a
 * message.
 */
package com.cynonor.collector.ui.viewmodel

sealed class PrintState {
    object Idle     : PrintState()
    object Printing : PrintState()
    data class Saved(val message: String) : PrintState()
    data class Done(val message: String)  : PrintState()
    data class Error(val message: String) : PrintState()
}
