/*
 * Imports specimen records, media, custom field values and route logs from an XLSX workbook. The
 * workbook can come alone or as records.xlsx inside a ZIP that also has media/ or photos/ entries.
 * importFromUri reads the whole file into memory and hands it to importZip or importXlsx;
 * importZip first writes the media into app storage and builds a map from ZIP path to local path.
 * importXlsx parses every worksheet with a pull parser into string rows keyed by lowercased sheet
 * name. It then handles the specimen sheet, then media, values and route-log sheets, saving
 * through the two repositories. Counts and per-row specimen errors are returned in one
 * ImportResult.
 */
package com.cynonor.collector.service

import android.content.Context
import android.net.Uri
import android.util.Xml
import com.cynonor.collector.data.CollectionRepository
import com.cynonor.collector.data.RouteLogRepository
import com.cynonor.collector.domain.model.CollectionRecord
import com.cynonor.collector.domain.model.CustomFieldDef
import com.cynonor.collector.domain.model.RouteLog
import com.cynonor.collector.domain.model.RoutePoint
import com.cynonor.collector.domain.model.SpecimenPhoto
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.ByteArrayInputStream
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.zip.ZipInputStream
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser

/**
 * Holds no mutable state of its own: each import builds its own maps and counters, so concurrent
 * calls share only the repositories and the imported_media directory on disk.
 */
@Singleton
class ImportService @Inject constructor(
    @ApplicationContext private val context: Context,
    private val repository: CollectionRepository,
    private val routeLogRepository: RouteLogRepository
) {

    companion object {
        /**
         * Used both to pick this entry out of the XLSX archive and to look it up afterwards, so
         * the two uses must stay identical.
         */
        private const val SHARED_STRINGS_PATH = "xl/sharedStrings.xml"
        /**
         * Canonical names as produced by resolveColumnMap, so a Japanese alias header also
         * satisfies a requirement; a sheet lacking any one of these is rejected before any row is
         * read.
         */
        private val REQUIRED_COLS = listOf(
            "specimen_id", "location_id", "collection_date",
            "latitude", "longitude",
        )
        /** Highest column index an XLSX worksheet can hold (column "XFD"). */
        private const val MAX_XLSX_COLUMNS = 16384
    }

    /** file:// も content:// も受け付ける */
    suspend fun importFromUri(uri: Uri): ImportResult = withContext(Dispatchers.IO) {
        val cr = context.contentResolver
        // A provider that reports no type yields an empty string, so the decision then rests only
        // on the URI suffix.
        val mimeType = cr.getType(uri) ?: ""
        val uriStr = uri.toString().lowercase()

        // ZIP の判定: MIME タイプまたは URI 末尾の .zip
        val isZip = mimeType.contains("zip") || uriStr.endsWith(".zip")

        // Failing to open is reported as a result with one error instead of an exception, so
        // callers always receive an ImportResult.
        val inputStream = cr.openInputStream(uri) ?: return@withContext ImportResult(
            imported = 0, skipped = 0, errors = listOf("ファイルを開けませんでした")
        )

        // The whole file is held in memory because both branches need random access to the bytes
        // for their own ZipInputStream passes.
        val bytes = inputStream.use { it.readBytes() }

        if (isZip) {
            return@withContext importZip(bytes)
        } else {
            // XLSX 単体
            return@withContext importXlsx(bytes, null)
        }
    }

    /** ZIP ファイルを展開して xlsx と media を取り込む */
    private suspend fun importZip(zipBytes: ByteArray): ImportResult {
        // Collects the needed entries in one forward pass, since ZipInputStream cannot go back; a
        // repeated entry name keeps the last copy read.
        val entries = mutableMapOf<String, ByteArray>()

        ZipInputStream(ByteArrayInputStream(zipBytes)).use { zin ->
            var entry = zin.nextEntry
            while (entry != null) {
                val name = entry.name
                // Only an entry named exactly records.xlsx at the archive root counts; the same
                // name inside a folder is ignored.
                if (name == "records.xlsx") {
                    entries["records.xlsx"] = zin.readBytes()
                } else if (name.startsWith("media/") || name.startsWith("photos/")) {
                    // Directory entries under media/ or photos/ are skipped so only file bytes
                    // reach the map.
                    if (!entry.isDirectory) {
                        entries[name] = zin.readBytes()
                    }
                }
                // Closing each entry before nextEntry lets the stream skip any unread bytes of
                // entries this loop ignores.
                zin.closeEntry()
                entry = zin.nextEntry
            }
        }

        // Without the workbook nothing can be linked to records, so the already-read media are
        // discarded and nothing is written to disk.
        val xlsxBytes = entries["records.xlsx"]
            ?: return ImportResult(
                imported = 0, skipped = 0, errors = listOf("ZIP 内に records.xlsx が見つかりません")
            )

        // media ファイルを ZIP 内パス → 端末上のパスに保存
        val mediaMap = mutableMapOf<String, String>()  // zipPath → localPath
        val mediaRoot = File(context.filesDir, "imported_media")
        // The trailing separator makes the prefix test below match only paths inside the
        // directory, not a sibling such as imported_media2.
        val mediaRootPath = mediaRoot.canonicalPath + File.separator
        for ((zipPath, bytes) in entries) {
            if (zipPath == "records.xlsx") continue
            // zipPath は "media/xxx.jpg" or "photos/xxx.jpg" の形式
            val relativePath = zipPath
                .removePrefix("media/")
                .removePrefix("photos/")
            // For example photos/a/b.jpg becomes imported_media/a/b.jpg; writeBytes replaces a
            // file of the same name left by an earlier import.
            val localFile = File(mediaRoot, relativePath)
            // mediaRoot の外を指すエントリ ("../" を含むもの) は書き込まない
            if (!localFile.canonicalPath.startsWith(mediaRootPath)) continue
            localFile.parentFile?.mkdirs()
            localFile.writeBytes(bytes)
            // The key stays the full ZIP path, which is the form the sheets' file_path and photos
            // columns are matched against.
            mediaMap[zipPath] = localFile.absolutePath
        }

        // Passing a non-null map is what enables the media sections of importXlsx; a plain XLSX
        // import passes null and skips them.
        return importXlsx(xlsxBytes, mediaMap)
    }

/**
 * Processes the sheets in a fixed order: specimens, media, custom values, route logs. Only
 * specimen-row problems go into errors; the later sections skip bad rows silently.
 */
private suspend fun importXlsx(
        xlsxBytes: ByteArray,
        mediaMap: Map<String, String>?
    ): ImportResult = withContext(Dispatchers.IO) {
        val errors = mutableListOf<String>()
        // Counters for saved records, rows skipped because their specimen_id already exists, saved
        // media, saved values and saved route logs, in the order ImportResult takes them.
        var imported = 0; var skipped = 0; var mediaC = 0; var valuesC = 0; var routeLogsC = 0

        val allSheets = parseAllXlsxSheets(xlsxBytes)

        // ── 標本シート ──────────────────────────────────────────
        val specSheet = allSheets["specimens"] ?: allSheets["sheet1"] ?: allSheets.values.firstOrNull()
        // Fewer than two rows means at most a header, so there is nothing to import.
        if (specSheet == null || specSheet.size < 2)
            return@withContext ImportResult(0,0,0,0,0, listOf("シートにデータ行がありません"))

        // Out-of-range and negative indexes both give an empty string, which lets optional columns
        // resolved to -1 read as blank instead of throwing.
        fun cell(row: List<String>, i: Int) = if (i < 0 || i >= row.size) "" else row[i].trim()

        val header = specSheet.first().map { it.trim().lowercase() }
        // Maps canonical field names to column indexes; columns the alias table does not know are
        // left out and never read by name.
        val col    = resolveColumnMap(header)

        val missing = REQUIRED_COLS.filter { (col[it] ?: -1) < 0 }
        if (missing.isNotEmpty())
            return@withContext ImportResult(0,0,0,0,0,
                listOf("必須列が見つかりません: ${missing.joinToString()}\nヘッダー行: ${header.joinToString()}"))

        // Seeded from the database and extended as rows are saved, so a specimen_id repeated later
        // in the same sheet is counted as skipped too.
        val existingIds = repository.getAllRecordsOnce().map { it.specimenId }.toHashSet()

        specSheet.drop(1).forEachIndexed { idx, row ->
            val rowNum = idx + 2
            // A row with no cells parses as an empty list, which also passes this test and is
            // skipped without an error.
            if (row.all { it.isBlank() }) return@forEachIndexed
            try {
                fun get(key: String) = cell(row, col[key] ?: -1)
                val specimenId = get("specimen_id")
                val locationId = get("location_id")
                if (specimenId.isBlank() || locationId.isBlank()) {
                    errors.add("行$rowNum: specimen_id または location_id が空です"); return@forEachIndexed
                }
                // The duplicate check runs before coordinates and date are parsed, so a duplicate
                // row with a bad latitude is counted as skipped, not as an error.
                if (specimenId in existingIds) {
                    skipped++
                    return@forEachIndexed
                }
                val lat = get("latitude").toDoubleOrNull()
                if (lat == null) { errors.add("行$rowNum [$specimenId]: 緯度が不正"); return@forEachIndexed }
                val lng = get("longitude").toDoubleOrNull()
                if (lng == null) { errors.add("行$rowNum [$specimenId]: 経度が不正"); return@forEachIndexed }
                // Only ISO yyyy-MM-dd text parses; a date cell stored as a serial number reaches
                // here as digits and is reported as a format error.
                val date = try { LocalDate.parse(get("collection_date")) }
                    catch (_: Exception) { errors.add("行$rowNum [$specimenId]: 採集日フォーマット不正"); return@forEachIndexed }

                // Optional fields fall back instead of failing: a missing or non-numeric
                // specimen_number becomes 1, altitude becomes null, a blank address null, and
                // collector and notes stay empty strings.
                repository.saveRecord(
                    CollectionRecord(
                        id               = java.util.UUID.randomUUID().toString(),
                        locationId       = locationId,
                        specimenNumber   = get("specimen_number").toIntOrNull() ?: 1,
                        specimenId       = specimenId,
                        collectionDate   = date,
                        latitude         = lat,
                        longitude        = lng,
                        altitude         = get("altitude_m").toDoubleOrNull(),
                        address          = get("address").ifBlank { null },
                        collectorName    = get("collector"),
                        notes            = get("notes"),
                        createdAt        = LocalDateTime.now(),
                    )
                )
                // Added only after saveRecord returns, so a row whose save threw is not treated as
                // present for later rows.
                existingIds.add(specimenId)
                imported++
            } catch (e: Exception) {
                // Any other failure in the row, including from the repository, becomes one error
                // line and the loop moves on.
                errors.add("行$rowNum: ${e.javaClass.simpleName}: ${e.message}")
            }
        }

        // ── メディアシート ──────────────────────────────────────
        if (mediaMap != null) {
            // photos / videos / audio シートを統合処理
            val mediaSheetMap = listOf(
                "photos" to "photo",
                "videos" to "video",
                "audio"  to "audio"
            )
            // Each sheet name maps to the media type stored with its rows; a missing or
            // header-only sheet is skipped.
            for ((sheetKey, mediaType) in mediaSheetMap) {
                val sheet = allSheets[sheetKey] ?: continue
                if (sheet.size < 2) continue
                val mh = sheet.first().map { it.trim().lowercase() }
                val idC  = mh.indexOf("${mediaType}_id").takeIf { it >= 0 } ?: mh.indexOf("photo_id").takeIf { it >= 0 }
                val locC = mh.indexOf("location_id")
                val spcC = mh.indexOf("specimen_id")
                val fpC  = mh.indexOf("file_path")
                // location_id and file_path are required to link a file; without specimen_id the
                // media is saved with a null specimenId.
                if (locC < 0 || fpC < 0) continue

                for (row in sheet.drop(1)) {
                    if (row.all { it.isBlank() }) continue
                    val zipPath = cell(row, fpC)
                    val locId   = cell(row, locC)
                    val specId  = cell(row, spcC).ifBlank { null }
                    // Tries the exact ZIP path first, then the photos/ form of it: media/a.jpg and
                    // a.jpg both fall back to photos/a.jpg. A row matching neither is dropped.
                    val localPath = mediaMap[zipPath]
                        ?: mediaMap["photos/" + zipPath.removePrefix("media/")]
                        ?: continue
                    // A file that was not written, for example because its entry pointed outside
                    // the media root, never reaches the map, so this also guards against stale
                    // paths.
                    if (!File(localPath).exists() || locId.isBlank()) continue
                    try {
                        repository.savePhoto(SpecimenPhoto(
                            id             = java.util.UUID.randomUUID().toString(),
                            filePath       = localPath,
                            locationId     = locId,
                            specimenId     = specId,
                            takenAt        = LocalDateTime.now(),
                            mediaType      = mediaType
                        ))
                        // Counted only when savePhoto returns; a failing save is swallowed and
                        // leaves no error entry.
                        mediaC++
                    } catch (_: Exception) { }
                }
            }

            // photos シートが無い場合は標本シートの photos 列（; 区切りのファイル名）から取り込む
            if (allSheets["photos"] == null) {
                val photoColIdx = col["photos"] ?: -1
                if (photoColIdx >= 0) {
                    // Walks every specimen row with a non-blank specimen_id, including rows that
                    // were skipped as duplicates or failed validation above.
                    specSheet.drop(1).forEach { row ->
                        val specimenId = cell(row, col["specimen_id"] ?: -1)
                        val locationId = cell(row, col["location_id"] ?: -1)
                        if (specimenId.isBlank()) return@forEach
                        val raw = if (photoColIdx < row.size) row[photoColIdx].trim() else ""
                        // For example "photos/a.jpg; photos/b.jpg" gives two names, each looked up
                        // by exact ZIP path with no media/ to photos/ fallback.
                        raw.split(";").forEach { zipPath ->
                            val trimmed = zipPath.trim(); if (trimmed.isBlank()) return@forEach
                            val localPath = mediaMap[trimmed] ?: return@forEach
                            if (!File(localPath).exists()) return@forEach
                            try {
                                repository.savePhoto(SpecimenPhoto(
                                    id         = java.util.UUID.randomUUID().toString(),
                                    filePath   = localPath,
                                    locationId = locationId,
                                    specimenId = specimenId,
                                    takenAt    = LocalDateTime.now(),
                                    mediaType  = "photo"
                                ))
                                mediaC++
                            } catch (_: Exception) { }
                        }
                    }
                }
            }
        }

        // ── カスタム値シート（記録値）─────────────────────────────
        val valSheet = allSheets["values"]
        // Optional values sheet; each row attaches one value to a location, or to a specimen when
        // specimen_id is given.
        if (valSheet != null && valSheet.size >= 2) {
            val vh = valSheet.first().map { it.trim().lowercase() }
            val labelC   = vh.indexOf("field_label")
            val unitC    = vh.indexOf("unit")
            val typeC    = vh.indexOf("value_type")
            val applC    = vh.indexOf("applies_to")
            val locC     = vh.indexOf("location_id")
            val specC    = vh.indexOf("specimen_id")
            val valC     = vh.indexOf("value")
            // field_label, location_id and value are required. unit, value_type and applies_to may
            // be absent and default to empty, text and both.
            if (labelC >= 0 && locC >= 0 && valC >= 0) {
                // 既存の field_defs をラベルで引けるようにマップ化
                val existingDefs = repository.getAllCustomFieldDefsOnce()
                    .associateBy { it.label }
                // Remembers the field id per label for this run, so only the first row of a new
                // label creates a definition and its unit and type are the ones kept.
                val fieldIdCache = mutableMapOf<String, String>()

                valSheet.drop(1).forEach { row ->
                    if (row.all { it.isBlank() }) return@forEach
                    val label    = cell(row, labelC); if (label.isBlank()) return@forEach
                    val unit     = cell(row, unitC)
                    val vtype    = cell(row, typeC).ifBlank { "text" }
                    val applies  = cell(row, applC).ifBlank { "both" }
                    val locId    = cell(row, locC); if (locId.isBlank()) return@forEach
                    val specId   = cell(row, specC).ifBlank { null }
                    val value    = cell(row, valC); if (value.isBlank()) return@forEach

                    // フィールド定義を取得または新規作成
                    val fieldId = fieldIdCache.getOrPut(label) {
                        // An existing definition is reused as is, ignoring this row's unit, type
                        // and applies_to.
                        existingDefs[label]?.id ?: run {
                            val newDef = CustomFieldDef(
                                id          = java.util.UUID.randomUUID().toString(),
                                label       = label,
                                unit        = unit,
                                valueType   = vtype,
                                appliesTo   = applies,
                                sortOrder   = fieldIdCache.size
                            )
                            // The definition is saved even if the value upsert below then fails.
                            repository.saveCustomFieldDef(newDef)
                            newDef.id
                        }
                    }
                    try {
                        // A specimen_id routes the value to the specimen upsert; otherwise it is
                        // stored against the location alone.
                        if (specId != null)
                            repository.upsertSpecimenFieldValue(fieldId, locId, specId, value)
                        else
                            repository.upsertLocationFieldValue(fieldId, locId, value)
                        valuesC++
                    } catch (_: Exception) { }
                }
            }
        }

        // ── 移動ログシート ────────────────────────────────────
        val logSheet = allSheets["移動ログ"] ?: allSheets["route_logs"]
        // Japanese sheet names are tried before the English ones; the lookup is by the lowercased
        // name from workbook.xml.
        val pointSheet = allSheets["移動ログ詳細"] ?: allSheets["route_points"]

        if (logSheet != null && logSheet.size >= 2) {
            val lh = logSheet.first().map { it.trim().lowercase() }
            val idC  = lh.indexOf("route_id")
            val nmC  = lh.indexOf("name")
            val stC  = lh.indexOf("start_time")
            val etC  = lh.indexOf("end_time")
            val sC   = lh.indexOf("distance_m")
            // route_id, name and start_time columns are required; end_time and distance_m may be
            // missing and read as blank.
            if (idC >= 0 && nmC >= 0 && stC >= 0) {
                val existingLogIds = routeLogRepository.getAllLogsOnce().map { it.id }.toHashSet()

                // ポイントシートを先に読み込んでマップ化（route_id → List<RoutePoint>）
                val pointsByRoute = mutableMapOf<String, MutableList<RoutePoint>>()

                // Points are grouped before logs are read, because each log is imported together
                // with its whole point list.
                if (pointSheet != null && pointSheet.size >= 2) {
                    val ph = pointSheet.first().map { it.trim().lowercase() }
                    val ridC = ph.indexOf("route_id")
                    val seqC = ph.indexOf("point_id")
                    val tsC  = ph.indexOf("timestamp")
                    val latC = ph.indexOf("latitude")
                    val lngC = ph.indexOf("longitude")
                    val altC = ph.indexOf("altitude_m")
                    val accC = ph.indexOf("accuracy_m")
                    // Rows with a blank route id or non-numeric coordinates are dropped; a missing
                    // point_id column gives every point a random id.
                    if (ridC >= 0 && latC >= 0 && lngC >= 0) {
                        pointSheet.drop(1).forEach { row ->
                            if (row.all { it.isBlank() }) return@forEach
                            val rid = cell(row, ridC); if (rid.isBlank()) return@forEach
                            val lat = cell(row, latC).toDoubleOrNull() ?: return@forEach
                            val lng = cell(row, lngC).toDoubleOrNull() ?: return@forEach
                            val seq = cell(row, seqC).ifBlank { java.util.UUID.randomUUID().toString() }
                            // A missing or unparseable timestamp becomes the current time, so such
                            // points all carry the import moment.
                            val ts  = isoToEpoch(cell(row, tsC))
                            val pt = RoutePoint(
                                id = seq,
                                routeLogId = rid,
                                latitude = lat,
                                longitude = lng,
                                altitude = cell(row, altC).toDoubleOrNull() ?: 0.0,
                                timestamp = ts,
                                accuracy = cell(row, accC).toFloatOrNull() ?: 0f
                            )
                            // Points stay in sheet order within each route; no sorting by
                            // timestamp is done.
                            pointsByRoute.getOrPut(rid) { mutableListOf() }.add(pt)
                        }
                    }
                }

                logSheet.drop(1).forEach { row ->
                    if (row.all { it.isBlank() }) return@forEach
                    // A generated id matches no route_id in the points sheet, so such a log is
                    // imported with an empty point list.
                    val logId     = cell(row, idC).ifBlank { java.util.UUID.randomUUID().toString() }
                    val name      = cell(row, nmC).ifBlank { "インポートルート" }
                    val startTime = isoToEpoch(cell(row, stC))
                    val endRaw    = cell(row, etC)
                    // A blank end time gives null, but a non-blank unparseable one becomes the
                    // current time through isoToEpoch.
                    val endTime   = if (endRaw.isBlank()) null else isoToEpoch(endRaw)
                    val sMeters   = cell(row, sC).toDoubleOrNull() ?: 0.0
                    // Logs whose id already exists, in storage or earlier in this sheet, are
                    // skipped without being counted or reported.
                    if (logId in existingLogIds) return@forEach
                    try {
                        // pointCount is taken from the points actually found, not from any count
                        // column in the log sheet.
                        val points = pointsByRoute[logId] ?: emptyList()
                        val log = RouteLog(
                            id       = logId,
                            name     = name,
                            startTime = startTime,
                            endTime  = endTime,
                            totalDistanceMeters = sMeters,
                            pointCount = points.size
                        )
                        // Log and points go to the repository in one call, so the log is only
                        // counted when importLog returns.
                        routeLogRepository.importLog(log, points)
                        existingLogIds.add(logId)
                        routeLogsC++
                    } catch (_: Exception) { }
                }
            }
        }

        // Reached even when the later sections imported nothing, so counts of zero there mean no
        // sheet, no usable header or no valid rows.
        ImportResult(imported, skipped, mediaC, valuesC, routeLogsC, errors)
    }

    /**
     * Converts ISO local date-time text such as yyyy-MM-ddTHH:mm:ss to epoch milliseconds in the
     * device's default zone.
     */
    private fun isoToEpoch(iso: String): Long {
        // Blank input and, below, any parse failure, including text with a Z or offset suffix,
        // fall back to the current time instead of failing the row.
        if (iso.isBlank()) return System.currentTimeMillis()
        return try {
            LocalDateTime.parse(iso).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        } catch (e: Exception) {
            System.currentTimeMillis()
        }
    }

    /**
     * Expects header cells already trimmed and lowercased, which is why a header written as 地点ＩＤ
     * arrives as 地点ｉｄ and matches the full-width alias.
     */
    private fun resolveColumnMap(header: List<String>): Map<String, Int> {
        val map = mutableMapOf<String, Int>()
        header.forEachIndexed { idx, key ->
            val field: String? = when (key) {
                // English keys
                "location_id"    -> "location_id"
                "latitude"       -> "latitude"
                "longitude"      -> "longitude"
                "altitude_m"     -> "altitude_m"
                "address"        -> "address"
                "collection_date"-> "collection_date"
                "collector"      -> "collector"
                "specimen_id"    -> "specimen_id"
                "specimen_number"-> "specimen_number"
                "notes"          -> "notes"
                "photos"         -> "photos"
                // Japanese header aliases
                "地点ｉｄ", "地点id"       -> "location_id"
                "採集日"                  -> "collection_date"
                "採集者名", "採集者"       -> "collector"
                "標本ｉｄ", "標本id"       -> "specimen_id"
                "住所"                    -> "address"
                "緯度"                    -> "latitude"
                "経度"                    -> "longitude"
                "標高(m)", "標高m", "標高（m）" -> "altitude_m"
                "写真", "写真ファイル"     -> "photos"
                "備考"                    -> "notes"
                else                      -> null
            }
            // The first column that resolves to a field wins; a later English or Japanese
            // duplicate of the same field is ignored.
            if (field != null && !map.containsKey(field)) {
                map[field] = idx
            }
        }
        return map
    }

    // ── XLSX parsing ──────────────────────────────────────────────────────────

    /**
     * Parses all worksheets in an XLSX file.
     * Returns a map of sheet name → list of rows, each row a list of cell strings.
     * Sheet names found in workbook.xml are lowercased; otherwise the worksheet
     * file name (e.g. "sheet1") is used.
     */
    private fun parseAllXlsxSheets(xlsxBytes: ByteArray): Map<String, List<List<String>>> {
        val zipEntries = mutableMapOf<String, ByteArray>()
        // Only shared strings, workbook.xml and worksheet parts are kept; every other part of the
        // package is skipped unread.
        ZipInputStream(ByteArrayInputStream(xlsxBytes)).use { zin ->
            var entry = zin.getNextEntry()
            while (entry != null) {
                when {
                    entry.name == SHARED_STRINGS_PATH ->
                        zipEntries[entry.name] = zin.readBytes()
                    entry.name == "xl/workbook.xml" ->
                        zipEntries[entry.name] = zin.readBytes()
                    entry.name.matches(Regex("xl/worksheets/sheet\\d+\\.xml")) ->
                        zipEntries[entry.name] = zin.readBytes()
                }
                zin.closeEntry()
                entry = zin.getNextEntry()
            }
        }

        // A workbook without shared strings gives an empty list, so any shared-string cell then
        // reads as an empty string.
        val sharedStrings = zipEntries[SHARED_STRINGS_PATH]?.let { parseSharedStrings(it) } ?: emptyList()

        // Map sheet XML path → sheet name using the sheetId attributes in workbook.xml
        val workbookXml = zipEntries["xl/workbook.xml"]?.let { String(it, Charsets.UTF_8) } ?: ""
        val sheetNameMap = mutableMapOf<String, String>() // sheetXmlPath → sheetName
        // Without workbook.xml every sheet keeps its file-derived name such as sheet1.
        if (workbookXml.isNotBlank()) {
            // Match each sheet's name with its sheetId
            val sheetIdRegex = Regex("""<sheet\s[^>]*name="([^"]+)"[^>]*sheetId="(\d+)"""")
            sheetIdRegex.findAll(workbookXml).forEach { match ->
                val name = match.groupValues[1].lowercase()
                val sheetId = match.groupValues[2]
                // Builds the worksheet path from sheetId: a sheet named Photos with sheetId 3 is
                // looked up as xl/worksheets/sheet3.xml under the key photos.
                sheetNameMap["xl/worksheets/sheet$sheetId.xml"] = name
            }
        }

        val result = mutableMapOf<String, List<List<String>>>()
        // Sort sheet paths lexicographically
        val sheetPaths = zipEntries.keys
            .filter { it.matches(Regex("xl/worksheets/sheet\\d+\\.xml")) }
            .sorted()
        for (sheetPath in sheetPaths) {
            val sheetXml = zipEntries[sheetPath] ?: continue
            // If two sheets end up with the same name, the one parsed later replaces the earlier
            // in the result.
            val name = sheetNameMap[sheetPath] ?: sheetPath.removePrefix("xl/worksheets/").removeSuffix(".xml")
            result[name] = parseSheet(sheetXml, sharedStrings)
        }

        return result
    }

    /**
     * Builds the shared-string table in document order, so list index n is the value cells of type
     * s refer to with n.
     */
    private fun parseSharedStrings(xml: ByteArray): List<String> {
        val result = mutableListOf<String>()
        val parser = Xml.newPullParser()
        parser.setInput(ByteArrayInputStream(xml), "UTF-8")
        var event = parser.eventType
        // Text counts only inside a t within an si; every t run of a rich-text item is appended,
        // so split runs join into one string.
        var inSi = false
        var inT = false
        var sb = StringBuilder()
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "si" -> { inSi = true; sb = StringBuilder() }
                    "t"  -> if (inSi) inT = true
                }
                // Text outside t elements, such as whitespace between tags, is ignored.
                XmlPullParser.TEXT -> if (inT) sb.append(parser.text)
                XmlPullParser.END_TAG -> when (parser.name) {
                    "si" -> { result.add(sb.toString()); inSi = false }
                    "t"  -> inT = false
                }
            }
            event = parser.next()
        }
        return result
    }

    /**
     * Turns one worksheet into dense rows in document order; rows absent from the XML leave no
     * gap, and each row is as long as its rightmost cell.
     */
    private fun parseSheet(xml: ByteArray, sharedStrings: List<String>): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        // current row stores (colIndex, value) pairs for sparse → dense conversion
        var currentSparse = mutableListOf<Pair<Int, String>>()
        // Per-cell state, reset at each c start and c end, so values never carry over between
        // cells.
        var cellType = ""
        var cellRef = ""   // cell reference, e.g. "B2"
        var inV = false
        var inIsT = false
        val cellText = StringBuilder()

        val parser = Xml.newPullParser()
        parser.setInput(ByteArrayInputStream(xml), "UTF-8")
        var event = parser.eventType

        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "row" -> {
                        currentSparse = mutableListOf()
                    }
                    "c" -> {
                        // The t attribute selects decoding below: s shared string, b boolean;
                        // anything else, including numbers and inline strings, is used as the raw
                        // text.
                        cellType = parser.getAttributeValue(null, "t") ?: ""
                        cellRef  = parser.getAttributeValue(null, "r") ?: ""
                        cellText.clear()
                    }
                    "v" -> inV = true
                    "t" -> inIsT = true
                }
                XmlPullParser.TEXT -> {
                    // Collects from v and from t, which covers both ordinary values and inline
                    // strings written as is/t.
                    if (inV || inIsT) cellText.append(parser.text)
                }
                XmlPullParser.END_TAG -> when (parser.name) {
                    "v" -> inV = false
                    "t" -> inIsT = false
                    "c" -> {
                        val col = cellRefToCol(cellRef)
                        // A shared-string index that is missing, non-numeric or out of range
                        // yields an empty string instead of an exception.
                        val value = when (cellType) {
                            "b" -> if (cellText.toString() == "1") "TRUE" else "FALSE"
                            "s" -> {
                                val idx = cellText.toString().toIntOrNull() ?: -1
                                if (idx in sharedStrings.indices) sharedStrings[idx] else ""
                            }
                            else -> cellText.toString()
                        }
                        // Cells whose reference gives column 0, such as one without an r
                        // attribute, are dropped.
                        if (col > 0) currentSparse.add(col to value)
                        inV = false; inIsT = false; cellText.clear()
                    }
                    "row" -> {
                        val maxCol = currentSparse.maxOfOrNull { it.first } ?: 0
                        // For example cells A and C give sparse pairs (1,"a") and (3,"c"), maxCol
                        // 3, and the row ["a","","c"]; a row with no cells becomes an empty list.
                        val dense = MutableList(maxCol) { "" }
                        currentSparse.forEach { (col, v) -> if (col in 1..maxCol) dense[col - 1] = v }
                        rows.add(dense)
                    }
                }
            }
            event = parser.next()
        }
        return rows
    }

    /**
     * Reads the leading letters of a reference as base-26 digits: B2 gives 2, AA10 gives 27, XFD
     * gives 16384.
     */
    private fun cellRefToCol(ref: String): Int {
        var col = 0
        for (ch in ref) {
            // Stops at the first non-letter, so the row digits of the reference are never read.
            if (!ch.isLetter()) break
            val digit = ch.uppercaseChar() - 'A' + 1
            // Letters outside A to Z after uppercasing, for example full-width letters, give 0 so
            // the cell is dropped.
            if (digit !in 1..26) return 0
            col = col * 26 + digit
            // Checked inside the loop so overlong references are rejected before the value can
            // grow further; XFE, which works out to 16385, returns 0.
            if (col > MAX_XLSX_COLUMNS) return 0
        }
        return col
    }

}
