/*
 * Models a test print's progress: idle, printing, or finished with a success or error message.
 */
package com.cynonor.collector.ui.viewmodel

/**
 * テスト印刷状態
 */
sealed class TestPrintState {
    data object Idle : TestPrintState()
    data object Printing : TestPrintState()
    data class Success(val message: String) : TestPrintState()
    data class Error(val message: String) : TestPrintState()
}
