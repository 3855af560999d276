/*
 * Round-trips sites through the History export and the import from the document picker. A site
 * with notes containing XML characters, custom field values, a photo and a route is exported both
 * as a bare workbook and as a ZIP with media. The database is then emptied and each file imported,
 * and a re-export must give the same sheets. sheets normalises a workbook for that comparison, and
 * a workbook built with Workbooks.write checks the missing-column error.
 */
package com.cynonor.collector.ui

import android.net.Uri
import com.cynonor.collector.service.Workbooks
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Export of sites from History as XLSX and ZIP, and their import back through the document picker. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExportImportTest {
    @get:Rule val tmp = TemporaryFolder()
    private val seeded by lazy { SeededApp(tmp.root) }
    private val app get() = seeded.app

    @After fun close() = seeded.close()

    /** Selects the [sites] sites on History and exports them; returns the file handed to the share sheet. */
    private fun export(sites: Int, withMedia: Boolean): Uri {
        // Ticks the first [sites] rows of History by index.
        repeat(sites) { seeded.tick(it) }
        app.click("選択した地点をエクスポート")
        app.click(if (withMedia) "メディアを含める" else "Excelのみ")
        var shared: Uri? = null
        // Keeps the first non-null shared Uri seen while polling.
        app.waitUntil("export shared") { seeded.sharedUri()?.also { shared = it } != null }
        return shared!!
    }

    private fun import(uri: Uri, vararg counts: String) {
        app.click("ファイルからインポート")
        seeded.pick(uri)
        // Each summary line must appear before the dialog is dismissed.
        counts.forEach { app.waitForText(it) }
        app.click("OK")
    }

    /** Each sheet's rows in order, media rows without their media id (a new one on import). */
    private fun sheets(xlsx: ByteArray) = Workbooks.rows(xlsx).mapValues { (sheet, rows) ->
        rows.map { if (sheet.matches(Regex(".*sheet[234].xml"))) it.substringAfter('|') else it }.sorted()
    }

    @Test
    fun sitesExportedAsXlsxAndZipComeBackWhenImportedIntoAnEmptiedDatabase() {
        seeded.settings.addCustomFieldDef("水温", "℃", "number", "location")
        seeded.settings.addCustomFieldDef("体長", "mm", "number", "specimen")
        // Waits for both definitions to be stored, because their ids are needed below.
        app.waitUntil("fields defined") { seeded.settings.allCustomFieldDefs.value.size == 2 }
        val defs = seeded.settings.allCustomFieldDefs.value.associateBy { it.label }
        seeded.site(35.0, 135.0, "B1")
        // The notes hold &, < and >, which must pass through the workbook's XML unchanged for the
        // re-export to match.
        val (a1) = seeded.site(35.5, 135.5, "A1 & <胸部に斑>", "A2")
        seeded.collection.saveLocationFieldValue(defs.getValue("水温").id, "18.5")
        seeded.collection.saveSpecimenFieldValue(defs.getValue("体長").id, a1.specimenId, "42")
        // The name and bytes are kept so the photo can be found by name in each ZIP and compared
        // byte for byte.
        val photo = seeded.photo(a1.specimenId).let { it.name to it.readBytes() }
        seeded.route("朝のルート", 35.50 to 135.50, 35.51 to 135.51, 35.52 to 135.52)

        app.click("地点情報")
        val xlsxUri = export(2, withMedia = false)
        val zipUri = export(2, withMedia = true)
        val xlsx = sheets(seeded.bytes(xlsxUri))
        val zip = Workbooks.entries(seeded.bytes(zipUri))
        // specimens, values, route logs and points with their header rows; the photo beside the workbook
        assertEquals(listOf(4, 1, 3, 2, 4), listOf(1, 2, 5, 6, 7).map { xlsx.getValue("xl/worksheets/sheet$it.xml").size })
        assertArrayEquals(photo.second, zip.getValue("media/${photo.first}"))

        // Emptying the database leaves History showing its no-records text.
        seeded.emptyDatabase()
        app.waitForText("記録がありません")
        import(xlsxUri, "標本: 3件 取り込み / 0件 スキップ", "メディア: 0件", "項目値: 2件", "ルートログ: 1件")
        // The re-exported workbook equals the first once media ids are dropped and rows are
        // sorted.
        assertEquals(xlsx, sheets(seeded.bytes(export(2, withMedia = false))))

        seeded.emptyDatabase()
        import(zipUri, "標本: 3件 取り込み / 0件 スキップ", "メディア: 1件", "項目値: 2件", "ルートログ: 1件")
        val again = Workbooks.entries(seeded.bytes(export(2, withMedia = true)))
        // The ZIP holds the workbook as records.xlsx, with the media files beside it.
        assertEquals(sheets(zip.getValue("records.xlsx")), sheets(again.getValue("records.xlsx")))
        assertArrayEquals(photo.second, again.getValue("media/${photo.first}"))

        // This workbook has every column but latitude; longitude 135.1 becomes a numeric cell and
        // the other values become inline strings.
        val broken = File(tmp.root, "broken.xlsx").apply {
            writeBytes(Workbooks.write("specimens" to listOf(
                listOf("specimen_id", "location_id", "collection_date", "longitude"), listOf("X-01", "X", "2025-06-01", "135.1"))))
        }
        import(Uri.fromFile(broken), "必須列が見つかりません: latitude")
    }
}
