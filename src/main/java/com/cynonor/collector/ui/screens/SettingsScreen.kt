/*
 * Builds the settings screen: it reads every stored preference from SettingsViewModel as Compose
 * state, shows it in titled sections, and writes changes back through the view model's save and
 * custom-field methods. Switches and radio choices save on each tap. Text entries go through local
 * drafts that a button commits, and the stored value flowing back resets the draft. Two nullable
 * state holders drive the custom-field edit and delete dialogs, which are composed whenever they
 * are set. Moving to the printer, print settings, privacy policy and voice manual screens is left
 * to the four callbacks.
 */
package com.cynonor.collector.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.cynonor.collector.domain.model.CustomFieldDef
import com.cynonor.collector.ui.viewmodel.SettingsViewModel

// Stored values offered by the choices below, with their labels. The map screens read the tile
// source and pin style keys.
private val tileSourceOptions = listOf("MAPNIK" to "標準地図", "OpenTopo" to "地形図")
private val pinStyleOptions = listOf("default" to "ピン", "dot" to "ドット")
/**
 * ChoiceRow compares these keys with the stored recognition language by plain equality, so a
 * stored value other than "ja" or "en" leaves both buttons unselected.
 */
private val hfLanguageOptions = listOf("ja" to "日本語", "en" to "English")
/**
 * The dialog's radio buttons and the list row's subtitle share this list, and a stored appliesTo
 * missing from it is shown in the list as its raw value.
 */
private val appliesToOptions = listOf("both" to "地点・標本", "location" to "地点", "specimen" to "標本")

// ───────────────────────────────────────────────────────────────
// 設定 画面
// 採集者・地点ID・地図・ハンズフリー・採集管・カスタム項目を管理し、印刷関連の画面へ進む
// ───────────────────────────────────────────────────────────────
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onScanPrinter: () -> Unit,
    onPrintSettings: () -> Unit,
    onPrivacyPolicy: () -> Unit,
    onVoiceManual: () -> Unit,
    viewModel: SettingsViewModel = hiltViewModel()
) {
    // Each collectAsState call starts from the flow's current value, so the screen opens with the
    // stored settings rather than blanks, and any later emission recomposes the screen.
    val collectorName           by viewModel.collectorName.collectAsState()
    val locIdPrefix             by viewModel.locIdPrefix.collectAsState()
    val locIdSeparator          by viewModel.locIdSeparator.collectAsState()
    val locIdIncludeYear        by viewModel.locIdIncludeYear.collectAsState()
    val locIdYearDigits         by viewModel.locIdYearDigits.collectAsState()
    val locIdCounterDigits      by viewModel.locIdCounterDigits.collectAsState()
    val locIdCounterResetYearly by viewModel.locIdCounterResetYearly.collectAsState()
    val mapTileSource           by viewModel.mapTileSource.collectAsState()
    val mapPinStyle             by viewModel.mapPinStyle.collectAsState()
    val showThumbnails          by viewModel.showThumbnails.collectAsState()
    val hfEnabled               by viewModel.hfEnabled.collectAsState()
    val hfScreenLock            by viewModel.hfScreenLock.collectAsState()
    val hfVoiceResponse         by viewModel.hfVoiceResponse.collectAsState()
    val hfWakeWord              by viewModel.hfWakeWord.collectAsState()
    val hfLanguage              by viewModel.hfLanguage.collectAsState()
    val hfRequireWakeWord       by viewModel.hfRequireWakeWord.collectAsState()
    val tubeDiameterDefault     by viewModel.tubeDiameterDefault.collectAsState()
    val tubePreset1             by viewModel.tubePreset1.collectAsState()
    val tubePreset2             by viewModel.tubePreset2.collectAsState()
    val tubePreset3             by viewModel.tubePreset3.collectAsState()
    val customFieldDefs         by viewModel.allCustomFieldDefs.collectAsState()
    val printerLocalName        by viewModel.printerLocalName.collectAsState()

    // Text entries are drafts keyed on the stored value and saved by their button, so a half-typed
    // value is never stored (the prefix, for one, falls back to "LOC" when saved blank).
    var nameDraft      by remember(collectorName) { mutableStateOf(collectorName) }
    // When the flow emits a new prefix, remember drops this draft and starts again from the stored
    // text. Anything typed but unsaved is replaced, and the save button's comparison turns false.
    var prefixDraft    by remember(locIdPrefix) { mutableStateOf(locIdPrefix) }
    var separatorDraft by remember(locIdSeparator) { mutableStateOf(locIdSeparator) }
    var wakeWordDraft  by remember(hfWakeWord) { mutableStateOf(hfWakeWord) }
    // This draft list is keyed on all four stored diameters, so a change to any one of them resets
    // all four entries. Floats print with a decimal point, so a stored 12 shows as "12.0" and 0 as
    // "0.0".
    var tubeDrafts by remember(tubeDiameterDefault, tubePreset1, tubePreset2, tubePreset3) {
        mutableStateOf(listOf(tubeDiameterDefault, tubePreset1, tubePreset2, tubePreset3).map { it.toString() })
    }
    // カスタム項目ダイアログ（追加は id が空の定義で開く）
    var editingDef  by remember { mutableStateOf<CustomFieldDef?>(null) }
    // Setting either holder to a definition opens its dialog on the next composition, and setting
    // it back to null closes it.
    var deletingDef by remember { mutableStateOf<CustomFieldDef?>(null) }

    // A blank id marks a definition made by the add button, so it goes to addCustomFieldDef with
    // its valueType. An existing one is copied with the new values, with label and unit trimmed
    // here, and passed to updateCustomFieldDef. The holder is cleared after either call, which
    // closes the dialog.
    editingDef?.let { def ->
        CustomFieldDefDialog(
            def = def,
            onDismiss = { editingDef = null },
            onSave = { label, unit, appliesTo ->
                if (def.id.isEmpty()) viewModel.addCustomFieldDef(label, unit, def.valueType, appliesTo)
                else viewModel.updateCustomFieldDef(def.copy(label = label.trim(), unit = unit.trim(), appliesTo = appliesTo))
                editingDef = null
            }
        )
    }
    // Both buttons and a dismiss outside the dialog clear the holder, but only the confirm button
    // calls deleteCustomFieldDef, and it does so before closing.
    deletingDef?.let { def ->
        AlertDialog(
            onDismissRequest = { deletingDef = null },
            confirmButton = {
                TextButton(onClick = { viewModel.deleteCustomFieldDef(def); deletingDef = null }) { Text("削除") }
            },
            dismissButton = { TextButton(onClick = { deletingDef = null }) { Text("キャンセル") } },
            title = { Text("項目を削除") },
            text = { Text("「${def.label}」を削除しますか？") }
        )
    }

    // Modifier order matters here. innerPadding and imePadding come before verticalScroll, so they
    // shrink the scrolling viewport to sit clear of the top bar and keyboard. The last padding
    // comes after it, so it insets the content inside the scrolled area and leaves a 32 dp gap
    // below the privacy link.
    Scaffold(
        topBar = { TopAppBar(title = { Text("設定") }) }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // 採集者
            PrintSection("採集者") {
                OutlinedTextField(
                    value = nameDraft, onValueChange = { nameDraft = it },
                    label = { Text("採集者名") }, singleLine = true, modifier = Modifier.fillMaxWidth()
                )
                // The button is enabled only while the draft differs from what is stored. A blank
                // name is not blocked and is passed as typed.
                Button(
                    onClick = { viewModel.saveCollectorName(nameDraft) },
                    enabled = nameDraft != collectorName,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("採集者名を保存") }
            }

            HorizontalDivider()

            // 地点IDの形式
            PrintSection("地点IDの形式") {
                // Both fields take weight(1f), so they split the row evenly whatever their text.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = prefixDraft, onValueChange = { prefixDraft = it },
                        label = { Text("接頭辞") }, singleLine = true, modifier = Modifier.weight(1f)
                    )
                    OutlinedTextField(
                        value = separatorDraft, onValueChange = { separatorDraft = it },
                        label = { Text("区切り文字") }, singleLine = true, modifier = Modifier.weight(1f)
                    )
                }
                // One press saves both values even when only one changed, so the prefix and
                // separator always go out as a pair.
                Button(
                    onClick = {
                        viewModel.saveLocIdPrefix(prefixDraft)
                        viewModel.saveLocIdSeparator(separatorDraft)
                    },
                    enabled = prefixDraft != locIdPrefix || separatorDraft != locIdSeparator,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("接頭辞・区切り文字を保存") }
                // The switch saves at once. The year-digit and yearly-reset choices below are
                // hidden while it is off, but they keep their stored values because nothing here
                // clears them.
                SwitchRow("年を含める", locIdIncludeYear) { viewModel.saveLocIdIncludeYear(it) }
                if (locIdIncludeYear) {
                    // This choice stores the format string itself, "YYYY" or "YY", rather than a
                    // digit count.
                    ChoiceRow("年の桁数", listOf("YYYY" to "4桁", "YY" to "2桁"), locIdYearDigits) {
                        viewModel.saveLocIdYearDigits(it)
                    }
                    SwitchRow("年ごとに番号をリセット", locIdCounterResetYearly) { viewModel.saveLocIdCounterResetYearly(it) }
                }
                // The options are the Ints 3, 4 and 5 paired with labels such as "4桁", so
                // ChoiceRow's type here is Int. The stored counter width must equal one of them to
                // show as selected.
                ChoiceRow("番号の桁数", (3..5).map { it to "${it}桁" }, locIdCounterDigits) {
                    viewModel.saveLocIdCounterDigits(it)
                }
            }

            HorizontalDivider()

            // 地図
            PrintSection("地図") {
                // A tap saves the option's key, e.g. choosing 地形図 stores "OpenTopo".
                ChoiceRow("地図の種類", tileSourceOptions, mapTileSource) { viewModel.saveMapTileSource(it) }
                ChoiceRow("ピンの形", pinStyleOptions, mapPinStyle) { viewModel.saveMapPinStyle(it) }
                SwitchRow("写真のサムネイルを表示", showThumbnails) { viewModel.saveShowThumbnails(it) }
            }

            HorizontalDivider()

            // ハンズフリー
            PrintSection("ハンズフリー") {
                // These four switches are shown and saved whether or not hands-free mode itself is
                // on.
                SwitchRow("ハンズフリーモード", hfEnabled) { viewModel.saveHfEnabled(it) }
                SwitchRow("ハンズフリー中は画面をロックする", hfScreenLock) { viewModel.saveHfScreenLock(it) }
                SwitchRow("音声で応答する", hfVoiceResponse) { viewModel.saveHfVoiceResponse(it) }
                SwitchRow("ウェイクワードを必要とする", hfRequireWakeWord) { viewModel.saveHfRequireWakeWord(it) }
                OutlinedTextField(
                    value = wakeWordDraft, onValueChange = { wakeWordDraft = it },
                    label = { Text("ウェイクワード") }, singleLine = true, modifier = Modifier.fillMaxWidth()
                )
                // The draft is trimmed before saving, and a blank or whitespace-only draft keeps
                // the button off. The enabled test compares the untrimmed draft with the stored
                // word.
                Button(
                    onClick = { viewModel.saveHfWakeWord(wakeWordDraft.trim()) },
                    enabled = wakeWordDraft.isNotBlank() && wakeWordDraft != hfWakeWord,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("ウェイクワードを保存") }
                ChoiceRow("認識する言語", hfLanguageOptions, hfLanguage) { viewModel.saveHfLanguage(it) }
                OutlinedButton(onClick = onVoiceManual, modifier = Modifier.fillMaxWidth()) { Text("音声コマンド一覧") }
            }

            HorizontalDivider()

            // 採集管
            PrintSection("採集管の直径 (mm)") {
                val tubeLabels = listOf("既定値", "プリセット1", "プリセット2", "プリセット3")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The index i ties each field to the same position in tubeDrafts and in the
                    // save order below: 0 is the default and 1 to 3 are the presets. Each edit
                    // builds a new list and assigns it, because changing the list in place would
                    // not notify the state holder and the field would not recompose.
                    tubeLabels.forEachIndexed { i, label ->
                        OutlinedTextField(
                            value = tubeDrafts[i],
                            onValueChange = { v -> tubeDrafts = tubeDrafts.toMutableList().also { it[i] = v } },
                            label = { Text(label, style = MaterialTheme.typography.labelSmall) },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
                // Saved when every entry reads as a number of zero or more: 0 stands for none, as
                // the default diameter is until one is chosen, so it may be kept while a preset
                // changes.
                val tubeValues = tubeDrafts.map { it.toFloatOrNull() }
                // The !! conversions hold because the button is enabled only when all four entries
                // parse and are at least 0. For example, "12.5" becomes 12.5f, while "abc" or "-1"
                // turns the button off. The four saves are separate calls, and each stored value
                // that changes alters a key of tubeDrafts, which resets the entries from the
                // stored values.
                Button(
                    onClick = {
                        viewModel.saveTubeDiameterDefault(tubeValues[0]!!)
                        viewModel.saveTubePreset1(tubeValues[1]!!)
                        viewModel.saveTubePreset2(tubeValues[2]!!)
                        viewModel.saveTubePreset3(tubeValues[3]!!)
                    },
                    enabled = tubeValues.all { it != null && it >= 0f },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("直径を保存") }
            }

            HorizontalDivider()

            // カスタム項目
            PrintSection("カスタム項目") {
                // The placeholder shows only for an empty list, and the add button below is shown
                // either way.
                if (customFieldDefs.isEmpty()) {
                    Text("項目はまだありません", color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.bodySmall)
                }
                customFieldDefs.forEach { def ->
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            // A blank unit is left out, and otherwise it follows the label in
                            // parentheses, e.g. label 体重 with unit g shows "体重 (g)".
                            Text(if (def.unit.isBlank()) def.label else "${def.label} (${def.unit})",
                                style = MaterialTheme.typography.bodyMedium)
                            // This looks up the display label for appliesTo, so "specimen" shows
                            // 標本. It falls back to the raw stored string when no option matches.
                            Text(appliesToOptions.firstOrNull { it.first == def.appliesTo }?.second ?: def.appliesTo,
                                color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
                        }
                        // Both icons only set a holder, and the dialogs themselves are composed at
                        // the top of the screen.
                        IconButton(onClick = { editingDef = def }) { Icon(Icons.Default.Edit, "編集") }
                        IconButton(onClick = { deletingDef = def }) { Icon(Icons.Default.Delete, "削除") }
                    }
                }
                // The dialog opens with a fresh definition whose id is blank, and that blank id
                // sends its save to addCustomFieldDef instead of an update.
                OutlinedButton(
                    onClick = { editingDef = CustomFieldDef("", "", "", "text", "both", 0) },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("項目を追加") }
            }

            HorizontalDivider()

            // 印刷
            PrintSection("印刷") {
                // A blank stored name shows as 未接続.
                Text("接続先: ${printerLocalName.ifBlank { "未接続" }}", style = MaterialTheme.typography.bodyMedium)
                OutlinedButton(onClick = onScanPrinter, modifier = Modifier.fillMaxWidth()) { Text("プリンターを検索") }
                OutlinedButton(onClick = onPrintSettings, modifier = Modifier.fillMaxWidth()) { Text("印刷設定") }
            }

            HorizontalDivider()

            TextButton(onClick = onPrivacyPolicy) { Text("プライバシーポリシー") }
        }
    }
}

// ラベル付きのスイッチ行
@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The label takes the leftover width through weight(1f), so long labels wrap and the switch
    // stays at the right edge.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(label, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

// 見出しとラジオボタンの選択行（選ぶとすぐ保存）
@Composable
private fun <T> ChoiceRow(title: String, options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    // ChoiceRow emits its title and row straight into the caller's Column, so they get that
    // Column's spacing. The options sit in one row that does not wrap.
    Text(title, style = MaterialTheme.typography.bodyMedium)
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
        options.forEach { (value, label) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Selection is decided by ==. Tapping an option that is already selected still
                // calls onSelect, so the same value is saved again.
                RadioButton(selected = selected == value, onClick = { onSelect(value) })
                Text(label)
            }
        }
    }
}

// カスタム項目の追加・編集ダイアログ
@Composable
private fun CustomFieldDefDialog(
    def: CustomFieldDef,
    onDismiss: () -> Unit,
    onSave: (label: String, unit: String, appliesTo: String) -> Unit
) {
    // These fields are remembered without keys, so they start from def when the dialog enters
    // composition. The dialog leaves composition when its holder is cleared, so each reopening
    // starts again from the definition given.
    var label by remember { mutableStateOf(def.label) }
    var unit by remember { mutableStateOf(def.unit) }
    var appliesTo by remember { mutableStateOf(def.appliesTo) }
    // Save is enabled only for a non-blank label. Values go to onSave as typed, and any trimming
    // happens in the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSave(label, unit, appliesTo) }, enabled = label.isNotBlank()) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("キャンセル") } },
        title = { Text(if (def.id.isEmpty()) "項目を追加" else "項目を編集") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = label, onValueChange = { label = it },
                    label = { Text("項目名") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = unit, onValueChange = { unit = it },
                    label = { Text("単位") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                // These are the same keys as the list subtitle, and a radio choice only changes
                // local state until Save is pressed.
                appliesToOptions.forEach { (value, text) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = appliesTo == value, onClick = { appliesTo = value })
                        Text(text)
                    }
                }
            }
        }
    )
}
