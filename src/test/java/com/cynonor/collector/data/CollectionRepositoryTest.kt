/*
 * Exercises CollectionRepository through the instance held by the activity's CollectionViewModel,
 * so it runs on the app's real DataStore preferences and Room database. Each test gets a fresh
 * AppDriver, closed in @After. repo is lazy and resolves from the running activity on first use.
 * The cases cover location id formatting and its yearly counter, specimen numbering and saving,
 * translation of legacy label layout names, and upserts of custom field values.
 */
package com.cynonor.collector.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.lifecycle.ViewModelProvider
import com.cynonor.collector.AppDriver
import com.cynonor.collector.domain.model.CustomFieldDef
import com.cynonor.collector.ui.viewmodel.CollectionViewModel
import java.time.Year
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The repository's rules, on the running app's own repository, DataStore and Room database. */
@RunWith(RobolectricTestRunner::class)
class CollectionRepositoryTest {
    private val app = AppDriver()
    private val repo by lazy { ViewModelProvider(app.activity)[CollectionViewModel::class.java].repository }

    @After fun close() = app.close()

    /** Pretends the last location id was handed out in [year]. */
    private suspend fun lastIdYear(year: String) {
        // Reads the private dataStore field by reflection, so the stored counter year can be set
        // without waiting for a year to pass.
        @Suppress("UNCHECKED_CAST")
        val store = CollectionRepository::class.java.getDeclaredField("dataStore")
            .apply { isAccessible = true }.get(repo) as DataStore<Preferences>
        // Only the year marker changes; the stored count stays, which is what the reset-off case
        // below relies on.
        store.edit { it[stringPreferencesKey("loc_counter_year")] = year }
    }

    @Test
    fun locationIdFollowsItsFormatAndCountsOnOrRestartsYearly() = runBlocking {
        // Arguments as these cases show: prefix, separator, year on or off, year format, digits,
        // counter and year. E.g. YY with 2005 gives 05, a counter of 12345 with 4 digits stays
        // whole, and an empty separator joins LOC and 007 directly.
        assertEquals("LOC-2025-0007", repo.buildLocationIdString("LOC", "-", true, "YYYY", 4, 7, 2025))
        assertEquals("AB_05_12345", repo.buildLocationIdString("AB", "_", true, "YY", 4, 12345, 2005))
        assertEquals("LOC007", repo.buildLocationIdString("LOC", "", false, "YY", 3, 7, 2025))

        val y = Year.now().value
        // With fresh app data the first id of the current year uses counter 1 and the defaults
        // LOC, '-', year on and 4 digits.
        assertEquals("LOC-$y-0001", repo.nextLocationId())
        assertEquals("LOC-$y-0002", repo.nextLocationId())
        lastIdYear("2000")
        assertEquals("LOC-$y-0001", repo.nextLocationId())          // a new year restarts the count
        lastIdYear("2000"); repo.saveLocIdCounterResetYearly(false)
        assertEquals("LOC-$y-0002", repo.nextLocationId())          // unless yearly reset is off
        lastIdYear("2000"); repo.saveLocIdCounterResetYearly(true); repo.saveLocIdIncludeYear(false)
        // A blank prefix is saved here, yet the next id still starts with LOC.
        repo.saveLocIdPrefix("  ")
        assertEquals("LOC-0003", repo.nextLocationId())             // or the year is left out
    }

    @Test
    fun specimensGetNumberedIdsWithTheStoredSeparatorAndAreSaved() = runBlocking {
        // Two-digit padding for the specimen number, with longer numbers kept whole; the default
        // '-' joins the two parts.
        assertEquals("LOC-2025-0007-03", repo.buildSpecimenId("LOC-2025-0007", 3))
        assertEquals("LOC-2025-0007-123", repo.buildSpecimenId("LOC-2025-0007", 123))

        // Ids built from now on join the location id and the specimen number with '_', e.g. id_01.
        repo.saveLocIdSeparator("_")
        val session = repo.createLocationSession(35.0, 135.0, null, null, "採集 太郎")
        // buildSpecimenRecord prepares specimen 1 and finalizeSpecimen saves it;
        // addSpecimenToSession then saves specimen 2 with its notes.
        val first = repo.buildSpecimenRecord(session, null, 16f)
        repo.finalizeSpecimen(session, first)
        repo.addSpecimenToSession(session, "メモ")
        val id = session.locationId
        // Specimen 1 keeps the 16f tube diameter and has empty notes; specimen 2 has the notes and
        // no diameter.
        assertEquals(
            listOf(Triple("${id}_01", "", 16f), Triple("${id}_02", "メモ", null)),
            repo.getByLocationId(id).sortedBy { it.specimenNumber }.map { Triple(it.specimenId, it.notes, it.tubeDiameterMm) },
        )
        // Two saves have moved the session's next number from 1 to 3.
        assertEquals(3, session.nextSpecimenNumber)

        // Sites started at the same moment still get ids of their own.
        val ids = List(5) { async(Dispatchers.IO) { repo.createLocationSession(35.0, 135.0, null, null, "採集 太郎").locationId } }
        assertEquals(5, ids.awaitAll().toSet().size)
    }

    @Test
    fun legacyLabelLayoutNamesAreTranslated() = runBlocking {
        // Each name is saved, then read back through labelLayout, which gives the name in use.
        val shown = listOf("portrait", "column", "qr_right", "compact", "row_v").map {
            repo.saveLabelLayout(it)
            repo.labelLayout.first()
        }
        // The legacy names map to simple_v, column_h, simple_h and simple_h, while a current name
        // such as row_v passes through unchanged.
        assertEquals(listOf("simple_v", "column_h", "simple_h", "simple_h", "row_v"), shown)
    }

    @Test
    fun customFieldValueUpsertReusesItsRow() = runBlocking {
        // The definition is saved first, and the values refer to it as def-1.
        repo.saveCustomFieldDef(CustomFieldDef("def-1", "個体数", "匹", "number", "both", 0))
        repo.upsertLocationFieldValue("def-1", "L1", "3")
        repo.upsertSpecimenFieldValue("def-1", "L1", "L1-01", "a")
        val ids = repo.getCustomFieldValuesForLocation("L1").map { it.id }.toSet()
        // A second upsert with the same definition and location, and for the specimen value the
        // same specimen id, updates the existing rows. The row ids stay the same and only the
        // values change.
        repo.upsertLocationFieldValue("def-1", "L1", "4")
        repo.upsertSpecimenFieldValue("def-1", "L1", "L1-01", "b")
        val values = repo.getCustomFieldValuesForLocation("L1")
        assertEquals(ids, values.map { it.id }.toSet())
        // The location value has no specimen id, so it appears as null paired with 4.
        assertEquals(setOf(null to "4", "L1-01" to "b"), values.map { it.specimenId to it.value }.toSet())
    }
}
