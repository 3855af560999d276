/*
 * Renders specimen and location labels as bitmaps and sends them to a Bluetooth label printer
 * through the printer SDK. View models push design and printer settings into the public properties
 * via the setters, and every later build and print call reads those values at call time. Each
 * print entry point runs the same guards (printer name set, then Bluetooth usable), builds one
 * bitmap per record on the caller's dispatcher, then moves to Dispatchers.IO to print. The print
 * step tries candidate channels in order until one opens, then prints every label in one job on
 * that channel. Layout is chosen by labelLayout: the auto_* builders size the label to its
 * content, while the others start from the configured label length.
 */
package com.cynonor.collector.service

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.obvovan.sdk.lmprinter.Channel
import com.obvovan.sdk.lmprinter.OpenChannelError
import com.obvovan.sdk.lmprinter.PrintError
import com.obvovan.sdk.lmprinter.PrinterDriverGenerator
import com.obvovan.sdk.lmprinter.PrinterModel
import com.obvovan.sdk.lmprinter.setting.PTPrintSettings
import com.cynonor.collector.domain.model.CollectionRecord
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Held as one app-wide instance, so the settings below persist between calls and are shared by
 * every caller that injects this service.
 */
@Singleton
class PrinterService @Inject constructor(
    @ApplicationContext private val context: Context
) {

    /**
     * TAPE_HEIGHT_DOTS covers only 12, 18, 24 and 36 mm tape; callers fall back to 128 dots for
     * any other width, which matches the 24 mm entry and the 24 mm label size that
     * tapeMmToLabelSize picks for unknown widths.
     */
    companion object {
        // mm → ヘッドのドット数への換算係数
        const val DOTS_PER_MM = 7.09f

        // テープ幅(mm) → ヘッドのドット数（高さ）
        val TAPE_HEIGHT_DOTS = mapOf(
            12 to 54,
            18 to 90,
            24 to 128,
            36 to 182
        )

        /**
         * Truncates toward zero: 70 mm gives 70 × 7.09 = 496.3, so 496 dots, and 30 mm gives
         * 212.7, so 212.
         */
        fun mmToDots(mm: Int) = (mm * DOTS_PER_MM).toInt()
    }

    // ─── デザイン設定 ───
    var showCoordinates:  Boolean = false
        private set
    /**
     * Adds a QR code of record.qrPayload to every layout; each builder reserves a square sized
     * from the label height, or from the content width in auto_v.
     */
    var showQr:           Boolean = false
        private set
    /**
     * Blank means no printer is chosen, and every print call then stops before touching Bluetooth.
     */
    var printerLocalName: String  = ""
        private set
    var printerLmModel:   PrinterModel = PrinterModel.PT_P910BT
        private set
    /**
     * Recognised values are auto_v, auto_h, simple_h, simple_v, column_h, column_v, row_h and
     * row_v; any other string falls through to the simple horizontal layout.
     */
    var labelLayout:      String  = "simple_h"
        private set
    /**
     * Only the fixed-length layouts and the test print read this, and each raises it to a minimum
     * (30 mm for labels, 40 mm for the test print).
     */
    var labelLengthMm:    Int     = 70
        private set
    /**
     * Multiplies every base text size, and in row layouts the header size too.
     */
    var labelFontScale:   Float   = 1.0f
        private set
    /**
     * When true, every text element is drawn bold, not just the specimen ID.
     */
    var labelFontBold:    Boolean = false
        private set
    /**
     * "none" turns auto cut off, "auto" turns auto cut on, and "half" turns both auto cut and half
     * cut on; any other value behaves like "auto".
     */
    var cutMode:          String  = "auto"   // none / auto / half
        private set
    // 各テキスト項目の表示設定（既定: 全部表示）
    var showDate:         Boolean = true
        private set
    /**
     * Hides both the location text (with altitude when present) and its header section;
     * coordinates have their own switch.
     */
    var showLocation:     Boolean = true
        private set
    /**
     * Even when true, notes appear only if the record's notes are not blank.
     */
    var showNotes:        Boolean = true
        private set
    var showCollector:    Boolean = true
        private set
    // 各要素の個別スケール（1.0 が標準）
    var elemIdScale:          Float = 1.2f
        private set
    var elemDateScale:        Float = 0.85f
        private set
    /**
     * Also used for the coordinates line, so changing it resizes both location and coordinates
     * text.
     */
    var elemLocationScale:    Float = 0.85f
        private set
    var elemCollectorScale:   Float = 0.85f
        private set
    var elemNotesScale:       Float = 0.80f
        private set
    // ラベル全体のフォントファミリー（"" でシステム既定）
    var labelFontFamily:      String = ""
        private set
    // 各要素の比率（row_h では行の高さの相対値）
    var elemIdWeight:         Float = 1.5f
        private set
    /**
     * Weights are relative, not fractions: buildRowH divides each by the sum of the weights of the
     * rows that are shown.
     */
    var elemDateWeight:       Float = 1.0f
        private set
    /**
     * Also applied to the coordinates row, so that row grows or shrinks with the location row.
     */
    var elemLocationWeight:   Float = 1.2f
        private set
    var elemCollectorWeight:  Float = 1.0f
        private set
    var elemNotesWeight:      Float = 1.0f
        private set
    var elemQrWeight:         Float = 1.5f
        private set

    // Settings come in only through these functions, which the view models call; the builders
    // and print paths read the properties above.
    fun setShowCoordinates(value: Boolean) { showCoordinates = value }
    fun setShowQr(value: Boolean) { showQr = value }
    fun setPrinterLocalName(value: String) { printerLocalName = value }
    fun setPrinterLmModel(value: PrinterModel) { printerLmModel = value }
    fun setLabelLayout(value: String) { labelLayout = value }
    fun setLabelLengthMm(value: Int) { labelLengthMm = value }
    fun setLabelFontScale(value: Float) { labelFontScale = value }
    fun setLabelFontBold(value: Boolean) { labelFontBold = value }
    fun setCutMode(value: String) { cutMode = value }
    fun setShowDate(value: Boolean) { showDate = value }
    fun setShowLocation(value: Boolean) { showLocation = value }
    fun setShowNotes(value: Boolean) { showNotes = value }
    fun setShowCollector(value: Boolean) { showCollector = value }
    fun setElemIdScale(value: Float) { elemIdScale = value }
    fun setElemDateScale(value: Float) { elemDateScale = value }
    fun setElemLocationScale(value: Float) { elemLocationScale = value }
    fun setElemCollectorScale(value: Float) { elemCollectorScale = value }
    fun setElemNotesScale(value: Float) { elemNotesScale = value }
    fun setLabelFontFamily(value: String) { labelFontFamily = value }
    fun setElemIdWeight(value: Float) { elemIdWeight = value }
    fun setElemDateWeight(value: Float) { elemDateWeight = value }
    fun setElemLocationWeight(value: Float) { elemLocationWeight = value }
    fun setElemCollectorWeight(value: Float) { elemCollectorWeight = value }
    fun setElemNotesWeight(value: Float) { elemNotesWeight = value }
    fun setElemQrWeight(value: Float) { elemQrWeight = value }

    /** A null name (none stored) clears the printer, so the next print reports that none is chosen. */
    fun setPairedPrinter(name: String?) { printerLocalName = name ?: "" }

    // ─── Bluetooth チェック ───────────────────────────────────────────────────
    private fun checkBluetooth(): PrintResult? {
        // Returns null when Bluetooth is usable, so callers can write checkBluetooth()?.let {
        // return it } and continue only on null; a missing service or adapter is reported before a
        // disabled adapter.
        val btManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter   = btManager?.adapter
        return when {
            adapter == null -> PrintResult.Error(
                "Bluetooth アダプターを取得できません\n" +
                "Bluetoothが搭載されているか確認してください"
            )
            !adapter.isEnabled -> PrintResult.Error(
                "Bluetooth がオフです\n" +
                "Bluetoothをオンにしてから再度お試しください"
            )
            else -> null
        }
    }

    // ─── 公開 API ─────────────────────────────────────────────────────────────
    suspend fun printLabel(record: CollectionRecord, tapeWidthMm: Int): PrintResult {
        // The printer-name check runs first, so a missing printer is reported even when Bluetooth
        // is off.
        if (printerLocalName.isBlank()) return PrintResult.Error(
            "プリンターが設定されていません\n設定画面でプリンターを選択してください"
        )
        checkBluetooth()?.let { return it }
        // The bitmap is rendered on the caller's dispatcher, and only the Bluetooth work moves to
        // IO; a rendering exception propagates to the caller rather than becoming a PrintResult.
        val bitmap = buildLabelBitmap(record, tapeWidthMm)
        return withContext(Dispatchers.IO) { printWithNewSdk(bitmap, tapeWidthMm) }
    }

    /**
     * Same flow as printLabel, but the label shows record.locationId instead of specimenId; the
     * rest of the record's content and the design settings are the same.
     */
    suspend fun printLocationLabel(record: CollectionRecord, tapeWidthMm: Int): PrintResult {
        if (printerLocalName.isBlank()) return PrintResult.Error(
            "プリンターが設定されていません\n設定画面でプリンターを選択してください"
        )
        checkBluetooth()?.let { return it }
        val bitmap = buildLocationLabelBitmap(record, tapeWidthMm)
        return withContext(Dispatchers.IO) { printWithNewSdk(bitmap, tapeWidthMm) }
    }

    /** 複数レコードのラベルをまとめて 1 ジョブで印刷 */
    suspend fun printLabelsAsBatch(records: List<CollectionRecord>, tapeWidthMm: Int): PrintResult {
        // An empty list is rejected before the printer and Bluetooth checks, so it yields this
        // message even with no printer set.
        if (records.isEmpty()) return PrintResult.Error("印刷対象の標本がありません")
        if (printerLocalName.isBlank()) return PrintResult.Error(
            "プリンターが設定されていません\n設定画面でプリンターを選択してください"
        )
        checkBluetooth()?.let { return it }
        // Every bitmap is built before any channel is opened, so a long list holds all of them in
        // memory for the whole job.
        val bitmaps = records.map { buildLabelBitmap(it, tapeWidthMm) }
        return withContext(Dispatchers.IO) { printBatchWithNewSdk(bitmaps, tapeWidthMm) }
    }

    /** 複数レコードの位置ラベルをまとめて 1 ジョブで印刷 */
    suspend fun printLocationLabelsAsBatch(records: List<CollectionRecord>, tapeWidthMm: Int): PrintResult {
        if (records.isEmpty()) return PrintResult.Error("印刷対象がありません")
        if (printerLocalName.isBlank()) return PrintResult.Error(
            "プリンターが設定されていません\n設定画面でプリンターを選択してください"
        )
        checkBluetooth()?.let { return it }
        val bitmaps = records.map { buildLocationLabelBitmap(it, tapeWidthMm) }
        return withContext(Dispatchers.IO) { printBatchWithNewSdk(bitmaps, tapeWidthMm) }
    }

    /**
     * Renders a fixed test card instead of record data, going through the same guards and
     * single-image print path as printLabel.
     */
    suspend fun printTest(tapeWidthMm: Int): PrintResult {
        if (printerLocalName.isBlank()) return PrintResult.Error(
            "プリンターが設定されていません\n設定画面でプリンターを選択してください"
        )
        checkBluetooth()?.let { return it }
        val bitmap = buildTestBitmap(tapeWidthMm)
        return withContext(Dispatchers.IO) { printWithNewSdk(bitmap, tapeWidthMm) }
    }

    // ─── 印刷実装 ─────────────────────────────────────────────────────────────

    /**
     * "PT-P910BT1234" のように末尾に 4 桁以上の数字が付いた名前を "PT-P910BT" に戻す。
     * 既にデバイス名そのものの場合はそのまま返す。
     */
    private fun stripAndroidSuffix(name: String): String =
        name.replace(Regex("""^(PT-[A-Z0-9]+BT)\d{4,}$"""), "$1")

    /**
     * ペアリング済みデバイスを名前で検索して Bluetooth アドレスを返す。
     * 見つからない場合や取得に失敗した場合は null。
     */
    private fun findBondedMac(adapter: BluetoothAdapter): String? {
        // The regex strips a run of four or more trailing digits only from names made of the PT-
        // prefix, capitals or digits, and a final BT; a name with three trailing digits, or any
        // other shape, is kept as is. A bonded device matches if its name equals the stored name,
        // equals the stripped name, or strips to the same stripped name.
        val stripped = stripAndroidSuffix(printerLocalName)
        return try {
            // Devices without a name are skipped, and any exception from reading the bonded set
            // (such as a missing Bluetooth permission) yields null, which leaves only the BLE
            // candidates.
            adapter.bondedDevices
                ?.firstOrNull { device ->
                    val dn = device.name ?: return@firstOrNull false
                    dn == printerLocalName ||
                    dn == stripped ||
                    stripAndroidSuffix(dn) == stripped
                }
                ?.address
        } catch (e: Exception) { null }
    }

    /**
     * 接続候補チャンネルをリストアップ（試行順）:
     *  1. SPP (Bluetooth Classic) — MAC アドレス確定済みの場合
     *  2. BLE — 元名（接尾辞付き）
     *  3. BLE — 接尾辞除去済み（名前が実際と異なる場合の救済）
     */
    private fun buildChannelsToTry(adapter: BluetoothAdapter): List<Channel> {
        // The order is the order of attempts: Classic by MAC first, then BLE by the stored name,
        // then BLE by the stripped name.
        val list = mutableListOf<Channel>()
        val mac  = findBondedMac(adapter)
        // With no bonded match the list starts with BLE; with a stored name that strips to itself
        // the list has one BLE entry, so it holds one to three channels.
        if (mac != null)
            list.add(Channel.newBluetoothChannel(mac, adapter))
        list.add(Channel.newBluetoothLowEnergyChannel(printerLocalName, context, adapter))
        val stripped = stripAndroidSuffix(printerLocalName)
        // Adding the stripped name only when it differs avoids opening the same BLE name twice.
        if (stripped != printerLocalName)
            list.add(Channel.newBluetoothLowEnergyChannel(stripped, context, adapter))
        return list
    }

    /**
     * 複数ビットマップを 1 ジョブで印刷する。
     * 候補チャンネルを順に試し、接続できたチャンネルの結果を返す。
     */
    private fun printBatchWithNewSdk(bitmaps: List<Bitmap>, tapeWidthMm: Int): PrintResult {
        // Repeats checkBluetooth's lookups because this runs on IO and needs the adapter itself to
        // build channels; the adapter may also have gone away since the check.
        val btManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            ?: return PrintResult.Error("Bluetooth マネージャーを取得できません")
        val adapter = btManager.adapter
            ?: return PrintResult.Error("Bluetooth アダプターを取得できません\nBluetoothをオンにしてください")

        // The first non-null result ends the loop, so a printer-side error on an opened channel is
        // returned as is and the remaining channels are not tried.
        for (channel in buildChannelsToTry(adapter)) {
            val result = tryPrintBatchWithChannel(channel, bitmaps, tapeWidthMm)
            if (result != null) return result
        }
        return PrintResult.Error(
            "プリンターへの接続に失敗しました\n\n" +
            "確認事項:\n" +
            "• プリンターの電源が入っているか\n" +
            "• Bluetooth がオンになっているか\n" +
            "• 設定画面でプリンター名 \"$printerLocalName\" が正しいか確認してください"
        )
    }

    /** 接続できない、または印刷中に例外が起きた場合は null */
    private fun tryPrintBatchWithChannel(channel: Channel, bitmaps: List<Bitmap>, tapeWidthMm: Int): PrintResult? {
        // Opening failures, whether reported by an error code or thrown, become null so the caller
        // moves on to the next channel.
        val driver = try {
            val result = PrinterDriverGenerator.openChannel(channel)
            if (result.error.code != OpenChannelError.ErrorCode.NoError) return null
            result.driver
        } catch (e: Exception) { return null }

        // The outer catch turns an exception thrown while printing into null as well, so the loop
        // in printBatchWithNewSdk then tries the next channel with the same bitmaps.
        return try {
            try {
                val settings = PTPrintSettings(printerLmModel).apply {
                    labelSize = tapeMmToLabelSize(tapeWidthMm)
                    // Half cut is set only together with auto cut, since "half" also makes
                    // isAutoCut true.
                    isAutoCut = cutMode != "none"
                    isHalfCut = (cutMode == "half")
                    // カット間隔のページ数
                    setAutoCutForEachPageCount(bitmaps.size)
                    // 作業ディレクトリにキャッシュを使用
                    workPath = context.cacheDir.absolutePath
                }
                // Wraps each bitmap in a lambda that returns it, the form printImageWithClosures
                // takes; list order is print order.
                val closures = bitmaps.map { bmp -> { bmp } }
                val error = driver.printImageWithClosures(closures, settings)
                if (error.code == PrintError.ErrorCode.NoError)
                    PrintResult.Success("印刷完了")
                else {
                    // Error logs are joined with a newline and two-space indent so they line up
                    // under the "log" heading in the message; with no logs only the error code is
                    // shown.
                    val logs = error.allLogs.joinToString("\n  ") { it.toString() }
                    val logDetail = if (logs.isNotBlank()) "\n  ログ:\n  $logs" else ""
                    PrintResult.Error("印刷失敗\n  エラーコード: ${error.code}$logDetail")
                }
            } finally {
                // Runs whether printing succeeded, returned an error or threw, so the channel is
                // released before the next candidate is opened.
                driver.closeChannel()
            }
        } catch (e: Exception) { null }
    }

    /**
     * Single-image twin of printBatchWithNewSdk with the same channel order and the same rule that
     * the first opened channel decides the result.
     */
    private fun printWithNewSdk(bitmap: Bitmap, tapeWidthMm: Int): PrintResult {
        val btManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            ?: return PrintResult.Error("Bluetooth マネージャーを取得できません")
        val adapter = btManager.adapter
            ?: return PrintResult.Error("Bluetooth アダプターを取得できません\nBluetoothをオンにしてください")

        for (channel in buildChannelsToTry(adapter)) {
            val result = tryPrintWithChannel(channel, bitmap, tapeWidthMm)
            if (result != null) return result
        }
        return PrintResult.Error(
            "プリンターへの接続に失敗しました\n\n" +
            "確認事項:\n" +
            "• プリンターの電源が入っているか\n" +
            "• Bluetooth がオンになっているか\n" +
            "• 設定画面でプリンター名 \"$printerLocalName\" が正しいか確認してください"
        )
    }

    /** 接続できない、または印刷中に例外が起きた場合は null */
    private fun tryPrintWithChannel(channel: Channel, bitmap: Bitmap, tapeWidthMm: Int): PrintResult? {
        // Same open-print-close sequence as tryPrintBatchWithChannel, but without a per-page cut
        // count since only one image is sent.
        val driver = try {
            val result = PrinterDriverGenerator.openChannel(channel)
            if (result.error.code != OpenChannelError.ErrorCode.NoError) return null
            result.driver
        } catch (e: Exception) { return null }

        return try {
            try {
                val settings = PTPrintSettings(printerLmModel).apply {
                    labelSize  = tapeMmToLabelSize(tapeWidthMm)
                    isAutoCut  = cutMode != "none"
                    isHalfCut  = (cutMode == "half")
                    workPath   = context.cacheDir.absolutePath
                }
                val error = driver.printImage(bitmap, settings)
                if (error.code == PrintError.ErrorCode.NoError)
                    PrintResult.Success("印刷完了")
                else {
                    val logs = error.allLogs.joinToString("\n  ") { it.toString() }
                    val logDetail = if (logs.isNotBlank()) "\n  ログ:\n  $logs" else ""
                    PrintResult.Error("印刷失敗\n  エラーコード: ${error.code}$logDetail")
                }
            } finally {
                driver.closeChannel()
            }
        } catch (e: Exception) { null }
    }

    /**
     * Must stay in step with TAPE_HEIGHT_DOTS: the bitmap height comes from that map while the
     * printer is told the tape width here, and both treat unknown widths as 24 mm.
     */
    private fun tapeMmToLabelSize(mm: Int): PTPrintSettings.LabelSize = when (mm) {
        12   -> PTPrintSettings.LabelSize.Width12mm
        18   -> PTPrintSettings.LabelSize.Width18mm
        24   -> PTPrintSettings.LabelSize.Width24mm
        36   -> PTPrintSettings.LabelSize.Width36mm
        else -> PTPrintSettings.LabelSize.Width24mm
    }

    // ─── レイアウトディスパッチ ──────────────────────────────────────────────────
    fun buildLabelBitmap(record: CollectionRecord, tapeWidthMm: Int): Bitmap {
        // Auto layouts ignore labelLengthMm and size the bitmap from the content, so they return
        // before the length is read.
        if (labelLayout == "auto_v")
            return buildAutoPortrait(tapeWidthMm, record.specimenId, record)
        if (labelLayout == "auto_h")
            return buildAutoLandscape(tapeWidthMm, record.specimenId, record)

        // For 24 mm tape h is 128; an unlisted width such as 9 mm also gives 128.
        val h = TAPE_HEIGHT_DOTS[tapeWidthMm] ?: 128
        // A 70 mm label gives 496 dots; a 20 mm setting gives 141, which is raised to the 212-dot
        // minimum.
        val w = mmToDots(labelLengthMm).coerceAtLeast(mmToDots(30))
        // row_v is not in this list, because buildRowH takes no vertical flag; it is still rotated
        // below.
        val isV = labelLayout in listOf("simple_v", "column_v")
        val base = when (labelLayout) {
            "column_h", "column_v" -> buildColumnH(w, h, record.specimenId, record, isV)
            "row_h",    "row_v"    -> buildRowH(w, h, record.specimenId, record)
            else                   -> buildSimpleH(w, h, record.specimenId, record, isV)
        }
        // Vertical layouts are drawn landscape at full height and then rotated, so the rotated
        // bitmap's height is the label length, not the tape height.
        return if (labelLayout in listOf("simple_v", "column_v", "row_v")) rotate90(base) else base
    }

    /**
     * Mirrors buildLabelBitmap step for step with record.locationId as the main text; a change to
     * layout dispatch has to be made in both.
     */
    fun buildLocationLabelBitmap(record: CollectionRecord, tapeWidthMm: Int): Bitmap {
        if (labelLayout == "auto_v")
            return buildAutoPortrait(tapeWidthMm, record.locationId, record)
        if (labelLayout == "auto_h")
            return buildAutoLandscape(tapeWidthMm, record.locationId, record)

        val h = TAPE_HEIGHT_DOTS[tapeWidthMm] ?: 128
        val w = mmToDots(labelLengthMm).coerceAtLeast(mmToDots(30))
        val isV = labelLayout in listOf("simple_v", "column_v")
        val base = when (labelLayout) {
            "column_h", "column_v" -> buildColumnH(w, h, record.locationId, record, isV)
            "row_h",    "row_v"    -> buildRowH(w, h, record.locationId, record)
            else                   -> buildSimpleH(w, h, record.locationId, record, isV)
        }
        return if (labelLayout in listOf("simple_v", "column_v", "row_v")) rotate90(base) else base
    }

    // ─── 試験印刷ビットマップ ─────────────────────────────────────────────────
    private fun buildTestBitmap(tapeWidthMm: Int): Bitmap {
        // Uses the same height lookup as the labels, but a 40 mm minimum length, so 70 mm gives
        // 496 dots and 30 mm gives 283.
        val h = TAPE_HEIGHT_DOTS[tapeWidthMm] ?: 128
        val w = mmToDots(labelLengthMm).coerceAtLeast(mmToDots(40))
        var bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp).also { it.drawColor(Color.WHITE) }
        // For 128-dot tape: margin 3 (3.2 truncated), gap 3, base text size 35.84 at scale 1.0.
        val m = (h * 0.025f).toInt().coerceAtLeast(1)
        val gap = m
        var y = m.toFloat()
        // The three lines use 1.0, 0.7 and 0.55 of this size, and the gap after the second line is
        // halved.
        val base = h * 0.28f * labelFontScale

        // "テスト印刷"
        val l1 = makeLayout("テスト印刷", base, w - m * 2, bold = true)
        // Each StaticLayout draws at the canvas origin, so the canvas is translated to (margin, y)
        // and restored; y then advances by the drawn height.
        c.save()
        c.translate(m.toFloat(), y)
        l1.draw(c)
        c.restore()
        y += l1.height + gap

        // アプリ名
        val l2 = makeLayout("CollectionLabel App", base * 0.7f, w - m * 2)
        c.save()
        c.translate(m.toFloat(), y)
        l2.draw(c)
        c.restore()
        y += l2.height + gap / 2

        // プリンター名
        val l3 = makeLayout(printerLocalName.ifBlank { "---" }, base * 0.55f, w - m * 2)
        c.save()
        c.translate(m.toFloat(), y)
        l3.draw(c)
        c.restore()

        drawBorder(c, w, h)
        // 縦向きレイアウト（*_v）は 90° 回転して縦長にする
        if (labelLayout.endsWith("_v") || labelLayout == "auto_v") bmp = rotate90(bmp)
        return bmp
    }

    // ─── simple_h: 読みやすいシンプルな表示（高さを超えたら列を追加して横に並べる） ──
    private fun buildSimpleH(minW: Int, h: Int, idText: String, record: CollectionRecord, isVertical: Boolean = false): Bitmap {
        // For 128-dot tape: margin 3, gap 1, text height 122, and a 122-dot QR square when showQr
        // is on.
        val m      = (h * 0.025f).toInt().coerceAtLeast(1)
        val gap    = (h * 0.012f).toInt().coerceAtLeast(1)
        val qrSize = if (showQr) (h - m * 2).coerceAtLeast(0) else 0
        val textH  = h - m * 2

        // Altitude is truncated to whole metres, so 1234.9 shows as 1234 m; with no altitude only
        // the location text appears.
        val locationText = record.altitude?.let { "${record.displayLocation}  標高${it.toInt()}m" }
                           ?: record.displayLocation


        val elems = mutableListOf<SimpleLayoutElem>()
        elems += SimpleLayoutElem(idText, elemIdScale, bold = true, mono = true)
        if (showDate)
            elems += SimpleLayoutElem(record.collectionDate.toString(), elemDateScale)
        if (showLocation)
            elems += SimpleLayoutElem(locationText, elemLocationScale)
        if (showCoordinates)
            elems += SimpleLayoutElem("%.5f".format(record.latitude) + "°N  " +
                      "%.5f".format(record.longitude) + "°E", elemLocationScale, mono = true)
        if (showCollector)
            elems += SimpleLayoutElem("採集者: ${record.collectorName}", elemCollectorScale)
        if (showNotes && record.notes.isNotBlank())
            elems += SimpleLayoutElem(record.notes, elemNotesScale)

        // With 128 dots and scale 1.0 this is 30.72; each element multiplies it by its own scale,
        // with a 4-point floor.
        val baseSize = h * 0.24f * labelFontScale

        if (elems.isEmpty()) {
            val bmp = Bitmap.createBitmap(minW.coerceAtLeast(1), h, Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp).also { it.drawColor(Color.WHITE) }
            drawBorder(c, minW.coerceAtLeast(1), h)
            return bmp
        }

        // 折り返しなしの1行幅と行高さを測定
        val measureW = 99999
        // Width comes from measureText plus 2 dots of slack, and height from a layout about 99999
        // dots wide, so both describe the text on one unwrapped line (explicit newlines still add
        // lines).
        val elemMetrics = elems.map { e ->
            val tp = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = (baseSize * e.scale).coerceAtLeast(4f)
                typeface = resolveTypeface(e.bold, e.mono)
            }
            val naturalW = tp.measureText(e.text).toInt() + 2
            val lineH = makeLayout(e.text, (e.scale * baseSize).coerceAtLeast(4f), measureW, e.bold, e.mono).height
            SimpleLayoutElemMetrics(naturalW, lineH)
        }

        // テキスト高さ textH を超える手前で次の列へ送る
        val colGap = gap * 3
        val columns = mutableListOf<SimpleLayoutColumn>()
        var colElems = mutableListOf<SimpleLayoutElem>()
        var colMets  = mutableListOf<SimpleLayoutElemMetrics>()
        var colH = 0
        // Greedy packing: elements stay in order and start a new column when adding one (with its
        // gap) would exceed the text height. A column's first element is always kept, even if it
        // alone is taller than the text height.
        elems.forEachIndexed { index, e ->
            val em = elemMetrics[index]
            val addH = if (colElems.isEmpty()) em.lineH else em.lineH + gap
            if (colElems.isNotEmpty() && colH + addH > textH) {
                columns += SimpleLayoutColumn(colElems.toList(), colMets.toList())
                colElems = mutableListOf(e)
                colMets  = mutableListOf(em)
                colH = em.lineH
            } else {
                colElems += e
                colMets  += em
                colH += addH
            }
        }
        // Closes the last open column, which the loop never flushes.
        if (colElems.isNotEmpty()) columns += SimpleLayoutColumn(colElems.toList(), colMets.toList())

        // 各列の幅 = 列内で最も長い行の幅
        val colWidths = columns.map { col -> col.metrics.maxOf { it.naturalW } }
        // Two columns 200 and 150 wide with gap 1 (column gap 3) give 353.
        val totalTextW = colWidths.sum() + (columns.size - 1) * colGap
        // Continuing that example with margin 3 and a 122-dot QR: 6 + 353 + 1 + 122 = 482; with a
        // 496-dot minimum the bitmap is 496 wide and any spare width sits between the text and the
        // QR.
        val neededTotalW = m * 2 + totalTextW + (if (qrSize > 0) gap + qrSize else 0)
        val actualW = maxOf(minW, neededTotalW)

        val bmp = Bitmap.createBitmap(actualW, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp).also { it.drawColor(Color.WHITE) }

        var xOff = m
        columns.forEachIndexed { ci, col ->
            val colW = colWidths[ci]
            var y = m.toFloat()
            for (e in col.elems) {
                // Each element is laid out at its column's width, which is at least its own
                // measured width, so it stays on one line.
                val layout = makeLayout(e.text, (baseSize * e.scale).coerceAtLeast(4f), colW.coerceAtLeast(1), e.bold, e.mono)
                c.save()
                c.translate(xOff.toFloat(), y)
                layout.draw(c)
                c.restore()
                y += layout.height + gap
            }
            xOff += colW + colGap
        }
        // The QR is anchored to the right margin, so on a widened bitmap it sits at actualW − 3 −
        // 122 = 371 for the 496-dot example.
        if (qrSize > 0) drawQr(c, record.qrPayload, actualW - m - qrSize, m, qrSize)
        drawBorder(c, actualW, h)
        return bmp
    }

    // ─── column_h: 標本番号 | 日付 | 地点 | 座標 | 採集者 | 備考 | QR ────────────
    private fun buildColumnH(minW: Int, h: Int, idText: String, record: CollectionRecord, isVertical: Boolean = false): Bitmap {
        // Margin here is 2% of the height: 2 dots for 128-dot tape, against 3 in the simple
        // layout.
        val m   = (h * 0.02f).toInt().coerceAtLeast(1)
        val gap = (h * 0.012f).toInt().coerceAtLeast(1)

        val locationText = record.altitude?.let { "${record.displayLocation}  標高${it.toInt()}m" }
                           ?: record.displayLocation

        val sections = mutableListOf<ColumnHeaderSec>()
        sections += ColumnHeaderSec("ID", idText, elemIdScale, elemIdWeight, bold = true, mono = true)
        if (showDate) sections += ColumnHeaderSec("日付", "${record.collectionDate}", elemDateScale, elemDateWeight)
        if (showLocation) sections += ColumnHeaderSec("地点", locationText, elemLocationScale, elemLocationWeight)
        if (showCoordinates) sections += ColumnHeaderSec("座標", "%.5f°N  %.5f°E".format(record.latitude, record.longitude),
            elemLocationScale, elemLocationWeight, mono = true)
        if (showCollector) sections += ColumnHeaderSec("採集者", record.collectorName, elemCollectorScale, elemCollectorWeight)
        if (showNotes && record.notes.isNotBlank()) sections += ColumnHeaderSec("備考", record.notes, elemNotesScale, elemNotesWeight)

        // For 128-dot tape the QR column is 124 wide, and the code itself is drawn 120 wide inside
        // it.
        val qrW = if (showQr) (h - m * 2).coerceAtLeast(0) else 0
        val baseSize   = h * 0.24f * labelFontScale
        val headerSize = (h * 0.15f * labelFontScale).coerceAtLeast(4f)

        if (sections.isEmpty()) return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

        // 値テキストに使える高さ（ヘッダー1行分を除く）
        val approxHeaderH = makeLayout("X", headerSize, 99999).height
        // The value area is the height left after margins, one header line and a gap, with a floor
        // of 4 dots.
        val approxValueH  = (h - m * 2 - approxHeaderH - gap).coerceAtLeast(4)

        // 各セクションの幅 = max(値を approxValueH に収める最小幅, ヘッダー幅) + 左右余白
        val sectionTextWidths = sections.map { sec ->
            val valSz = (sec.scale * baseSize).coerceAtLeast(4f)
            // Narrows each value to the least width at which it still fits the value area, so long
            // values wrap into several lines instead of making wide sections.
            val valW  = minWidthForHeight(sec.value, valSz, sec.bold, sec.mono, approxValueH)
            val tpH = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = headerSize
                typeface = resolveTypeface(false, false)
            }
            val headW = tpH.measureText(sec.header).toInt()
            maxOf(valW, headW)
        }
        // Each section gets the wider of its value and header text plus a margin on each side.
        val sectionWidths = sectionTextWidths.map { it + m * 2 }

        val textAreaW = sectionWidths.sum()
        val computedW = textAreaW + qrW
        // A computed width under the minimum is widened by scaling the sections; the QR column
        // keeps its width.
        val actualW   = maxOf(minW, computedW)
        // 最小幅に満たない場合はセクション幅を引き伸ばす
        val scaleFactor = if (textAreaW > 0 && computedW < minW) (actualW - qrW).toFloat() / textAreaW else 1f

        // Example of the stretch: sections totalling 300 plus a 124 QR give 424, under a 496
        // minimum, so each section grows by (496 − 124) / 300 = 1.24.
        val bmp = Bitmap.createBitmap(actualW, h, Bitmap.Config.ARGB_8888)
        val c   = Canvas(bmp).also { it.drawColor(Color.WHITE) }

        val vDivPaint = Paint().apply { color = Color.BLACK; strokeWidth = 1.5f }

        var x = 0
        for ((idx, sec) in sections.withIndex()) {
            // Truncating each scaled width can leave a few dots unused at the right of the last
            // section; the floor of 4 keeps tiny sections drawable.
            val sectionW = (sectionWidths[idx].toFloat() * scaleFactor).toInt().coerceAtLeast(4)
            val innerW   = (sectionW - m * 2).coerceAtLeast(1)
            val valSz    = (sec.scale * baseSize).coerceAtLeast(4f)

            val headerLayout = makeLayout(
                sec.header, headerSize, innerW,
                align = Layout.Alignment.ALIGN_CENTER
            )
            val valueLayout = makeLayout(
                sec.value, valSz, innerW, sec.bold, sec.mono,
                Layout.Alignment.ALIGN_CENTER
            )
            // ヘッダーはセクション上部、値はその下
            c.save()
            c.translate((x + m).toFloat(), m.toFloat())
            headerLayout.draw(c)
            c.restore()
            c.save()
            // Values start below the header's actual height, so a header that wraps pushes its
            // value down.
            c.translate((x + m).toFloat(), (headerLayout.height + m + gap).toFloat())
            valueLayout.draw(c)
            c.restore()

            // セクション区切り線
            if (idx < sections.size - 1)
                c.drawLine((x + sectionW).toFloat(), 0f, (x + sectionW).toFloat(), h.toFloat(), vDivPaint)

            x += sectionW
        }

        // QR部分
        if (qrW > 0) {
            // This divider marks the start of the QR column, which always begins at the right edge
            // minus its width.
            c.drawLine((actualW - qrW).toFloat(), 0f, (actualW - qrW).toFloat(), h.toFloat(), vDivPaint)
            drawQr(c, record.qrPayload, actualW - qrW + m, m, qrW - m * 2)
        }

        return bmp
    }

    // ─── 高さ maxH 以内に収まる最小の折り返し幅を取得（column_h 用） ─────────────
    private fun minWidthForHeight(text: String, textSize: Float, bold: Boolean, mono: Boolean, maxH: Int): Int {
        // Sizes and typeface match makeLayout's, so the widths found here reproduce the layout
        // that buildColumnH later draws.
        val ts = textSize.coerceAtLeast(4f)
        val tp = TextPaint(Paint.ANTI_ALIAS_FLAG).also {
            it.textSize = ts
            it.typeface = resolveTypeface(bold, mono)
        }
        // Text too tall even on one unwrapped line returns its natural width, because narrowing
        // only adds lines.
        val natW = tp.measureText(text).toInt().coerceAtLeast(1)
        // 1行でも収まらない場合は自然幅を返す
        if (makeLayout(text, ts, natW, bold, mono).height > maxH) return natW
        // 二分探索: 高さが maxH 以内に収まる最小幅を求める
        var lo = 1; var hi = natW
        // The search keeps hi as a width known to fit and narrows the range until lo and hi are
        // adjacent, taking about log2 of the natural width layouts; it relies on height never
        // growing as width grows.
        while (lo < hi - 1) {
            val mid = (lo + hi) / 2
            if (makeLayout(text, ts, mid, bold, mono).height <= maxH) hi = mid else lo = mid
        }
        // Width 1 is never tested, so the result is at least 2 for any text wider than one dot.
        return hi
    }

    // ─── auto_v: テープ幅(dots) = ラベル幅、長さ = 内容に自動合わせ、90°右回転して縦テープに印刷 ─
    private fun buildAutoPortrait(tapeWidthMm: Int, idText: String, record: CollectionRecord, doRotate: Boolean = true): Bitmap {
        // Draws upright with the tape across the bitmap's width, then rotates so the tape dots
        // become the rotated bitmap's height, as in the other layouts.
        val tapeDots  = TAPE_HEIGHT_DOTS[tapeWidthMm] ?: 128
        val m         = (tapeDots * 0.025f).toInt().coerceAtLeast(1)
        val gap       = (tapeDots * 0.015f).toInt().coerceAtLeast(1)
        val contentW  = (tapeDots - m * 2).coerceAtLeast(1)
        // Text size comes from the content width: 122 × 0.24 = 29.28 for 24 mm tape, since margin
        // 3 leaves 122 of 128 dots.
        val baseSize  = contentW * 0.24f * labelFontScale

        val locationText = record.altitude?.let { "${record.displayLocation}  標高${it.toInt()}m" }
                           ?: record.displayLocation

        val elems = mutableListOf<AutoPortraitElem>()
        elems += AutoPortraitElem(idText, elemIdScale, true, true)
        if (showDate)       elems += AutoPortraitElem("${record.collectionDate}", elemDateScale, false, false)
        if (showLocation)   elems += AutoPortraitElem(locationText, elemLocationScale, false, false)
        if (showCoordinates) elems += AutoPortraitElem(
            "%.5f".format(record.latitude) + "°N  " +
            "%.5f".format(record.longitude) + "°E", elemLocationScale, false, true)
        if (showCollector)  elems += AutoPortraitElem("採集者: ${record.collectorName}", elemCollectorScale, false, false)
        if (showNotes && record.notes.isNotBlank()) elems += AutoPortraitElem(record.notes, elemNotesScale, false, false)

        val layouts = elems.map { e ->
            makeLayout(e.text, (e.scale * baseSize).coerceAtLeast(4f), contentW, e.bold, e.mono)
        }
        // The QR fills the whole content width and is stacked below the text.
        val qrSize = if (showQr) contentW else 0

        // ラベル長 = テキスト高さの合計 + QR + 上下余白
        val autoLength = layouts.sumOf { it.height + gap } + m + (if (qrSize > 0) qrSize + gap else 0) + m

        // Length is each layout's height plus a gap, two margins and, with QR, the square plus a
        // gap; three lines of 35, 30 and 30 with gap 1 give 98 + 6 = 104 dots.
        val bmpPortrait = Bitmap.createBitmap(tapeDots, autoLength, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmpPortrait).also { it.drawColor(Color.WHITE) }

        var y = m.toFloat()
        for (l in layouts) {
            c.save()
            c.translate(m.toFloat(), y)
            l.draw(c)
            c.restore()
            y += l.height + gap
        }
        if (qrSize > 0) {
            // y already includes the gap after the last text block, so the QR starts just below
            // it.
            drawQr(c, record.qrPayload, m, y.toInt(), qrSize)
        }

        drawBorder(c, tapeDots, autoLength)
        // Every caller shown uses the default and gets the rotated bitmap.
        return if (doRotate) rotate90(bmpPortrait) else bmpPortrait
    }

    // ─── auto_h: テープ高さ(dots) = ラベル高さ、幅 = テキストに自動合わせ（折り返しなし） ──
    private fun buildAutoLandscape(tapeWidthMm: Int, idText: String, record: CollectionRecord): Bitmap {
        // Width follows the widest line, and height starts at the tape height but can grow past
        // it.
        val h      = TAPE_HEIGHT_DOTS[tapeWidthMm] ?: 128
        val m      = (h * 0.025f).toInt().coerceAtLeast(1)
        val gap    = (h * 0.012f).toInt().coerceAtLeast(1)
        val qrSize = if (showQr) (h - m * 2).coerceAtLeast(0) else 0
        val baseSize = h * 0.24f * labelFontScale

        val locationText = record.altitude?.let { "${record.displayLocation}  標高${it.toInt()}m" }
                           ?: record.displayLocation
        val elems = mutableListOf<AutoLandscapeElem>()
        elems += AutoLandscapeElem(idText, elemIdScale, true, true)
        if (showDate)        elems += AutoLandscapeElem("${record.collectionDate}", elemDateScale, false, false)
        if (showLocation)    elems += AutoLandscapeElem(locationText, elemLocationScale, false, false)
        if (showCoordinates) elems += AutoLandscapeElem(
            "%.5f".format(record.latitude) + "°N  " +
            "%.5f".format(record.longitude) + "°E", elemLocationScale, false, true)
        if (showCollector)   elems += AutoLandscapeElem("採集者: ${record.collectorName}", elemCollectorScale, false, false)
        if (showNotes && record.notes.isNotBlank())
                             elems += AutoLandscapeElem(record.notes, elemNotesScale, false, false)

        if (elems.isEmpty()) {
            val bmp = Bitmap.createBitmap(h, h, Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp).also { it.drawColor(Color.WHITE) }
            drawBorder(c, h, h)
            return bmp
        }

        // 各要素の自然な1行幅（そのスケールでの measureText）を測定。
        // 最長行の幅を確保すれば全テキストが折り返しなしで収まる。
        val naturalWidths = elems.map { e ->
            TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = (baseSize * e.scale).coerceAtLeast(4f)
                typeface = resolveTypeface(e.bold, e.mono)
            }.measureText(e.text).toInt() + 2
        }
        // The widest natural width decides the text column, so no element wraps unless it holds
        // explicit newlines.
        val textW = (naturalWidths.maxOrNull() ?: (h - m * 2)).coerceAtLeast(1)
        // The result is never narrower than it is tall at tape height: a short ID alone on 128-dot
        // tape still gives a 128-dot-wide bitmap.
        val actualW = (m + textW + (if (qrSize > 0) gap + qrSize else 0) + m).coerceAtLeast(h)

        // 最長行（textW）の幅で各要素をレイアウトして高さを取得
        val layouts = elems.map { e ->
            makeLayout(e.text, (baseSize * e.scale).coerceAtLeast(4f), textW, e.bold, e.mono)
        }
        // Margins are counted on both sides on top of each layout's height and gap.
        val totalTextH = layouts.sumOf { it.height + gap } + m + m
        // The tallest of tape height, stacked text and QR column wins; if five lines of 30 dots
        // plus gaps need 161 dots, the bitmap is 161 tall on 128-dot tape.
        val autoH = maxOf(h, totalTextH, if (qrSize > 0) m * 2 + qrSize else 0).coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(actualW, autoH, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp).also { it.drawColor(Color.WHITE) }

        var y = m.toFloat()
        for (l in layouts) {
            c.save()
            c.translate(m.toFloat(), y)
            l.draw(c)
            c.restore()
            y += l.height + gap
        }
        if (qrSize > 0) drawQr(c, record.qrPayload, actualW - m - qrSize, m, qrSize)
        drawBorder(c, actualW, autoH)
        return bmp
    }

    /**
     * Bold can come from the element or from the global bold setting, and either one makes the
     * text bold.
     */
    private fun resolveTypeface(bold: Boolean, mono: Boolean): Typeface {
        val effectiveBold = bold || labelFontBold
        return when {
            // A custom family takes precedence over monospace, so IDs and coordinates are drawn in
            // that family too; if creating it throws, the platform default in the right weight is
            // used.
            labelFontFamily.isNotBlank() ->
                try { Typeface.create(labelFontFamily, if (effectiveBold) Typeface.BOLD else Typeface.NORMAL) }
                catch (e: Throwable) { if (effectiveBold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT }
            mono && effectiveBold -> Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            mono                  -> Typeface.MONOSPACE
            effectiveBold         -> Typeface.DEFAULT_BOLD
            else                  -> Typeface.DEFAULT
        }
    }

    /**
     * All text in the builders goes through here, so line spacing, padding and the 1-point size
     * floor are the same for every layout.
     */
    private fun makeLayout(
        text: String, textSize: Float, maxWidth: Int,
        bold: Boolean = false, mono: Boolean = false,
        align: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL
    ): StaticLayout {
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color    = Color.BLACK
            this.textSize = textSize.coerceAtLeast(1f)
            typeface = resolveTypeface(bold, mono)
        }
        // Line spacing is 1.15 times the font and font padding is off, which keeps heights tight
        // for the fitting loops; the width is kept at least 1.
        return StaticLayout.Builder.obtain(text, 0, text.length, paint, maxWidth.coerceAtLeast(1))
            .setAlignment(align)
            .setLineSpacing(0f, 1.15f)
            .setIncludePad(false)
            .build()
    }

    // ─── row_h: 左にヘッダー列、右に値。行の高さは weight に比例し、
    //     値の文字サイズは行の高さに収まるまで縮小する ──
    private fun buildRowH(minW: Int, h: Int, idText: String, record: CollectionRecord): Bitmap {
        // Rows split the inner height by weight, headers take the left 22% of the width, and value
        // text is shrunk until it fits its row.
        val m = (h * 0.02f).toInt().coerceAtLeast(1)
        val locationText = record.altitude?.let {
            "${record.displayLocation}  標高${it.toInt()}m" } ?: record.displayLocation

        val sections = mutableListOf<RowHeaderSec>()
        sections += RowHeaderSec("ID", idText, elemIdScale, elemIdWeight, bold = true, mono = true)
        if (showDate)        sections += RowHeaderSec("日付", "${record.collectionDate}", elemDateScale, elemDateWeight, false, false)
        if (showLocation)    sections += RowHeaderSec("地点", locationText, elemLocationScale, elemLocationWeight, false, false)
        if (showCoordinates) sections += RowHeaderSec("座標", "%.5f".format(record.latitude) + "°N  " +
            "%.5f".format(record.longitude) + "°E", elemLocationScale, elemLocationWeight, false, true)
        if (showCollector)   sections += RowHeaderSec("採集者", record.collectorName, elemCollectorScale, elemCollectorWeight, false, false)
        if (showNotes && record.notes.isNotBlank()) sections += RowHeaderSec("備考", record.notes, elemNotesScale, elemNotesWeight, false, false)

        if (sections.isEmpty()) {
            // 何も選択されていない場合でも最小限のレイアウトを返す
            val bmp = Bitmap.createBitmap(minW.coerceAtLeast(1), h, Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp).also { it.drawColor(Color.WHITE) }
            drawBorder(c, minW, h)
            return bmp
        }

        // The floor avoids dividing by zero when every weight is zero; each row then gets the
        // 4-dot minimum.
        val totalWgt = sections.sumOf { it.weight.toDouble() }.toFloat().coerceAtLeast(0.001f)
        val innerH   = (h - m * 2).coerceAtLeast(1)

        val headerFrac = 0.22f  // ヘッダー列の幅割合
        // Base size depends on the number of rows: five rows on 128-dot tape give 124 / 5 × 0.6 =
        // 14.88.
        val baseSize = (innerH.toFloat() / sections.size.coerceAtLeast(1)) * 0.6f * labelFontScale

        // 各行の値を基準サイズで1行に描くのに必要なラベル幅を求め、その最大値を使う
        val neededW = sections.maxOfOrNull { sec ->
            val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = (baseSize * sec.scale).coerceAtLeast(4f)
                typeface = resolveTypeface(sec.bold, sec.mono)
            }
            // The widest value at base size plus padding is divided by 0.78, so it fits in the
            // value column: 300 dots of text need a 384-dot label.
            val tw = tp.measureText(sec.value).toInt() + 2 + m * 2
            // headerFrac * bitmapW = ヘッダー幅なので値幅 = bitmapW * (1 - frac)
            (tw / (1f - headerFrac)).toInt()
        } ?: 0
        // The label never shrinks below the configured length, so widening happens only when a
        // value needs it.
        val actualW = maxOf(minW, neededW).coerceAtLeast(1)

        // At 496 dots the header column is 109 wide and the value area is 496 − 109 − 4 = 383.
        val headerW = (actualW * headerFrac).toInt().coerceAtLeast(m * 2)
        val headerInnerW = (headerW - m * 2).coerceAtLeast(1)
        val valueInnerW  = (actualW - headerW - m * 2).coerceAtLeast(1)

        val bmp = Bitmap.createBitmap(actualW, h, Bitmap.Config.ARGB_8888)
        val c   = Canvas(bmp).also { it.drawColor(Color.WHITE) }
        val lp  = Paint().apply { color = Color.BLACK; strokeWidth = 1.5f }

        var y = m
        for ((idx, sec) in sections.withIndex()) {
            // With ID 1.5, date 1.0, location 1.2 and collector 1.0 (total 4.7) on 124 inner dots,
            // the ID row is 124 × 1.5 / 4.7 = 39.57, so 39; truncation can leave the rows a few
            // dots short of the inner height.
            val rowH = (innerH * sec.weight / totalWgt).toInt().coerceAtLeast(4)
            // Half margin (at least 1) pads values top and bottom, and headers are drawn this far
            // from the left edge.
            val hm   = (m * 0.5f).toInt().coerceAtLeast(1)

            // ヘッダーを行の縦中央に配置
            val headerSz = (rowH * 0.38f * labelFontScale).coerceAtLeast(4f)
            val hLayout  = makeLayout(sec.header, headerSz, headerInnerW)
            val hOffY    = ((rowH - hLayout.height) / 2).coerceAtLeast(0)
            c.save()
            c.translate(hm.toFloat(), (y + hOffY).toFloat())
            hLayout.draw(c)
            c.restore()

            // 値テキストの合わせ: 繰り返して行の高さに収まるスケールを見つける
            var vFit = 1f
            // Each pass scales vFit by the ratio of allowed to actual height; wrapping changes as
            // text shrinks, so one ratio may not be enough, and passes after a fit leave vFit
            // unchanged.
            repeat(5) {
                val vl    = makeLayout(sec.value, (sec.scale * baseSize * vFit).coerceAtLeast(4f), valueInnerW, sec.bold, sec.mono)
                val maxVH = rowH - hm * 2
                // A 60-dot layout in a 35-dot allowance scales vFit by 35 / 60; the 4-point floor
                // can still leave text taller than the row.
                if (vl.height > maxVH && vl.height > 0) vFit *= maxVH.toFloat() / vl.height
            }
            val vLayout = makeLayout(sec.value, (sec.scale * baseSize * vFit).coerceAtLeast(4f), valueInnerW, sec.bold, sec.mono)
            val vOffY   = ((rowH - vLayout.height) / 2).coerceAtLeast(0)
            c.save()
            c.translate((headerW + m).toFloat(), (y + vOffY).toFloat())
            vLayout.draw(c)
            c.restore()

            if (idx < sections.size - 1)
                // Dividers go only between rows, at the cumulative row heights, and run across
                // both columns.
                c.drawLine(0f, (y + rowH).toFloat(), actualW.toFloat(), (y + rowH).toFloat(), lp)

            y += rowH
        }

        // The header and value divider is drawn once after all rows, between the top and bottom
        // margins.
        c.drawLine(headerW.toFloat(), m.toFloat(), headerW.toFloat(), (h - m).toFloat(), lp)
        drawBorder(c, actualW, h)
        return bmp
    }
    // ─── ビットマップ結合（水平） ─────────────────────────────────────────────
    private fun concatenateBitmapsH(bitmaps: List<Bitmap>, gapDots: Int = 0): Bitmap {
        if (bitmaps.isEmpty()) return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        if (bitmaps.size == 1) return bitmaps[0]
        val h      = bitmaps[0].height
        val totalW = bitmaps.sumOf { it.width } + (bitmaps.size - 1) * gapDots
        return Bitmap.createBitmap(totalW, h, Bitmap.Config.ARGB_8888).also { bmp ->
            val c = Canvas(bmp).also { it.drawColor(Color.WHITE) }
            var x = 0
            bitmaps.forEachIndexed { i, b ->
                c.drawBitmap(b, x.toFloat(), 0f, null)
                x += b.width + if (i < bitmaps.size - 1) gapDots else 0
            }
        }
    }

    // ─── ビットマップ結合（垂直） ─────────────────────────────────────────────
    private fun concatenateBitmapsV(bitmaps: List<Bitmap>, gapDots: Int = 0): Bitmap {
        if (bitmaps.isEmpty()) return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        if (bitmaps.size == 1) return bitmaps[0]
        val w      = bitmaps.maxOf { it.width }
        val totalH = bitmaps.sumOf { it.height } + (bitmaps.size - 1) * gapDots
        return Bitmap.createBitmap(w, totalH, Bitmap.Config.ARGB_8888).also { bmp ->
            val c = Canvas(bmp).also { it.drawColor(Color.WHITE) }
            var y = 0
            bitmaps.forEachIndexed { i, b ->
                c.drawBitmap(b, 0f, y.toFloat(), null)
                y += b.height + if (i < bitmaps.size - 1) gapDots else 0
            }
        }
    }

    /** ビットマップを 90° 右回転（縦テープ用） */
    private fun rotate90(src: Bitmap): Bitmap {
        // Rotates clockwise by 90°, so a W×H bitmap becomes H×W; filtering is on for the resample.
        val m = Matrix().apply { setRotate(90f) }
        return Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
    }

    // ─── QR コード ────────────────────────────────────────────────────────────
    private fun drawQr(canvas: Canvas, url: String, left: Int, top: Int, size: Int) {
        // A zero or negative square, as when the QR is off, draws nothing.
        if (size <= 0) return
        // A blank payload leaves the reserved square empty instead of encoding an empty string.
        if (url.isBlank()) {
            android.util.Log.w("PrinterService", "drawQr: url is blank, skipping")
            return
        }
        // 誤り訂正レベルは L、余白は 1 モジュール
        try {
            val hints = mapOf(
                EncodeHintType.CHARACTER_SET  to "UTF-8",
                EncodeHintType.MARGIN         to 1,
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.L
            )
            // Uses UTF-8 for non-ASCII payloads, a one-module quiet zone and the lowest error
            // correction, which keeps modules as large as possible at the given size.
            val matrix = QRCodeWriter()
                .encode(url, BarcodeFormat.QR_CODE, size, size, hints)
            val matW = matrix.width
            val matH = matrix.height
            // Pixels are stored row by row, so index i is column i % width and row i / width.
            val pixels = IntArray(matW * matH)
            for (i in pixels.indices) {
                pixels[i] = if (matrix.get(i % matW, i / matW)) Color.BLACK else Color.WHITE
            }
            val qrBmp = Bitmap.createBitmap(pixels, matW, matH, Bitmap.Config.ARGB_8888)
            val paint = Paint().apply { isFilterBitmap = false }
            // The code is stretched into the size × size square with filtering off, so module
            // edges stay hard black and white instead of being blended to grey.
            canvas.drawBitmap(qrBmp, null, RectF(left.toFloat(), top.toFloat(), (left + size).toFloat(), (top + size).toFloat()), paint)
        } catch (e: Throwable) {
            // 生成に失敗した場合は QR 位置に枠だけ描く
            android.util.Log.e("PrinterService", "drawQr failed: ${e.javaClass.simpleName}: ${e.message}")
            // On an encoding failure an outlined square marks where the QR would be, and the rest
            // of the label still prints.
            val paint = Paint().apply { color = Color.BLACK; style = Paint.Style.STROKE; strokeWidth = 1.5f }
            canvas.drawRect(left.toFloat(), top.toFloat(), (left + size).toFloat(), (top + size).toFloat(), paint)
        }
    }

    private fun drawBorder(canvas: Canvas, w: Int, h: Int) {
        // 枠線は描画しない
    }
}
