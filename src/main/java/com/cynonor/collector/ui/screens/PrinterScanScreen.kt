/*
 * Lets the user pick the printer to print to by saving its name through SettingsViewModel. Nothing
 * beyond a permission prompt appears until every Bluetooth runtime permission is granted. After
 * that the screen offers three routes: bonded Brother printers read from the view model, an
 * optional BLE scan driven by the view model's bleScanState flow, and manual text entry. All three
 * routes end in savePrinterLocalName. The saved name then comes back through printerLocalName,
 * which highlights the matching card and disables a redundant manual save. Leaving the screen
 * stops any scan that is still running.
 */
package com.cynonor.collector.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import androidx.hilt.navigation.compose.hiltViewModel
import com.cynonor.collector.ui.permissions.bluetoothDiscoveryRuntimePermissions
import com.cynonor.collector.ui.permissions.requiresBluetoothRuntimePermission
import com.cynonor.collector.ui.viewmodel.BleScanState
import com.cynonor.collector.ui.viewmodel.SettingsViewModel
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.rememberMultiplePermissionsState

/**
 * Both opt-ins are required because the accompanist multiple-permissions state and the Material 3
 * TopAppBar are marked experimental.
 */
@OptIn(ExperimentalPermissionsApi::class, ExperimentalMaterial3Api::class)
@Composable
fun PrinterScanScreen(
    onBack: () -> Unit,
    viewModel: SettingsViewModel = hiltViewModel(),
) {
    // Runtime permissions needed for BLE discovery on this device
    val btPermissionNames = remember { bluetoothDiscoveryRuntimePermissions() }
    // Remembered with no key, so it is computed once when the screen enters composition. It only
    // chooses which explanation is shown above the permission button.
    val needsBluetoothRuntimePermission = remember { requiresBluetoothRuntimePermission() }
    // Holds the grant status for every name in btPermissionNames. When the user answers the system
    // dialog, this state changes and the screen recomposes, which switches from the prompt to the
    // printer sections.
    val btPermissions = rememberMultiplePermissionsState(btPermissionNames)

    // The saved name drives three things: the current-setting banner, the isSelected highlight on
    // both device lists, and the starting text of the manual field. Any save made on this screen
    // flows back through here.
    val savedLocalName by viewModel.printerLocalName.collectAsState()
    // The Scanning, Results and Error values decide the scan button's label and enabled state, and
    // what appears under it.
    val bleScanState by viewModel.bleScanState.collectAsState()

    // The key is the grant flag, so the bonded list is queried only once permissions are granted
    // and is not queried again until that flag changes. Before the grant it is an empty list, so
    // the view model is never asked for devices without permission.
    val bondedPrinters = remember(btPermissions.allPermissionsGranted) {
        if (btPermissions.allPermissionsGranted) viewModel.getBondedBrotherPrinters() else emptyList()
    }

    // The Unit key makes this effect run once per entry into composition. onDispose fires when the
    // user navigates away, so a scan started here does not keep running after the screen is gone.
    DisposableEffect(Unit) {
        onDispose { viewModel.stopBleScan() }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("プリンター接続設定") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "戻る") }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 64.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Missing even one permission hides every printer section, including manual entry, so
            // no route can save a name until all permissions are granted.
            if (!btPermissions.allPermissionsGranted) {
                Text(
                    if (needsBluetoothRuntimePermission) "付近のデバイスの権限が必要です"
                    else "Android 11 以下ではBLEスキャンに位置情報の権限が必要です",
                    color = MaterialTheme.colorScheme.error,
                )
                // Opens one system request covering all the permission names at once. The answer
                // updates btPermissions, which re-renders this branch.
                Button(
                    onClick = { btPermissions.launchMultiplePermissionRequest() },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("権限を許可する") }
            } else {
                // Current saved printer
                if (savedLocalName.isNotBlank()) {
                    // Shown only when a saved name is non-blank, so a first-time user sees no
                    // banner.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = MaterialTheme.shapes.small,
                        color = MaterialTheme.colorScheme.primaryContainer,
                    ) {
                        Text(
                            "現在の設定: $savedLocalName",
                            modifier = Modifier.padding(12.dp),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }

                // ── Bonded Brother devices (recommended) ──────────────────────────────────
                Text("ペアリング済みデバイス", style = MaterialTheme.typography.titleMedium)

                // Permissions are already granted inside this branch, so an empty list here means
                // the view model found no bonded Brother printer. The text points the user to the
                // system Bluetooth settings.
                if (bondedPrinters.isEmpty()) {
                    Text(
                        "Bluetooth 設定でペアリング済みの Brother プリンターが見つかりません。\n" +
                        "先に Android の Bluetooth 設定でプリンターとペアリングしてください。",
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    Text(
                        "タップして接続先として設定します（推奨）。",
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Selection is decided by exact name equality with the saved name. For
                    // example, a saved "PT-P710BT" highlights the bonded device with that name,
                    // and also any scan result with the same localName, because both lists compare
                    // against savedLocalName.
                    bondedPrinters.forEach { info ->
                        val isSelected = savedLocalName == info.name
                        // Tapping the card saves the device name, not the address. The address at
                        // 153 is only shown so the user can tell apart devices that share a name.
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { viewModel.savePrinterLocalName(info.name) },
                            colors = CardDefaults.cardColors(
                                containerColor = if (isSelected) MaterialTheme.colorScheme.primaryContainer
                                                 else MaterialTheme.colorScheme.surface,
                            ),
                            border = if (isSelected) ButtonDefaults.outlinedButtonBorder else null,
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(info.name, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                                    Text(info.address, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
                                }
                                if (isSelected) {
                                    Text("使用中", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                                }
                            }
                        }
                    }
                }

                HorizontalDivider()

                // ── BLE scan (optional supplement) ────────────────────────────────────────
                Text("BLE スキャン（任意）", style = MaterialTheme.typography.titleMedium)
                Text(
                    "ペアリング済みデバイスが使えない場合のみ使用してください。\n" +
                    "プリンターの電源を入れて「スキャン開始」を押してください。",
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.bodySmall,
                )

                // Disabled while Scanning so a second scan cannot be started on top of one in
                // progress. It becomes enabled again once the state moves to Results or Error.
                Button(
                    onClick = { viewModel.startBleScan() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = bleScanState !is BleScanState.Scanning,
                ) {
                    // A Results state relabels the button as a rescan. Any state other than
                    // Scanning or Results, including Error, shows the plain start label.
                    Text(
                        when (bleScanState) {
                            is BleScanState.Scanning -> "スキャン中…"
                            is BleScanState.Results  -> "再スキャン"
                            else                     -> "スキャン開始"
                        },
                    )
                }

                // Binding bleScanState to a local val lets the branches smart-cast it and read
                // printers or message.
                when (val state = bleScanState) {
                    is BleScanState.Results -> {
                        // The count comes straight from the list size. A Results state with an
                        // empty list shows "0 台発見" and no cards below it.
                        Text(
                            "${state.printers.size} 台発見",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        state.printers.forEach { printer ->
                            val isSelected = savedLocalName == printer.localName
                            // Behaves the same as the bonded-device cards: a tap saves
                            // printer.localName, and the highlight follows the saved name.
                            Card(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { viewModel.savePrinterLocalName(printer.localName) },
                                colors = CardDefaults.cardColors(
                                    containerColor = if (isSelected) MaterialTheme.colorScheme.primaryContainer
                                                     else MaterialTheme.colorScheme.surface,
                                ),
                                border = if (isSelected) ButtonDefaults.outlinedButtonBorder else null,
                            ) {
                                Row(
                                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(printer.localName, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                                        Text(printer.address, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
                                    }
                                    // The signal strength reported for the device is shown as-is
                                    // in dBm.
                                    Text(
                                        "${printer.rssi} dBm",
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.outline,
                                    )
                                    // Keeps a fixed gap between the dBm value and the optional
                                    // "使用中" tag, so the two do not touch when the tag appears.
                                    Spacer(Modifier.width(8.dp))
                                    if (isSelected) {
                                        Text("使用中", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                                    }
                                }
                            }
                        }
                    }

                    is BleScanState.Error -> {
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.errorContainer,
                            ),
                        ) {
                            Column(modifier = Modifier.padding(12.dp)) {
                                Text(
                                    state.message,
                                    color = MaterialTheme.colorScheme.onErrorContainer,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                // The extra settings hint appears only when the error message
                                // contains the text "位置情報". It therefore depends on the wording of
                                // the message the view model produces.
                                if (state.message.contains("位置情報")) {
                                    Spacer(Modifier.height(8.dp))
                                    Text(
                                        "端末の Settings → Apps → 本アプリ → Permissions → 位置情報を「許可」に設定してから、再度スキャンを押してください。",
                                        color = MaterialTheme.colorScheme.onErrorContainer,
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                }
                            }
                        }
                    }

                    else -> Unit
                }

                HorizontalDivider()

                // Manual input fallback
                Text("手動入力", style = MaterialTheme.typography.titleMedium)
                Text(
                    "スキャンで見つからない場合は、プリンターのBLE名を直接入力してください。\n" +
                    "（例: PT-P710BT、PT-P910BT）",
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Remembered with no key, so the field starts from the saved name when it first
                // enters composition. After that, a save made through a card tap does not
                // overwrite whatever the user has typed. Because the field sits inside the
                // permission-granted branch, it is reset from the saved name if that branch leaves
                // composition and comes back.
                var manualInput by remember { mutableStateOf(savedLocalName) }
                OutlinedTextField(
                    value = manualInput,
                    onValueChange = { manualInput = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("プリンター BLE 名") },
                    placeholder = { Text("例: PT-P710BT") },
                    singleLine = true,
                )
                // Enabled only when the text is non-blank and differs from the saved name. For
                // example, with "PT-P710BT" saved, typing that same text leaves the button
                // disabled. The text is saved exactly as typed, without trimming, so " PT-P710BT"
                // with a leading space counts as different and would be saved with the space
                // included.
                Button(
                    onClick = { if (manualInput.isNotBlank()) viewModel.savePrinterLocalName(manualInput) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = manualInput.isNotBlank() && manualInput != savedLocalName,
                ) { Text("保存") }
            }
        }
    }
}
