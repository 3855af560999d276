/*
 * Builds and reads XLSX workbooks for tests using only ZIP entries and regular expressions over
 * XML text, with no spreadsheet library. entries unzips a file into a map from entry name to
 * bytes, and rows builds on it to pull each worksheet's cell texts in row order. write produces a
 * workbook those two can read back, optionally routing text through a shared-strings table.
 */
package com.cynonor.collector.service

import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/** Workbooks written and read the way a spreadsheet program does, with plain ZIP and XML text. */
internal object Workbooks {
    /** The entries of a ZIP (an export, or the workbook itself) by name. */
    fun entries(zip: ByteArray): Map<String, ByteArray> = ZipInputStream(zip.inputStream()).let { z ->
        generateSequence { z.nextEntry }.associate { it.name to z.readBytes() }
    }

    /** Each worksheet part's rows, a row being its cells' XML text joined by "|". */
    fun rows(xlsx: ByteArray): Map<String, List<String>> =
        entries(xlsx).filterKeys { it.matches(Regex("xl/worksheets/sheet\\d+\\.xml")) }.mapValues { (_, xml) ->
            Regex("<row.*?</row>", RegexOption.DOT_MATCHES_ALL).findAll(xml.decodeToString()).map { row ->
                Regex("<([tv])[^>]*>(.*?)</\\1>", RegexOption.DOT_MATCHES_ALL).findAll(row.value).joinToString("|") { it.groupValues[2] }
            }.toList()
        }

    /**
     * A workbook of named sheets; numbers go in numeric cells, other text in inline strings or, as
     * Excel saves it, in the shared-strings part. Empty cells are left out.
     */
    fun write(vararg sheets: Pair<String, List<List<String>>>, shared: Boolean = false): ByteArray {
        // Shared strings in order of use; a cell stores its string's position here, so the first
        // text cell gets 0 and the next gets 1, even when the same text repeats.
        val strings = mutableListOf<String>()
        // A reference is a letter from the column index followed by the 1-based row, so column 2
        // of row 0 gives "C1". A value that parses as a double, like "135.1", becomes a numeric
        // cell, and an empty value gives no cell at all.
        fun cell(ref: String, v: String) = when {
            v.isEmpty() -> ""
            v.toDoubleOrNull() != null -> """<c r="$ref"><v>$v</v></c>"""
            shared -> """<c r="$ref" t="s"><v>${strings.size.also { strings += v }}</v></c>"""
            else -> """<c r="$ref" t="inlineStr"><is><t>$v</t></is></c>"""
        }
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            fun part(name: String, xml: String) { zip.putNextEntry(ZipEntry(name)); zip.write(xml.toByteArray()); zip.closeEntry() }
            part("xl/workbook.xml", "<workbook><sheets>" +
                sheets.withIndex().joinToString("") { (i, s) -> """<sheet name="${s.first}" sheetId="${i + 1}"/>""" } + "</sheets></workbook>")
            sheets.forEachIndexed { i, (_, rows) ->
                part("xl/worksheets/sheet${i + 1}.xml", "<worksheet><sheetData>" + rows.withIndex().joinToString("") { (r, row) ->
                    "<row>" + row.withIndex().joinToString("") { (c, v) -> cell("${'A' + c}${r + 1}", v) } + "</row>"
                } + "</sheetData></worksheet>")
            }
            // This part is written after the sheets so that every string has been collected. It is
            // always present, as an empty <sst></sst> when no cell used it.
            part("xl/sharedStrings.xml", "<sst>" + strings.joinToString("") { "<si><t>$it</t></si>" } + "</sst>")
        }
        // The bytes are read only after use has closed the ZIP stream, because the ZIP directory
        // is written on close.
        return out.toByteArray()
    }
}
