/*
 * Builds workbook files with Workbooks.write, imports them through the app's CollectionViewModel,
 * and checks the ImportResult counts and errors and the stored records. import writes the sheets
 * to a temporary file, clears any earlier import state, starts the import and waits for the Done
 * state. The records getter reads the current list from the view model each time it is used.
 */
package com.cynonor.collector.service

import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import com.cynonor.collector.AppDriver
import com.cynonor.collector.ui.viewmodel.CollectionViewModel
import com.cynonor.collector.ui.viewmodel.CollectionViewModel.ImportUiState
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules ImportService applies to a picked file, through the app's own CollectionViewModel. */
@RunWith(RobolectricTestRunner::class)
class ImportServiceRulesTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = AppDriver()

    @After fun close() = app.close()
    private val vm by lazy { ViewModelProvider(app.activity)[CollectionViewModel::class.java] }
    private val records get() = runBlocking { vm.allRecords.first() }

    private fun import(vararg sheets: Pair<String, List<List<String>>>, shared: Boolean = false): ImportResult {
        val file = tmp.newFile().apply { writeBytes(Workbooks.write(*sheets, shared = shared)) }
        // Clearing first means the wait below can't be met by the previous import's Done state.
        vm.clearImportState()
        vm.importData(Uri.fromFile(file))
        app.waitUntil("import finished") { vm.importState.value is ImportUiState.Done }
        return (vm.importState.value as ImportUiState.Done).result
    }

    @Test
    fun requiredColumnsAreFoundByNameInEitherLanguageAndAMissingOneRefusesTheFile() {
        // The latitude column is missing, so nothing is imported and the single error names it.
        val missing = import("specimens" to listOf(
            listOf("specimen_id", "location_id", "collection_date", "longitude"), listOf("L-01", "L", "2025-06-01", "135.1")))
        assertEquals(0, missing.imported)
        // The error itself is the assertion message, shown if the prefix differs.
        assertTrue(missing.errors.single(), missing.errors.single().startsWith("必須列が見つかりません: latitude\n"))

        // The header cell with surrounding spaces and the Japanese column and sheet names are all
        // accepted.
        val japanese = import("標本" to listOf(
            listOf(" 標本ID ", "地点ID", "採集日", "緯度", "経度", "備考"), listOf("J-01", "J", "2025-06-01", "35.1", "135.1", "和名不詳")))
        assertEquals(ImportResult(1, 0, 0, 0, 0, emptyList()), japanese)
        assertEquals(listOf("J-01" to "和名不詳"), records.map { it.specimenId to it.notes })
    }

    @Test
    fun reimportSkipsKnownSpecimensAndRoutesAndOverwritesValues() {
        // Each file has one specimen, one 水深 value at location R and one route log; only the value
        // differs between the two imports.
        fun file(value: String) = arrayOf(
            "specimens" to listOf(listOf("specimen_id", "location_id", "collection_date", "latitude", "longitude"),
                listOf("R-01", "R", "2025-06-01", "35.1", "135.1")),
            "values" to listOf(listOf("field_label", "location_id", "value"), listOf("水深", "R", value)),
            "route_logs" to listOf(listOf("route_id", "name", "start_time"), listOf("route-1", "朝", "2025-06-01T08:00")))
        assertEquals(ImportResult(1, 0, 0, 1, 1, emptyList()), import(*file("3")))
        // On the second import the known specimen moves from the first count to the second, the
        // fifth count falls to 0, and the fourth stays 1 as the value is written again.
        assertEquals(ImportResult(0, 1, 0, 1, 0, emptyList()), import(*file("5")))

        // Still one record after both imports.
        assertEquals(1, records.size)
        // Exports location R and reads the workbook back, to see what was stored.
        vm.exportSelectedLocations(setOf("R"), includePhotos = false)
        app.waitUntil("exported") { vm.exportState.value is ExportState.Done }
        val sheets = Workbooks.rows((vm.exportState.value as ExportState.Done).file.readBytes())
        // drop(1) removes the header row; the only value row ends in R and 5, the second import's
        // value.
        assertEquals(listOf("水深||text|both|R|5"), sheets.getValue("xl/worksheets/sheet5.xml").drop(1))
        // The sixth sheet holds a single data row after its header.
        assertEquals(1, sheets.getValue("xl/worksheets/sheet6.xml").drop(1).size)
    }

    @Test
    fun readsExcelSavedWorkbooksWithSharedStringsGapsAndSheetsInAnyOrder() {
        // Sheets out of the usual order, a route_points sheet with only its header, shared strings
        // and an empty altitude cell.
        val result = import(
            "route_points" to listOf(listOf("route_id", "latitude", "longitude")),
            "specimens" to listOf(listOf("specimen_id", "location_id", "collection_date", "latitude", "longitude", "altitude_m", "collector"),
                listOf("S-01", "S", "2025-06-01", "35.25", "135.75", "", "山田")),
            shared = true)
        assertEquals(ImportResult(1, 0, 0, 0, 0, emptyList()), result)
        val r = records.single()
        // The empty altitude cell gives null, and the date text becomes a LocalDate.
        assertEquals(listOf("S-01", "S", LocalDate.of(2025, 6, 1), 35.25, 135.75, null, "山田"),
            listOf(r.specimenId, r.locationId, r.collectionDate, r.latitude, r.longitude, r.altitude, r.collectorName))
    }
}
