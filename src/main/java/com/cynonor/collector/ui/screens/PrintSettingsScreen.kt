/*
 * Renders the print settings screen, which reads 29 state flows from SettingsViewModel and sends
 * every user choice back through the view model's save methods. A label preview sits fixed at the
 * top, and a scrolling column below holds sections for print mode, printer, tape width, cut mode,
 * label design and per-element display, each wrapped in PrintSection. The design-related values
 * are keys of a LaunchedEffect that asks the view model to refresh the preview whenever any of
 * them changes. Sample printing goes through a confirmation dialog, and the view model's test
 * print state drives a result dialog that stays up until it is cleared.
 */
package com.cynonor.collector.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.cynonor.collector.printer.ELabelPrinter
import com.cynonor.collector.ui.viewmodel.SettingsViewModel
import com.cynonor.collector.ui.viewmodel.SupportedPrinterModel
import com.cynonor.collector.ui.viewmodel.TestPrintState

// ───────────────────────────────────────────────────────────────
// 印刷設定 画面
// プリンター接続・テープ幅・ラベルデザイン（レイアウト／長さ／フォント）を管理
// ───────────────────────────────────────────────────────────────
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrintSettingsScreen(
    onNavigateBack: () -> Unit,
    onNavigateToPrinterScan: () -> Unit,
    viewModel: SettingsViewModel = hiltViewModel()
) {
    // Each collectAsState subscription makes the screen recompose when that flow emits. The
    // delegated values are read-only snapshots, so any edit has to go through a view model method
    // rather than an assignment here.
    val tapeWidthMm           by viewModel.tapeWidthMm.collectAsState()
    val printerLocalName      by viewModel.printerLocalName.collectAsState()
    val printerModelKey       by viewModel.printerModelKey.collectAsState()
    val testPrintState        by viewModel.testPrintState.collectAsState()
    val printModeImmediate    by viewModel.printModeImmediate.collectAsState()
    val labelLayout           by viewModel.labelLayout.collectAsState()
    val labelLengthMm         by viewModel.labelLengthMm.collectAsState()
    val labelFontScale        by viewModel.labelFontScale.collectAsState()
    val labelShowQr           by viewModel.labelShowQr.collectAsState()
    val labelShowDate         by viewModel.labelShowDate.collectAsState()
    val labelShowLocation     by viewModel.labelShowLocation.collectAsState()
    val labelShowNotes        by viewModel.labelShowNotes.collectAsState()
    val labelShowCollector    by viewModel.labelShowCollector.collectAsState()
    val labelShowCoordinates  by viewModel.labelShowCoordinates.collectAsState()
    val cutMode               by viewModel.cutMode.collectAsState()
    val labelFontFamily       by viewModel.labelFontFamily.collectAsState()
    val labelFontBold         by viewModel.labelFontBold.collectAsState()
    val labelPreviewBitmap    by viewModel.labelPreviewBitmap.collectAsState()
    val elemIdScale           by viewModel.elemIdScale.collectAsState()
    val elemIdWeight          by viewModel.elemIdWeight.collectAsState()
    val elemDateScale         by viewModel.elemDateScale.collectAsState()
    val elemDateWeight        by viewModel.elemDateWeight.collectAsState()
    val elemLocationScale     by viewModel.elemLocationScale.collectAsState()
    val elemLocationWeight    by viewModel.elemLocationWeight.collectAsState()
    val elemCollectorScale    by viewModel.elemCollectorScale.collectAsState()
    val elemCollectorWeight   by viewModel.elemCollectorWeight.collectAsState()
    val elemNotesScale        by viewModel.elemNotesScale.collectAsState()
    val elemNotesWeight       by viewModel.elemNotesWeight.collectAsState()
    val elemQrWeight          by viewModel.elemQrWeight.collectAsState()

    // 設定変更時にプレビューを自動更新
    LaunchedEffect(
        tapeWidthMm, labelLayout, labelLengthMm, labelFontScale,
        labelFontFamily, labelFontBold,
        labelShowQr, labelShowDate, labelShowLocation,
        labelShowNotes, labelShowCollector, labelShowCoordinates,
        elemIdScale, elemIdWeight, elemDateScale, elemDateWeight,
        elemLocationScale, elemLocationWeight, elemCollectorScale, elemCollectorWeight,
        elemNotesScale, elemNotesWeight, elemQrWeight
    ) {
        // The effect runs once on first composition and again whenever any of its 23 keys changes,
        // cancelling the previous run. Print mode, cut mode, printer name and printer model are
        // not keys, so changing them does not trigger a refresh. Any new value that should affect
        // the preview has to be added to this key list to trigger one.
        viewModel.refreshLabelPreview()
    }

    // テープ幅のローカル選択状態（保存ボタンで確定）
    var tapeSel by remember(tapeWidthMm) { mutableStateOf(tapeWidthMm) }
    // ラベル長さスライダーのローカル状態（スライダー操作中は保存しない）
    val lengthDraft = remember(labelLengthMm) { mutableStateOf(labelLengthMm.toFloat()) }
    // フォント倍率スライダーのローカル状態
    val scaleDraft = remember(labelFontScale) { mutableStateOf(labelFontScale) }
    // カスタムフォント名の入力中の値
    val customFontDraft = remember(labelFontFamily) { mutableStateOf(labelFontFamily) }
    // 展開中の表示要素（アコーディオン）
    val expandedElem = remember { mutableStateOf<String?>(null) }
    // プリンターモデル選択メニューの展開状態
    var modelMenuExpanded by remember { mutableStateOf(false) }
    // サンプル印刷確認ダイアログ
    var showTestPrintDialog by remember { mutableStateOf(false) }
    // カスタムフォント入力欄の表示
    val showCustomFont = remember { mutableStateOf(false) }

    // fromKey maps the stored model key to an enum entry, whose displayName labels the model
    // button below.
    val currentModel = SupportedPrinterModel.fromKey(printerModelKey)
    // Reading testPrintState once into a plain local gives the when below and the enabled checks
    // one consistent value. It also allows type checks on that value, which the delegated property
    // does not.
    val currentTestState = testPrintState

    // テスト印刷の成功/エラーダイアログ
    when (val state = currentTestState) {
        is TestPrintState.Success, is TestPrintState.Error -> {
            // Success and Error share one dialog, and only the title and the message text differ
            // between them.
            val isError = state is TestPrintState.Error
            // The else arm yields an empty string for any other state. Inside this branch it is
            // not reached, because only Success and Error enter it.
            val msg = when (state) {
                is TestPrintState.Success -> state.message
                is TestPrintState.Error   -> state.message
                else                      -> ""
            }
            // Both dismissing and pressing OK call clearTestPrintState. The dialog is composed for
            // as long as the state stays Success or Error, so without that call it would keep
            // reappearing on every recomposition.
            AlertDialog(
                onDismissRequest = { viewModel.clearTestPrintState() },
                confirmButton = {
                    TextButton(onClick = { viewModel.clearTestPrintState() }) { Text("OK") }
                },
                title = { Text(if (isError) "印刷失敗" else "印刷成功") },
                text  = { Text(msg) }
            )
        }
        else -> {}
    }

    // サンプル印刷確認ダイアログ
    if (showTestPrintDialog) {
        // The OK button repeats the enabled condition of the sample print button, so a print
        // cannot start from this dialog with a blank printer name or while a print is Printing.
        // testPrint is called before the dialog flag is cleared. Any outcome is shown by the
        // result dialog above once testPrintState becomes Success or Error.
        AlertDialog(
            onDismissRequest = { showTestPrintDialog = false },
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.testPrint()
                        showTestPrintDialog = false
                    },
                    enabled = printerLocalName.isNotBlank() &&
                        currentTestState !is TestPrintState.Printing
                ) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = { showTestPrintDialog = false }) { Text("キャンセル") }
            },
            icon = { Icon(Icons.Default.Info, contentDescription = null) },
            title = { Text("サンプル印刷") },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text("現在の印刷設定でサンプルラベルを印刷します。")
                    // The preview image appears in the dialog only when a bitmap exists; otherwise
                    // only the two text lines are shown.
                    labelPreviewBitmap?.let { bmp ->
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .border(1.dp, MaterialTheme.colorScheme.outlineVariant, MaterialTheme.shapes.small)
                                .padding(8.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // heightIn bounds the image between 40 and 160 dp, and
                            // ContentScale.Fit keeps the label's aspect ratio. A long, narrow
                            // label therefore shrinks to fit the width instead of being cropped.
                            Image(
                                bitmap = bmp.asImageBitmap(),
                                contentDescription = "テスト印刷プレビュー",
                                modifier = Modifier.fillMaxWidth().heightIn(min = 40.dp, max = 160.dp),
                                contentScale = ContentScale.Fit
                            )
                        }
                    }
                    // ifBlank shows 未接続 for an empty or whitespace-only name. This is the same
                    // blank test that disables the print buttons.
                    Text("プリンター: ${printerLocalName.ifBlank { "未接続" }}",
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        )
    }

    // The preview Surface and the settings column are siblings in a plain Column. The settings
    // column takes the remaining height with weight(1f) and scrolls on its own, so the preview
    // stays visible while the user scrolls.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("印刷設定") },
                navigationIcon = { TextButton(onClick = onNavigateBack) { Text("戻る") } }
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(innerPadding),
            verticalArrangement = Arrangement.Top
        ) {
            // ── プレビューエリア（常に表示） ──────────────────
            Surface(modifier = Modifier.fillMaxWidth(), tonalElevation = 2.dp) {
                Column(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp).fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // ヘッダー
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // SpaceBetween places this single title at the start of the row; any item
                        // added to the row would be pushed to the far end.
                        Text("ラベルデザイン", color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.titleSmall)
                    }
                    // プレビュー画像
                    labelPreviewBitmap?.let { bmp ->
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .border(1.dp, MaterialTheme.colorScheme.outlineVariant, MaterialTheme.shapes.small)
                                .padding(4.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // The preview box here has a fixed height of 90 dp, unlike the copy in
                            // the dialog, so the top area keeps its size as the bitmap changes.
                            Image(
                                bitmap = bmp.asImageBitmap(),
                                contentDescription = "ラベルプレビュー",
                                modifier = Modifier.fillMaxWidth().height(90.dp),
                                contentScale = ContentScale.Fit
                            )
                        }
                    } ?: Box(
                        modifier = Modifier.fillMaxWidth().height(90.dp)
                            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, MaterialTheme.shapes.small),
                        contentAlignment = Alignment.Center
                    ) {
                        // The elvis branch shows a placeholder box of the same 90 dp height while
                        // labelPreviewBitmap is null. This keeps the layout stable before any
                        // preview exists.
                        Text("テープ幅・レイアウトを設定するとプレビューが変わります",
                            color = MaterialTheme.colorScheme.outline,
                            style = MaterialTheme.typography.bodySmall)
                    }
                }
            }

        // ── スクロール可能な設定エリア ───────────────────────
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .imePadding()
                .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // 印刷モード
            PrintSection("印刷モード") {
                Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Print mode has no local draft: each radio button saves at once. The
                        // selection follows the collected printModeImmediate, so both buttons stay
                        // mutually exclusive through that one Boolean.
                        RadioButton(selected = printModeImmediate, onClick = { viewModel.savePrintModeImmediate(true) })
                        Text("即時印刷")
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = !printModeImmediate, onClick = { viewModel.savePrintModeImmediate(false) })
                        Text("保存後プレビュー")
                    }
                }
                // The help text follows the saved mode, since there is no pending choice to
                // reflect.
                Text(
                    if (printModeImmediate) "作成完了時に自動でラベルを印刷します。"
                    else "保存後にプレビュー画面を表示し、「印刷」ボタンで印刷します。",
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.bodySmall,
                    lineHeight = MaterialTheme.typography.bodySmall.lineHeight
                )
            }

            // Dividers separate the sections. The column's 14 dp spacing also applies above and
            // below each divider.
            HorizontalDivider()

            // プリンター
            PrintSection("プリンター") {
                // Shows the stored printerLocalName; a blank name is displayed as 未接続.
                Text(
                    "接続先: ${printerLocalName.ifBlank { "未接続" }}",
                    style = MaterialTheme.typography.bodyMedium
                )
                // Printer search happens on another screen, reached through
                // onNavigateToPrinterScan. This screen only displays printerLocalName.
                OutlinedButton(onClick = onNavigateToPrinterScan, modifier = Modifier.fillMaxWidth()) {
                    Text("プリンターを検索")
                }
                // プリンターモデル
                Box {
                    // The Box anchors the DropdownMenu, so the menu opens at the model button
                    // rather than elsewhere in the column.
                    OutlinedButton(onClick = { modelMenuExpanded = true }, modifier = Modifier.fillMaxWidth()) {
                        Text("モデル: ${currentModel.displayName}")
                    }
                    DropdownMenu(expanded = modelMenuExpanded, onDismissRequest = { modelMenuExpanded = false }) {
                        // Every SupportedPrinterModel entry is listed. Choosing one saves it
                        // through the view model and closes the menu. The button text changes only
                        // when printerModelKey emits a different key.
                        SupportedPrinterModel.entries.forEach { model ->
                            DropdownMenuItem(
                                text = { Text(model.displayName) },
                                onClick = {
                                    viewModel.savePrinterModel(model)
                                    modelMenuExpanded = false
                                }
                            )
                        }
                    }
                }
                // This button only opens the confirmation dialog; printing itself starts from that
                // dialog's OK. The button is disabled when the printer name is blank or a test
                // print is Printing, and in the latter case its label switches to 印刷中….
                Button(
                    onClick = { showTestPrintDialog = true },
                    enabled = printerLocalName.isNotBlank() &&
                        currentTestState !is TestPrintState.Printing,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(if (currentTestState is TestPrintState.Printing) "印刷中…" else "サンプル印刷")
                }
            }

            HorizontalDivider()

            // テープ幅
            PrintSection("テープ幅") {
                Row(horizontalArrangement = Arrangement.spacedBy(24.dp), modifier = Modifier.fillMaxWidth()) {
                    // Tape width uses the local draft tapeSel, which is remembered with
                    // tapeWidthMm as its key. Tapping another width only moves the radio
                    // selection, and the preview effect, keyed on the stored width, does not rerun
                    // until 幅を保存 leads to a new tapeWidthMm. If the stored width changes, the
                    // draft resets to match it.
                    ELabelPrinter.TapeWidth.values().forEach { tw ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(selected = tapeSel == tw.widthMm, onClick = { tapeSel = tw.widthMm })
                            Text("${tw.widthMm}mm")
                        }
                    }
                }
                // saveTapeWidth receives the draft value; choosing a radio button alone never
                // saves anything.
                Button(
                    onClick = { viewModel.saveTapeWidth(tapeSel) },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("幅を保存") }
            }

            HorizontalDivider()

            // カット設定
            PrintSection("カット設定") {
                Column {
                    // The cut mode is stored as the enum's name string, so the selection compares
                    // cutMode with mode.name. Renaming an entry would leave a saved value that
                    // matches no radio button.
                    ELabelPrinter.CutMode.entries.forEach { mode ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(selected = cutMode == mode.name,
                                onClick = { viewModel.saveCutMode(mode.name) })
                            // mode.label is the text shown to the user, while mode.name is the
                            // value that gets saved.
                            Text(mode.label)
                        }
                    }
                }
            }

            HorizontalDivider()

            // ラベルデザイン
            PrintSection("ラベルデザイン") {
                // with(...) makes the freshly built PrintSettingsLabelDesignContent the receiver,
                // so its Content() can be called here. The object is rebuilt on each
                // recomposition. Its arguments are positional, so their order must match its
                // constructor. Saved values go in as State holders from rememberUpdatedState, and
                // the drafts are the remembered MutableState objects shared with this screen.
                with(
                    PrintSettingsLabelDesignContent(
                        lengthDraft, viewModel, scaleDraft, customFontDraft,
                        rememberUpdatedState(labelLayout), rememberUpdatedState(labelFontFamily),
                        showCustomFont, rememberUpdatedState(labelFontBold),
                    )
                ) { Content() }
            }

            HorizontalDivider()

            // ── 表示要素の項目別設定・アコーディオン ──────────
            PrintSection("表示要素") {
                // The per-element settings follow the same pattern. expandedElem is shared, so the
                // open accordion item survives recomposition. Each shown flag, scale and weight is
                // passed as a State holder in a fixed positional order. Coordinates pass only a
                // shown flag, the ID has no shown flag, and the QR code has no scale.
                with(
                    PrintSettingsElementsContent(
                        viewModel, expandedElem,
                        rememberUpdatedState(elemIdScale), rememberUpdatedState(elemIdWeight),
                        rememberUpdatedState(labelShowDate), rememberUpdatedState(elemDateScale), rememberUpdatedState(elemDateWeight),
                        rememberUpdatedState(labelShowLocation), rememberUpdatedState(elemLocationScale), rememberUpdatedState(elemLocationWeight),
                        rememberUpdatedState(labelShowCoordinates),
                        rememberUpdatedState(labelShowCollector), rememberUpdatedState(elemCollectorScale), rememberUpdatedState(elemCollectorWeight),
                        rememberUpdatedState(labelShowNotes), rememberUpdatedState(elemNotesScale), rememberUpdatedState(elemNotesWeight),
                        rememberUpdatedState(labelShowQr), rememberUpdatedState(elemQrWeight),
                    )
                ) { Content() }
            }

        } // Column(verticalScroll)
        } // Column(Scaffold)
    } // Scaffold
} // PrintSettingsScreen

// 見出し付きの設定セクション
@Composable
internal fun PrintSection(
    title: String,
    content: @Composable ColumnScope.() -> Unit
) {
    // A section stacks its title and content with 8 dp spacing. The content runs as a ColumnScope
    // extension, so callers may use Column-only modifiers such as weight or align.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            title,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall
        )
        // The content lambda is invoked inside this Column, so its children follow the column's 8
        // dp spacing.
        content()
    }
}
