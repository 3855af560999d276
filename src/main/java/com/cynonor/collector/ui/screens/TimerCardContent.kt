/*
 * Draws the body of a timer card in one of three states, chosen by priority. It shows a full-width
 * stop button while the alarm sounds, the remaining time with a cancel button while a countdown
 * runs, and otherwise a minutes field with a set button. The caller owns all state: it passes
 * remainingMs and alarmActive, holds the field text in inputMinutes, which this code writes, and
 * receives the user's actions through the three callbacks. It is an extension on
 * AnimatedVisibilityScope, so it can only be called inside animated-visibility content.
 */
package com.cynonor.collector.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun AnimatedVisibilityScope.TimerCardContent(
    remainingMs: Long?,
    alarmActive: Boolean,
    inputMinutes: MutableState<String>,
    headerTextColor: Color,
    onStart: (Int) -> Unit,
    onCancel: () -> Unit,
    onStopAlarm: () -> Unit,
) {
    // Padding is on the sides and bottom only, so the divider follows straight on from whatever
    // sits above this content in the card.
    Column(
        modifier = Modifier.padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        HorizontalDivider(color = headerTextColor.copy(alpha = 0.15f))

        // Alarm takes priority over the countdown. Only when neither is active (remainingMs is
        // null) is the input row shown.
        if (alarmActive) {
            // アラーム鳴動中: 停止ボタン全幅
            Button(
                onClick = onStopAlarm,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError,
                ),
            ) {
                Text("⏹️ アラームを停止", fontSize = 16.sp)
            }
        } else if (remainingMs != null) {
            // カウントダウン中: 残り時間 + キャンセル
            val min = (remainingMs / 60000).toInt()
            // Minutes and seconds are both truncated, so 125000 ms shows "2分 05秒" and anything
            // under 1000 ms shows "0秒".
            val sec = (remainingMs % 60000 / 1000).toInt()
            // Under one minute the minutes part is omitted, e.g. 42000 ms shows "42秒".
            val timeText = if (min > 0) "%d分 %02d秒".format(min, sec) else "%d秒".format(sec)
            // SpaceBetween pushes the time to the left edge and the cancel button to the right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    "残り $timeText",
                    style = MaterialTheme.typography.headlineSmall,
                    color = MaterialTheme.colorScheme.onTertiaryContainer,
                    fontWeight = FontWeight.Bold,
                )
                OutlinedButton(
                    onClick = onCancel,
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
                    ),
                ) {
                    Text("⏸ キャンセル")
                }
            }
        } else {
            // 待機中: 分数入力 + セットボタン
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // An edit is accepted only when the whole text is digits and at most three
                // characters long, so "12a" or "1000" leaves the field as it was. An empty string
                // passes, which lets the field be cleared.
                OutlinedTextField(
                    value = inputMinutes.value,
                    onValueChange = {
                        if (it.length <= 3 && it.all { c -> c.isDigit() }) inputMinutes.value = it
                    },
                    modifier = Modifier.weight(1f),
                    label = { Text("分") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                // The button is enabled by the same 1..180 range that the click checks again. An
                // empty or non-numeric field counts as 0, so "", "0" and "181" all leave it
                // disabled, while "5" calls onStart(5).
                Button(
                    onClick = {
                        val mins = inputMinutes.value.toIntOrNull()
                        if (mins != null && mins in 1..180) {
                            onStart(mins)
                            // The field is cleared only after a valid start, so the next idle
                            // state opens empty.
                            inputMinutes.value = ""
                        }
                    },
                    enabled = (inputMinutes.value.toIntOrNull() ?: 0) in 1..180,
                ) {
                    Text("セット")
                }
            }
            Text(
                "1〜180分で設定。HFモードでは「タイマー」コマンドでも設定できます。",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.outline,
            )
        }
    }
}
