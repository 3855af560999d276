package com.cynonor.collector.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
fun VoiceManualScreen(
  onBack: () -> Unit,
  listTopContent: @Composable () -> Unit = {},
  orderingExtra: @Composable () -> Unit = {},
  vocabBottomExtra: @Composable ColumnScope.() -> Unit = {},
) {
  // Slots stack top to bottom in call order.
  Column {
    listTopContent()
    orderingExtra()
    // Called inside Column, which supplies this slot's ColumnScope receiver.
    vocabBottomExtra()
  }
}
