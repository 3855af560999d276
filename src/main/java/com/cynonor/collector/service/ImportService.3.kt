package com.cynonor.collector.service

import android.util.Xml
import java.io.ByteArrayInputStream
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.zip.ZipInputStream
import javax.inject.Inject
import javax.inject.Singleton
import org.xmlpull.v1.XmlPullParser

@Singleton
class ImportService @Inject constructor() {

    companion object {
        /** Highest column index an XLSX worksheet can hold (column "XFD"). */
        private const val MAX_XLSX_COLUMNS = 16384
    }

    private fun isoToEpoch(iso: String): Long {
        // Blank or unparseable input falls back to the current time, so this never throws and
        // never returns a sentinel.
        if (iso.isBlank()) return System.currentTimeMillis()
        return try {
            // The string must be an ISO local date-time with no offset; it is read in the device's
            // default time zone.
            LocalDateTime.parse(iso).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        } catch (e: Exception) {
            System.currentTimeMillis()
        }
    }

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
            // When two headers map to the same field, the first column wins. Unrecognised headers
            // are ignored.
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
        ZipInputStream(ByteArrayInputStream(xlsxBytes)).use { zin ->
            var entry = zin.getNextEntry()
            while (entry != null) {
                when {
                    entry.name == "xl/sharedStrings.xml" ->
                        zipEntries[entry.name] = zin.readBytes()
                    entry.name == "xl/workbook.xml" ->
                        zipEntries[entry.name] = zin.readBytes()
                    entry.name.matches(Regex("xl/worksheets/sheet\\d+\\.xml")) ->
                        zipEntries[entry.name] = zin.readBytes()
                }
                // Only shared strings, the workbook and numbered worksheets are buffered; every
                // other entry is skipped unread.
                zin.closeEntry()
                entry = zin.getNextEntry()
            }
        }

        // Without a shared-strings part, every "s" cell resolves to an empty string.
        val sharedStrings = zipEntries["xl/sharedStrings.xml"]?.let { parseSharedStrings(it) } ?: emptyList()

        // Map sheet XML path → sheet name using the sheetId attributes in workbook.xml
        val workbookXml = zipEntries["xl/workbook.xml"]?.let { String(it, Charsets.UTF_8) } ?: ""
        val sheetNameMap = mutableMapOf<String, String>() // sheetXmlPath → sheetName
        if (workbookXml.isNotBlank()) {
            val sheetEntryRegex = Regex("""<sheet\s[^>]*name="([^"]+)"[^>]*r:id="([^"]+)"""")
            // Match each sheet's name with its sheetId
            val sheetIdRegex = Regex("""<sheet\s[^>]*name="([^"]+)"[^>]*sheetId="(\d+)"""")
            // Names are keyed by sheetId and lowercased. A later match for the same path
            // overwrites an earlier one.
            sheetIdRegex.findAll(workbookXml).forEach { match ->
                val name = match.groupValues[1].lowercase()
                val sheetId = match.groupValues[2]
                sheetNameMap["xl/worksheets/sheet$sheetId.xml"] = name
            }
        }

        val result = mutableMapOf<String, List<List<String>>>()
        // Sort sheet paths lexicographically
        val sheetPaths = zipEntries.keys
            .filter { it.matches(Regex("xl/worksheets/sheet\\d+\\.xml")) }
            .sorted()
        // The sort is lexicographic, so "sheet10" comes before "sheet2". Sheets that resolve to
        // the same name overwrite each other in the result.
        for (sheetPath in sheetPaths) {
            val sheetXml = zipEntries[sheetPath] ?: continue
            val name = sheetNameMap[sheetPath] ?: sheetPath.removePrefix("xl/worksheets/").removeSuffix(".xml")
            result[name] = parseSheet(sheetXml, sharedStrings)
        }

        return result
    }

    private fun parseSharedStrings(xml: ByteArray): List<String> {
        val result = mutableListOf<String>()
        val parser = Xml.newPullParser()
        parser.setInput(ByteArrayInputStream(xml), "UTF-8")
        var event = parser.eventType
        var inSi = false
        var inT = false
        var sb = StringBuilder()
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "si" -> { inSi = true; sb = StringBuilder() }
                    "t"  -> if (inSi) inT = true
                }
                // All "t" text inside one "si" is concatenated, so rich-text runs become a single
                // string.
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

    private fun parseSheet(xml: ByteArray, sharedStrings: List<String>): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        // current row stores (colIndex, value) pairs for sparse → dense conversion
        var currentSparse = mutableListOf<Pair<Int, String>>()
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
                        // Missing attributes become "". A cell without "t" takes the raw-text
                        // branch, and one without "r" gets column 0.
                        cellType = parser.getAttributeValue(null, "t") ?: ""
                        cellRef  = parser.getAttributeValue(null, "r") ?: ""
                        cellText.clear()
                    }
                    "v" -> inV = true
                    "t" -> inIsT = true
                }
                XmlPullParser.TEXT -> {
                    if (inV || inIsT) cellText.append(parser.text)
                }
                XmlPullParser.END_TAG -> when (parser.name) {
                    "v" -> inV = false
                    "t" -> inIsT = false
                    "c" -> {
                        val col = cellRefToCol(cellRef)
                        val value = when (cellType) {
                            "b" -> if (cellText.toString() == "1") "TRUE" else "FALSE"
                            "s" -> {
                                val idx = cellText.toString().toIntOrNull() ?: -1
                                // A non-numeric or out-of-range index yields "" instead of
                                // throwing.
                                if (idx in sharedStrings.indices) sharedStrings[idx] else ""
                            }
                            else -> cellText.toString()
                        }
                        // Column 0 marks a missing or invalid reference, and such a cell is
                        // dropped.
                        if (col > 0) currentSparse.add(col to value)
                        // The flags are reset here too, so an unclosed "v" or "t" cannot leak text
                        // into the next cell.
                        inV = false; inIsT = false; cellText.clear()
                    }
                    "row" -> {
                        // Sparse cells become a dense row: cells at columns 1 and 3 give ["a", "",
                        // "c"]. A row with no cells gives an empty list, and a repeated column
                        // keeps its last value.
                        val maxCol = currentSparse.maxOfOrNull { it.first } ?: 0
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

    private fun cellRefToCol(ref: String): Int {
        var col = 0
        for (ch in ref) {
            if (!ch.isLetter()) break
            val digit = ch.uppercaseChar() - 'A' + 1
            // Any letter outside A–Z, such as a non-Latin letter, invalidates the whole reference.
            if (digit !in 1..26) return 0
            col = col * 26 + digit
            // The cap stops long letter runs from overflowing. Anything past column 16384 yields
            // 0. For example, "AB12" gives 1*26+2 = 28.
            if (col > MAX_XLSX_COLUMNS) return 0
        }
        return col
    }

}
