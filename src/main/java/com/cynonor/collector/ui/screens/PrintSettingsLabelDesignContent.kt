/*
 * Draws the label design section: layout chips in four groups, then either a length slider or an
 * explanation card depending on the chosen layout, a global font scale slider, preset font chips
 * with a collapsible custom font field, and a bold switch. Chips and the bold switch save on each
 * tap. The two sliders and the custom field first write to drafts and save only when a drag ends
 * or the apply button is pressed. Chip selection, the card's text and the custom font highlight
 * are recomputed from the stored values on every recomposition, so they follow what the view model
 * holds, not what was last tapped.
 */
package com.cynonor.collector.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.cynonor.collector.ui.viewmodel.SettingsViewModel

/**
 * Content of the print settings' label design section, called inside its ColumnScope. The caller
 * owns every MutableState passed in; this class only reads and writes them. Settings are persisted
 * through viewModel.
 */
internal class PrintSettingsLabelDesignContent(
    private val lengthDraft: MutableState<Float>,
    private val viewModel: SettingsViewModel,
    private val scaleDraft: MutableState<Float>,
    private val customFontDraft: MutableState<String>,
    private val labelLayout: State<String>,
    private val labelFontFamily: State<String>,
    private val showCustomFont: MutableState<Boolean>,
    private val labelFontBold: State<Boolean>,
) {
    /**
     * As a ColumnScope extension, it is called as Content() inside the caller's Column, so every
     * heading, chip row and slider below stacks vertically in that column.
     */
    @Composable
    fun ColumnScope.Content() {
                    // ── レイアウト ─────────────────────────────────────────
                    Text("レイアウト", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.outline)

                    // オートグループ行
            Text(
                "オート（長さ自動）",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.outline,
                modifier = Modifier.padding(top = 2.dp),
            )
            // Top alignment keeps the two chips aligned when one label wraps to a second line and
            // the other does not.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // These value strings are what saveLabelLayout stores and what labelLayout is
                // compared against, so they must match the "auto_h"/"auto_v" check further down.
                listOf("auto_h" to "横型オート", "auto_v" to "縦型オート").forEach { (value, label) ->
                    FilterChip(
                        selected = labelLayout.value == value,
                        onClick = { viewModel.saveLabelLayout(value) },
                        label = { Text(label, style = MaterialTheme.typography.bodySmall, maxLines = 2) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }

            // シンプルグループ行
            Text(
                "シンプル",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.outline,
                modifier = Modifier.padding(top = 2.dp),
            )
            // Each group row splits its width between two chips with weight(1f), so both chips get
            // equal width whatever the length of their labels.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // simple_h and simple_v are the stored layout values; a chip is selected only
                // while labelLayout holds exactly its value.
                listOf("simple_h" to "シンプル横", "simple_v" to "シンプル縦").forEach { (value, label) ->
                    FilterChip(
                        selected = labelLayout.value == value,
                        onClick = { viewModel.saveLabelLayout(value) },
                        label = { Text(label, style = MaterialTheme.typography.bodySmall, maxLines = 2) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }

            // セクショングループ行（横分割）
            Text(
                "セクション（横分割）",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.outline,
                modifier = Modifier.padding(top = 2.dp),
            )
            // The same two-chip row, here for the column-section layouts.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // column_h and column_v are saved as they are on tap; the chip highlights once the
                // stored labelLayout reflects the new value.
                listOf("column_h" to "セクション横", "column_v" to "セクション縦").forEach { (value, label) ->
                    FilterChip(
                        selected = labelLayout.value == value,
                        onClick = { viewModel.saveLabelLayout(value) },
                        label = { Text(label, style = MaterialTheme.typography.bodySmall, maxLines = 2) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }

            // セクショングループ行（縦分割）
            Text(
                "セクション（縦分割）",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.outline,
                modifier = Modifier.padding(top = 2.dp),
            )
            // The last group row, for the row-section layouts.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // row_h and row_v complete the eight values offered by chips; only the two auto
                // values change what appears below.
                listOf("row_h" to "行セクション横", "row_v" to "行セクション縦").forEach { (value, label) ->
                    FilterChip(
                        selected = labelLayout.value == value,
                        onClick = { viewModel.saveLabelLayout(value) },
                        label = { Text(label, style = MaterialTheme.typography.bodySmall, maxLines = 2) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }

            // ラベル長さ（固定長さレイアウト時のみ）/ 自動レイアウト時は説明カード
            val isAutoLayout = labelLayout.value == "auto_v" || labelLayout.value == "auto_h"
            // Only the auto layouts hide the length slider. Every other layout value, including
            // one not offered by a chip, shows it.
            if (!isAutoLayout) {
                // A gap before the length controls, matching the spacing used after this block.
                Spacer(Modifier.height(4.dp))
                // toInt truncates, so the label and the saved value agree.
                Text("ラベル長さ: ${lengthDraft.value.toInt()}mm", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.outline)
                // 27 steps split 10..150 into 28 intervals of 5mm, so the stops are 10, 15, …,
                // 150. The draft changes on every drag, but saving happens once when the gesture
                // finishes.
                Slider(
                    value = lengthDraft.value,
                    onValueChange = { lengthDraft.value = it },
                    valueRange = 10f..150f,
                    steps = 27,
                    onValueChangeFinished = { viewModel.saveLabelLengthMm(lengthDraft.value.toInt()) },
                    modifier = Modifier.fillMaxWidth(),
                )
            } else {
                // In place of the slider, the auto layouts get an explanatory card in the
                // secondary container colour.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
                ) {
                    // This branch is reached only for auto layouts, so the else covers auto_h.
                    if (labelLayout.value == "auto_v") {
                        // Explains the vertical auto layout, where the label's length is fitted to
                        // its content, so no length setting is needed.
                        Text(
                            "印刷時に各フィールドを自動測定し、縦型テープラベルを生成します。\n\n" +
                            "・各フィールドが1行に収まる幅で自動折り返し\n" +
                            "・ラベルの長さはすべての文字が収まる最小値に自動決定\n" +
                            "・日本語・数字など全角文字も未対応字種として正しく測定\n" +
                            "・ラベル長さの設定は不要です",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSecondaryContainer,
                            modifier = Modifier.padding(12.dp),
                        )
                    } else {
                        // Explains the horizontal auto layout, where the width is fitted to the
                        // longest field and the preview uses a preset width.
                        Text(
                            "印刷時に最長フィールド（項目名＋値）の実測幅を測定し、" +
                            "ラベル幅を最長フィールドの折り返し行数ぶんに調整します。\n\n" +
                            "・最長フィールドが収まるようにラベル幅を自動調整\n" +
                            "・他のフィールドも同じ換算幅で折り返し（自動横回転）\n" +
                            "・ラベル幅の設定は不要です\n\n" +
                            "プレビューはプリセット幅で描画されます。",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSecondaryContainer,
                            modifier = Modifier.padding(12.dp),
                        )
                    }
                }
            }
            // Separates the layout block from the font scale controls.
            Spacer(Modifier.height(4.dp))

            // ── 全体フォントスケール ───────────────────────────────
            Text("全体フォントスケール: ${String.format("%.1f", scaleDraft.value)}x", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.outline)
            // 38 steps split 0.1..2 into 39 intervals of about 0.0487, e.g. 0.1, ~0.149, ~0.197.
            // The "%.1f" label rounds, so neighbouring stops can show the same text. Like the
            // length slider, it saves only when the drag ends.
            Slider(
                value = scaleDraft.value,
                onValueChange = { scaleDraft.value = it },
                valueRange = 0.1f..2f,
                steps = 38,
                onValueChangeFinished = { viewModel.saveLabelFontScale(scaleDraft.value) },
                modifier = Modifier.fillMaxWidth(),
            )

            // ── フォント ──────────────────────────────────────────
            Text("フォント", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.outline)

            // フォント候補: 3列 × 2行
            val fontOptions = listOf(
                "" to "デフォルト",
                "sans-serif" to "Sans-Serif",
                "sans-serif-condensed" to "Condensed",
                "sans-serif-medium" to "Medium",
                "serif" to "Serif",
                "monospace" to "Monospace",
            )
            // This is true when the stored family matches none of the six presets, i.e. it was set
            // through the custom field. Then no preset chip shows as selected.
            val isCustomFont = fontOptions.none { it.first == labelFontFamily.value }

            // First font row; a chip shows as selected only while the stored family equals its
            // preset.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The first three presets go in the first row and the rest in the second, so a
                // seventh option would land in the second row.
                fontOptions.take(3).forEach { (value, label) ->
                    FilterChip(
                        selected = labelFontFamily.value == value && !isCustomFont,
                        onClick = { viewModel.saveLabelFontFamily(value); customFontDraft.value = value },
                        label = { Text(label, style = MaterialTheme.typography.labelSmall) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            // Tapping a preset saves it and also copies it into customFontDraft. Once the saved
            // family updates, the custom field shows the same name and its apply button is
            // disabled until the text is edited.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Second font row, holding the remaining three presets.
                fontOptions.drop(3).forEach { (value, label) ->
                    FilterChip(
                        selected = labelFontFamily.value == value && !isCustomFont,
                        onClick = { viewModel.saveLabelFontFamily(value); customFontDraft.value = value },
                        label = { Text(label, style = MaterialTheme.typography.labelSmall) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }

            // カスタムフォント名入力（折りたたみ）
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { showCustomFont.value = !showCustomFont.value },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // It is highlighted while a custom family is in use, so this shows even when the
                // field is collapsed.
                Text(
                    "カスタムフォント名を入力",
                    style = MaterialTheme.typography.bodySmall,
                    color = if (isCustomFont) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                    modifier = Modifier.weight(1f),
                )
                // No description is given because the whole row is the click target and the text
                // already names it.
                Icon(
                    if (showCustomFont.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.outline,
                )
            }
            // Edits change only the draft. The family is saved only when the button is pressed.
            if (showCustomFont.value) {
                // Its value is the caller's draft, so text typed here survives collapsing and
                // reopening the field as long as the caller keeps that state.
                OutlinedTextField(
                    value = customFontDraft.value,
                    onValueChange = { customFontDraft.value = it },
                    label = { Text("フォント名") },
                    placeholder = { Text("例: Noto Sans JP") },
                    supportingText = { Text("端末にインストールされたフォント名を入力してください") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                // The button is enabled only when the draft differs from the stored family, so
                // re-applying the current value is not possible.
                Button(
                    onClick = { viewModel.saveLabelFontFamily(customFontDraft.value) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = customFontDraft.value != labelFontFamily.value,
                ) { Text("フォントを適用") }
            }

            // ボールド体スイッチ
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // weight(1f) leaves the switch its natural width at the end of the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text("ボールド体", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
                    Text("全要素のフォントを太字にします", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
                }
                // Unlike the sliders, the bold setting has no draft. Each toggle is saved at once
                // and the switch reflects the stored value.
                Switch(checked = labelFontBold.value, onCheckedChange = { viewModel.saveLabelFontBold(it) })
            }
    }
}
