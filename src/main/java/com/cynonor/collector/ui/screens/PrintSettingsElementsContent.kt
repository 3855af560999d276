/*
 * Draws the per-element rows of the print settings card. Each row can have a visibility switch and
 * an expandable panel of sliders for text scale and width weight. The caller owns every State
 * passed in. This class only reads them for display and saves changes through the
 * SettingsViewModel save methods, except expandedElem, which it writes directly to open and close
 * panels. Content emits rows and panels in a fixed order, each panel directly below its row, while
 * ElemRow and ElemOptionsPanel keep no saved state of their own. The coordinates row has a switch
 * but never expands, and the QR panel has no scale slider.
 */
package com.cynonor.collector.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cynonor.collector.ui.viewmodel.SettingsViewModel

/** プリント設定カードの中身。各印刷要素の表示切替と、文字サイズ倍率・占有幅の編集パネル。 */
internal class PrintSettingsElementsContent(
    private val viewModel: SettingsViewModel,
    private val expandedElem: MutableState<String?>,
    private val elemIdScale: State<Float>,
    private val elemIdWeight: State<Float>,
    private val labelShowDate: State<Boolean>,
    private val elemDateScale: State<Float>,
    private val elemDateWeight: State<Float>,
    private val labelShowLocation: State<Boolean>,
    private val elemLocationScale: State<Float>,
    private val elemLocationWeight: State<Float>,
    private val labelShowCoordinates: State<Boolean>,
    private val labelShowCollector: State<Boolean>,
    private val elemCollectorScale: State<Float>,
    private val elemCollectorWeight: State<Float>,
    private val labelShowNotes: State<Boolean>,
    private val elemNotesScale: State<Float>,
    private val elemNotesWeight: State<Float>,
    private val labelShowQr: State<Boolean>,
    private val elemQrWeight: State<Float>,
) {
/**
 * One key in expandedElem decides which panel is open, so at most one panel shows at a time.
 * Tapping the open row's header sets it back to null.
 */
@Composable
fun ColumnScope.Content() {
            // ── 要素編集 ─────────────────────────────────────────

            // ID（標本番号）
            ElemRow(
                key = "id", label = "ID（標本番号）",
                show = null, onShowChange = null,
                expanded = expandedElem.value == "id",
                onExpandToggle = { expandedElem.value = if (expandedElem.value == "id") null else "id" },
            )
            // The ID row passes null for show, so it has no switch, only the size panel.
            if (expandedElem.value == "id") {
                // Each slider saves through its own view model method. The current values come
                // from the State fields, so the panel refreshes when they change.
                ElemOptionsPanel(elemIdScale.value, elemIdWeight.value, { viewModel.saveElemIdScale(it) }, { viewModel.saveElemIdWeight(it) })
            }

            // 採集日
            ElemRow(
                key = "date", label = "採集日",
                show = labelShowDate.value, onShowChange = { viewModel.saveLabelShowDate(it) },
                expanded = expandedElem.value == "date",
                onExpandToggle = { expandedElem.value = if (expandedElem.value == "date") null else "date" },
            )
            // The date switch and its panel are independent: hiding the element neither closes the
            // panel nor disables its sliders.
            if (expandedElem.value == "date") {
                ElemOptionsPanel(elemDateScale.value, elemDateWeight.value, { viewModel.saveElemDateScale(it) }, { viewModel.saveElemDateWeight(it) })
            }

            // 採集地点
            ElemRow(
                key = "location", label = "採集地点",
                show = labelShowLocation.value, onShowChange = { viewModel.saveLabelShowLocation(it) },
                expanded = expandedElem.value == "location",
                onExpandToggle = { expandedElem.value = if (expandedElem.value == "location") null else "location" },
            )
            // Location follows the same pattern, with its own scale and weight setters.
            if (expandedElem.value == "location") {
                ElemOptionsPanel(elemLocationScale.value, elemLocationWeight.value, { viewModel.saveElemLocationScale(it) }, { viewModel.saveElemLocationWeight(it) })
            }

            // 座標
            ElemRow(
                key = "coords", label = "座標（緯度・経度）",
                show = labelShowCoordinates.value, onShowChange = { viewModel.saveLabelShowCoordinates(it) },
                expanded = false, onExpandToggle = {},
            )

            // 採集者名
            ElemRow(
                key = "collector", label = "採集者名",
                show = labelShowCollector.value, onShowChange = { viewModel.saveLabelShowCollector(it) },
                expanded = expandedElem.value == "collector",
                onExpandToggle = { expandedElem.value = if (expandedElem.value == "collector") null else "collector" },
            )
            // Opens only while expandedElem holds "collector"; opening it closes whichever panel
            // was open before.
            if (expandedElem.value == "collector") {
                ElemOptionsPanel(elemCollectorScale.value, elemCollectorWeight.value, { viewModel.saveElemCollectorScale(it) }, { viewModel.saveElemCollectorWeight(it) })
            }

            // 備考
            ElemRow(
                key = "notes", label = "備考",
                show = labelShowNotes.value, onShowChange = { viewModel.saveLabelShowNotes(it) },
                expanded = expandedElem.value == "notes",
                onExpandToggle = { expandedElem.value = if (expandedElem.value == "notes") null else "notes" },
            )
            // The key string here must match the one written by the row's onExpandToggle, or the
            // panel never opens.
            if (expandedElem.value == "notes") {
                ElemOptionsPanel(elemNotesScale.value, elemNotesWeight.value, { viewModel.saveElemNotesScale(it) }, { viewModel.saveElemNotesWeight(it) })
            }

            // QRコード
            ElemRow(
                key = "qr", label = "QRコード",
                show = labelShowQr.value, onShowChange = { viewModel.saveLabelShowQr(it) },
                expanded = expandedElem.value == "qr",
                onExpandToggle = { expandedElem.value = if (expandedElem.value == "qr") null else "qr" },
            )
            if (expandedElem.value == "qr") {
                // The QR element has no text scale, so the panel hides that slider. The 1f and the
                // no-op callback are never used.
                ElemOptionsPanel(1f, elemQrWeight.value, {}, { viewModel.saveElemQrWeight(it) }, false)
            }
}

/**
 * A stateless header row: everything it shows comes from its parameters, so expansion and
 * visibility live in the caller's state.
 */
@Composable
private fun ElemRow(
    key: String,
    label: String,
    show: Boolean?,
    onShowChange: ((Boolean) -> Unit)?,
    expanded: Boolean,
    onExpandToggle: () -> Unit,
) {
    // The whole row toggles the panel on tap. The switch handles its own taps, so flipping it does
    // not expand the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onExpandToggle)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight pushes the switch and the chevron to the end of the row.
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        // The switch appears only when both the state and its handler are given. Passing just one
        // of them hides it.
        if (show != null && onShowChange != null) {
            // checked follows the stored value, so the switch moves only after the view model's
            // state updates.
            Switch(checked = show, onCheckedChange = onShowChange, modifier = Modifier.padding(end = 4.dp))
        }
        // The chevron points up while the panel is open and down while it is closed; the
        // coordinates row passes false, so its chevron always points down.
        Icon(
            if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.outline,
        )
    }
}

/**
 * showScale = false drops the scale slider; the weight slider is always shown.
 */
@Composable
private fun ElemOptionsPanel(
    scale: Float,
    weight: Float,
    onScaleChange: (Float) -> Unit,
    onWeightChange: (Float) -> Unit,
    showScale: Boolean = true,
) {
    // The 16dp start padding indents the panel under its row, and the sliders inside are spaced
    // 4dp apart.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 4.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // scale and onScaleChange are read only inside this branch.
        if (showScale) {
            // The local copy is keyed on the saved value, so it resets whenever the view model's
            // value changes. Dragging only updates this copy; the value is saved once, when the
            // drag finishes, not on every frame.
            var localScale by remember(scale) { mutableStateOf(scale) }
            // The label shows two decimals for a value that moves in 0.1 steps, so 1.3 reads as
            // 1.30x.
            Text(
                "文字サイズ倍率: ${"%.2f".format(localScale)}x",
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodySmall,
            )
            // steps = 20 gives 21 equal intervals over 0.4..2.5, so the thumb snaps in 0.1 steps
            // (0.4, 0.5, … 2.5). Changing the range or the count changes this step size.
            Slider(
                value = localScale,
                onValueChange = { localScale = it },
                modifier = Modifier.fillMaxWidth(),
                valueRange = 0.4f..2.5f,
                steps = 20,
                onValueChangeFinished = { onScaleChange(localScale) },
            )
        }
        // Same pattern as the scale: the slider edits a local copy and saves only on finish.
        // Keying on weight makes an external change replace an unfinished local edit.
        var localWeight by remember(weight) { mutableStateOf(weight) }
        // The label shows one decimal; for example, a weight of 1.0 reads as 1.0x.
        Text(
            "占有幅/高さ調整: ${"%.1f".format(localWeight)}x",
            color = MaterialTheme.colorScheme.outline,
            style = MaterialTheme.typography.bodySmall,
        )
        // steps = 26 gives 27 intervals over 0.3..3.0, so the thumb snaps in 0.1 steps, which
        // matches the one-decimal label above.
        Slider(
            value = localWeight,
            onValueChange = { localWeight = it },
            modifier = Modifier.fillMaxWidth(),
            valueRange = 0.3f..3.0f,
            steps = 26,
            onValueChangeFinished = { onWeightChange(localWeight) },
        )
    }
}
}
