package com.cynonor.collector.ui.viewmodel

import android.bluetooth.BluetoothManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obvovan.sdk.lmprinter.BLESearchOption
import com.obvovan.sdk.lmprinter.Channel
import com.obvovan.sdk.lmprinter.PrinterSearcher
import com.cynonor.collector.data.CollectionRepository
import com.cynonor.collector.domain.model.CollectionRecord
import com.cynonor.collector.service.PrintResult
import com.cynonor.collector.service.PrinterService
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class SettingsViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val repository: CollectionRepository,
    private val printerService: PrinterService,
) : ViewModel() {

    private val _testPrintState = MutableStateFlow<TestPrintState>(TestPrintState.Idle)

    private val _bleScanState = MutableStateFlow<BleScanState>(BleScanState.Idle)

    // ラベルプレビュー用ビットマップ
    private val _labelPreviewBitmap = MutableStateFlow<Bitmap?>(null)

    fun saveElemNotesScale(v: Float) = saveElemAndRefresh(
        save    = { repository.saveElemNotesScale(v) },
        apply   = { printerService.setElemNotesScale(v) }
    )

    fun saveElemNotesWeight(v: Float) = saveElemAndRefresh(
        save    = { repository.saveElemNotesWeight(v) },
        apply   = { printerService.setElemNotesWeight(v) }
    )

    fun saveElemQrWeight(v: Float) = saveElemAndRefresh(
        save    = { repository.saveElemQrWeight(v) },
        apply   = { printerService.setElemQrWeight(v) }
    )

    /** 現在の設定値でプレビュー用ラベルビットマップを生成して StateFlow に流す */
    fun refreshLabelPreview() {
        viewModelScope.launch(Dispatchers.Default) {
            try {
                val widthMm = tapeWidthMm.value
                // A zero or negative default diameter means no tube length appears on the preview.
                val tubeLength = tubeDiameterDefault.value.takeIf { it > 0f }
                val dummyRecord = CollectionRecord(
                    id             = "preview",
                    sessionId      = "LOC-2026-0001",
                    serial         = 1,
                    locationId     = "LOC-2026-0001-01",
                    date           = LocalDate.now(),
                    latitude       = 35.6789,
                    longitude      = 139.7654,
                    altitude       = 123.0,
                    locationName   = "東京都千代田区",
                    collectorName  = collectorName.value.ifBlank { "採集者名" },
                    notes          = "備考サンプル",
                    collectedAt    = LocalDateTime.now(),
                    tubeLengthMm   = tubeLength
                )
                _labelPreviewBitmap.value = printerService.buildLabelBitmap(dummyRecord, widthMm)
            } catch (e: Throwable) {
                Log.e("SettingsViewModel", "refreshLabelPreview failed: ${e.javaClass.simpleName}: ${e.message}", e)
            }
        }
    }


    /** ブラザープリンターを BLE でスキャンする */
    fun startBleScan() {
        if (_bleScanState.value is BleScanState.Scanning) return
        viewModelScope.launch(Dispatchers.IO) {
            _bleScanState.value = BleScanState.Scanning
            // Synchronized because the search callback adds entries on the scan thread while this
            // coroutine reads the list after the wait.
            val found = Collections.synchronizedList(mutableListOf<BleDiscoveredPrinter>())

            val thread = HandlerThread("BrotherBLEScan")
            thread.start()
            val latch = CountDownLatch(1)

            Handler(thread.looper).post {
                try {
                    val option = BLESearchOption(10.0)
                    PrinterSearcher.startBLESearch(context, option) { channel ->
                        val localName = channel.channelInfo ?: return@startBLESearch
                        val modelName = channel.extraInfo[Channel.ExtraInfoKey.ModelName] as String? ?: ""
                        // A printer can be reported more than once during a scan, so entries are
                        // keyed by local name and blank names are dropped.
                        if (localName.isNotBlank() && found.none { it.localName == localName }) {
                            found += BleDiscoveredPrinter(localName, modelName)
                        }
                    }
                } catch (_: Exception) {
                    // A failed search is shown as "not found" rather than a partial list.
                    found.clear()
                } finally {
                    latch.countDown()
                    // quitSafely stops the looper so each scan does not leave its own thread
                    // running.
                    thread.quitSafely()
                }
            }

            // スキャン完了を最大 15 秒待つ
            latch.await(15, TimeUnit.SECONDS)
            _bleScanState.value = when {
                found.isEmpty() -> BleScanState.Error(
                    "プリンターが見つかりませんでした\nプリンターの電源を入れて近くに置き、再スキャンしてください"
                )
                else -> BleScanState.Results(found.toList())
            }
        }
    }

    fun resetBleScan() {
        _bleScanState.value = BleScanState.Idle
    }

    /** Android OS にペアリング済みのブラザー PT- プリンター一覧を返す */
    fun getBondedBrotherPrinters(): List<BondedPrinterInfo> {
        return try {
            val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
                ?.adapter ?: return emptyList()
            // Devices with a null name are excluded, because they cannot match the "PT-" prefix.
            adapter.bondedDevices
                .filter { it.name?.startsWith("PT-") == true }
                .map { BondedPrinterInfo(name = it.name ?: "", address = it.address) }
        } catch (_: Exception) { emptyList() }
    }

    fun testPrint() {
        // Repeated taps while a print is in progress are ignored.
        if (_testPrintState.value is TestPrintState.Printing) return
        viewModelScope.launch {
            _testPrintState.value = TestPrintState.Printing
            _testPrintState.value = when (val r = printerService.printTest(tapeWidthMm.value)) {
                is PrintResult.Success -> TestPrintState.Success(r.message)
                is PrintResult.Error   -> TestPrintState.Error(r.message)
            }
        }
    }

    fun clearTestPrintState() {
        _testPrintState.value = TestPrintState.Idle
    }
}
