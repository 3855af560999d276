package com.cynonor.collector.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.cynonor.collector.data.local.CollectionRecordDao
import com.cynonor.collector.data.local.CollectionRecordEntity
import com.cynonor.collector.data.local.CustomFieldDefDao
import com.cynonor.collector.data.local.CustomFieldDefEntity
import com.cynonor.collector.data.local.CustomFieldValueDao
import com.cynonor.collector.data.local.SpecimenPhotoDao
import com.cynonor.collector.data.local.SpecimenPhotoEntity
import com.cynonor.collector.data.remote.FirestoreDataSource
import com.cynonor.collector.domain.model.CollectionRecord
import com.cynonor.collector.domain.model.CustomFieldDef
import com.cynonor.collector.domain.model.CustomFieldValue
import com.cynonor.collector.domain.model.LocationSession
import com.cynonor.collector.domain.model.SpecimenPhoto
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.Year
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Single entry point for collection records, photos, custom fields and settings. Local DAO writes
 * always happen before any Firestore call. Only collection records are uploaded; photos, custom
 * fields and settings are handled locally in this class.
 */
@Singleton
class CollectionRepository @Inject constructor(
    private val dao: CollectionRecordDao,
    private val photoDao: SpecimenPhotoDao,
    private val customFieldDefDao: CustomFieldDefDao,
    private val customFieldValueDao: CustomFieldValueDao,
    private val firestore: FirestoreDataSource,
    private val dataStore: DataStore<Preferences>
) {
    val allRecords: Flow<List<CollectionRecord>> = dao.getAllFlow()
        .map { list -> list.map { it.toDomain() } }

    /**
     * Limited to the 50 rows the DAO returns for this query.
     */
    val recentRecords: Flow<List<CollectionRecord>> = dao.getRecentFlow(50)
        .map { list -> list.map { it.toDomain() } }

    /** Maps a photo list to the photo with the smallest takenAt for each location. */
    val firstPhotoByLocation: Flow<Map<String, SpecimenPhoto>> = photoDao.getAllPhotosFlow()
        // groupBy never makes empty groups, so the !! cannot throw; on equal takenAt the
        // earliest-listed photo wins.
        .map { value -> value.groupBy { it.locationId }
            .mapValues { (_, p) -> p.minByOrNull { it.takenAt }!!.toDomain() } }

    suspend fun getAllRecordsOnce(): List<CollectionRecord> =
        dao.getAll().map { it.toDomain() }

    fun getPhotosForLocationFlow(locationId: String): Flow<List<SpecimenPhoto>> =
        photoDao.getByLocationIdFlow(locationId).map { list -> list.map { it.toDomain() } }

    suspend fun getPhotosByLocationId(locationId: String): List<SpecimenPhoto> =
        photoDao.getByLocationId(locationId).map { it.toDomain() }

    companion object {
        val KEY_COLLECTOR_NAME                = stringPreferencesKey("collector_name")
        val KEY_TAPE_WIDTH                    = intPreferencesKey("tape_width_mm")
        val KEY_PRINTER_MAC                   = stringPreferencesKey("printer_mac_address")
        val KEY_PRINTER_LOCAL_NAME            = stringPreferencesKey("printer_local_name")
        val KEY_PRINTER_MODEL                 = stringPreferencesKey("printer_model")
        private val KEY_LOC_YEAR              = stringPreferencesKey("loc_counter_year")
        /**
         * Counter state for nextLocationId. The year is kept as a string and compared with the
         * current year's string form. Both keys are private, so only nextLocationId writes them.
         */
        private val KEY_LOC_COUNTER           = intPreferencesKey("loc_counter_value")
        // Location ID format preferences
        val KEY_LOC_PREFIX                    = stringPreferencesKey("loc_id_prefix")
        val KEY_LOC_SEPARATOR                 = stringPreferencesKey("loc_id_separator")
        val KEY_LOC_INCLUDE_YEAR              = booleanPreferencesKey("loc_id_include_year")
        val KEY_LOC_YEAR_DIGITS               = stringPreferencesKey("loc_id_year_digits") // "YYYY" or "YY"
        val KEY_LOC_COUNTER_DIGITS            = intPreferencesKey("loc_id_counter_digits")
        val KEY_LOC_COUNTER_RESET_YEARLY      = booleanPreferencesKey("loc_id_reset_yearly")
        val KEY_PRINT_MODE_IMMEDIATE          = booleanPreferencesKey("print_mode_immediate")
        val KEY_LABEL_PORTRAIT                = booleanPreferencesKey("label_portrait")
        val KEY_LABEL_FONT_SCALE              = floatPreferencesKey("label_font_scale")
        val KEY_LABEL_LAYOUT                  = stringPreferencesKey("label_layout")
        val KEY_LABEL_LENGTH_MM               = intPreferencesKey("label_length_mm")
        val KEY_LABEL_FONT_FAMILY             = stringPreferencesKey("label_font_family")
        val KEY_LABEL_FONT_BOLD               = booleanPreferencesKey("label_font_bold")
        val KEY_LABEL_SHOW_QR                 = booleanPreferencesKey("label_show_qr")
        val KEY_LABEL_SHOW_DATE               = booleanPreferencesKey("label_show_date")
        val KEY_LABEL_SHOW_LOCATION           = booleanPreferencesKey("label_show_location")
        val KEY_LABEL_SHOW_NOTES              = booleanPreferencesKey("label_show_notes")
        val KEY_LABEL_SHOW_COLLECTOR          = booleanPreferencesKey("label_show_collector")
        val KEY_LABEL_SHOW_COORDINATES        = booleanPreferencesKey("label_show_coordinates")
        val KEY_CUT_MODE                      = stringPreferencesKey("cut_mode")
        // Element tuning — scale
        val KEY_ELEM_ID_SCALE                 = floatPreferencesKey("elem_id_scale")
        val KEY_ELEM_DATE_SCALE               = floatPreferencesKey("elem_date_scale")
        val KEY_ELEM_LOCATION_SCALE           = floatPreferencesKey("elem_location_scale")
        val KEY_ELEM_COLLECTOR_SCALE          = floatPreferencesKey("elem_collector_scale")
        val KEY_ELEM_NOTES_SCALE              = floatPreferencesKey("elem_notes_scale")
        // Element tuning — weight
        val KEY_ELEM_ID_WEIGHT               = floatPreferencesKey("elem_id_weight")
        val KEY_ELEM_DATE_WEIGHT             = floatPreferencesKey("elem_date_weight")
        val KEY_ELEM_LOCATION_WEIGHT         = floatPreferencesKey("elem_location_weight")
        val KEY_ELEM_COLLECTOR_WEIGHT        = floatPreferencesKey("elem_collector_weight")
        val KEY_ELEM_NOTES_WEIGHT            = floatPreferencesKey("elem_notes_weight")
        val KEY_ELEM_QR_WEIGHT               = floatPreferencesKey("elem_qr_weight")
        // Map
        val KEY_MAP_TILE_SOURCE               = stringPreferencesKey("map_tile_source")
        val KEY_MAP_PIN_STYLE                 = stringPreferencesKey("map_pin_style")
        val KEY_SHOW_THUMBNAILS              = booleanPreferencesKey("show_thumbnails")
        // HandsFree / Voice
        val KEY_HF_ENABLED                   = booleanPreferencesKey("hf_enabled")
        val KEY_HF_SCREEN_LOCK              = booleanPreferencesKey("hf_screen_lock")
        val KEY_HF_VOICE_RESPONSE           = booleanPreferencesKey("hf_voice_response")
        val KEY_HF_WAKE_WORD                = stringPreferencesKey("hf_wake_word")
        val KEY_HF_LANGUAGE                 = stringPreferencesKey("hf_language")
        val KEY_HF_REQUIRE_WAKE_WORD        = booleanPreferencesKey("hf_require_wake_word")
        // Tube diameter
        val KEY_TUBE_DIAMETER_DEFAULT        = floatPreferencesKey("tube_diameter_default")
        val KEY_TUBE_PRESET_1               = floatPreferencesKey("tube_preset_1")
        val KEY_TUBE_PRESET_2               = floatPreferencesKey("tube_preset_2")
        val KEY_TUBE_PRESET_3               = floatPreferencesKey("tube_preset_3")
    }

    /**
     * Each settings flow re-emits whenever any DataStore value changes. It yields its default
     * until the key has been saved once.
     */
    val collectorName: Flow<String> = dataStore.data.map { prefs ->
        prefs[KEY_COLLECTOR_NAME] ?: ""
    }

    // Printer settings
    // A missing key gives 36; stored ints reach collectors without bounds adjustment.
    val tapeWidthMm: Flow<Int> = dataStore.data.map { prefs ->
        prefs[KEY_TAPE_WIDTH] ?: 36
    }
    val printerMac: Flow<String> = dataStore.data.map { prefs ->
        prefs[KEY_PRINTER_MAC] ?: ""
    }
    val printerLocalName: Flow<String> = dataStore.data.map { prefs ->
        prefs[KEY_PRINTER_LOCAL_NAME] ?: ""
    }
    // When no model is stored, the hard-coded default model string is emitted instead.
    val printerModel: Flow<String> = dataStore.data.map { prefs ->
        prefs[KEY_PRINTER_MODEL] ?: "PT_P910BT"
    }
    val printerName: Flow<String> = dataStore.data.map { prefs ->
        // The local name wins, then the MAC, then an empty string, so a printer saved without a
        // name still shows its address.
        prefs[CollectionRepository.KEY_PRINTER_LOCAL_NAME]
            ?: prefs[CollectionRepository.KEY_PRINTER_MAC]
            ?: ""
    }

    val printModeImmediate: Flow<Boolean> = dataStore.data.map { prefs ->
        // A missing key means the flag was never saved, so it reads as false.
        prefs[KEY_PRINT_MODE_IMMEDIATE] ?: false
    }
    val labelPortrait: Flow<Boolean> = dataStore.data.map { prefs ->
        // A missing KEY_LABEL_PORTRAIT reads as false, so every snapshot still emits a value.
        prefs[KEY_LABEL_PORTRAIT] ?: false
    }
    val labelFontScale: Flow<Float> = dataStore.data.map { prefs ->
        prefs[KEY_LABEL_FONT_SCALE] ?: 1.0f
    }
    val labelLayout: Flow<String> = dataStore.data.map { value ->
        // An unset layout becomes "auto_h", which the mapping below passes through.
        val raw = value[CollectionRepository.KEY_LABEL_LAYOUT] ?: "auto_h"
        // Translates a few stored layout names; other values pass through unchanged.
        val mapped = when (raw) {
            "portrait"  -> "simple_v"
            "column"    -> "column_h"
            "qr_right"  -> "simple_h"
            "compact"   -> "simple_h"
            else        -> raw
        }
        // Collectors never see the four translated names, only their replacements.
        mapped
    }
    val labelLengthMm: Flow<Int> = dataStore.data.map { prefs ->
        // Absent key yields 70; stored values pass through without any range check.
        prefs[KEY_LABEL_LENGTH_MM] ?: 70
    }
    val labelFontFamily: Flow<String> = dataStore.data.map { prefs ->
        // Absent key yields an empty string, so downstream never receives null.
        prefs[KEY_LABEL_FONT_FAMILY] ?: ""
    }
    val labelFontBold: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[KEY_LABEL_FONT_BOLD] ?: false
    }
    val labelShowQr: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[KEY_LABEL_SHOW_QR] ?: true
    }
    val labelShowDate: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[KEY_LABEL_SHOW_DATE] ?: true
    }
    val labelShowLocation: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[KEY_LABEL_SHOW_LOCATION] ?: true
    }
    val labelShowNotes: Flow<Boolean> = dataStore.data.map { prefs ->
        // A missing key counts as true, so notes show until explicitly turned off.
        prefs[KEY_LABEL_SHOW_NOTES] ?: true
    }
    val cutMode: Flow<String> = dataStore.data.map { prefs ->
        // An unset key falls back to "half"; stored strings pass through unchecked.
        prefs[KEY_CUT_MODE] ?: "half"
    }
    val labelShowCollector: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[KEY_LABEL_SHOW_COLLECTOR] ?: true
    }
    val labelShowCoordinates: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[KEY_LABEL_SHOW_COORDINATES] ?: true
    }

    val mapTileSource: Flow<String> = dataStore.data.map { prefs ->
        // An unset key falls back to "MAPNIK"; any stored string is emitted as is.
        prefs[KEY_MAP_TILE_SOURCE] ?: "MAPNIK"
    }
    val mapPinStyle: Flow<String> = dataStore.data.map { prefs ->
        prefs[KEY_MAP_PIN_STYLE] ?: "default"
    }
    val showThumbnails: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[KEY_SHOW_THUMBNAILS] ?: true
    }

    // HandsFree / Voice Flows
    val hfEnabled: Flow<Boolean> = dataStore.data.map { it[KEY_HF_ENABLED] ?: false }
    val hfScreenLock: Flow<Boolean> = dataStore.data.map { it[KEY_HF_SCREEN_LOCK] ?: true }
    val hfVoiceResponse: Flow<Boolean> = dataStore.data.map { it[KEY_HF_VOICE_RESPONSE] ?: true }
    val hfWakeWord: Flow<String> = dataStore.data.map { it[KEY_HF_WAKE_WORD] ?: "れこちゃん" }
    // "ja" is used until the language key is first written.
    val hfLanguage: Flow<String> = dataStore.data.map { it[KEY_HF_LANGUAGE] ?: "ja" }
    // An unset key means the wake word is required, not optional.
    val hfRequireWakeWord: Flow<Boolean> = dataStore.data.map { it[KEY_HF_REQUIRE_WAKE_WORD] ?: true }

    // Tube diameter
    // An unset key yields 0f, so zero stands for "no default chosen".
    val tubeDiameterDefault: Flow<Float> = dataStore.data.map { it[KEY_TUBE_DIAMETER_DEFAULT] ?: 0f }
    val tubePreset1: Flow<Float> = dataStore.data.map { it[KEY_TUBE_PRESET_1] ?: 10f }
    // An unset key falls back to 16f, unlike preset 1's 10f.
    val tubePreset2: Flow<Float> = dataStore.data.map { it[KEY_TUBE_PRESET_2] ?: 16f }
    val tubePreset3: Flow<Float> = dataStore.data.map { it[KEY_TUBE_PRESET_3] ?: 25f }

    // Element tuning — scale & weight
    val elemIdScale:          Flow<Float> = dataStore.data.map { it[KEY_ELEM_ID_SCALE]     ?: 1.2f }
    val elemIdWeight:         Flow<Float> = dataStore.data.map { it[KEY_ELEM_ID_WEIGHT]    ?: 1.5f }
    val elemDateScale:        Flow<Float> = dataStore.data.map { it[KEY_ELEM_DATE_SCALE]   ?: 0.85f }
    val elemDateWeight:       Flow<Float> = dataStore.data.map { it[KEY_ELEM_DATE_WEIGHT]  ?: 1.0f }
    val elemLocationScale:    Flow<Float> = dataStore.data.map { it[KEY_ELEM_LOCATION_SCALE]  ?: 0.85f }
    // Unset location weight gives 1.2, not the 1.0 default of collector and notes weights.
    val elemLocationWeight:   Flow<Float> = dataStore.data.map { it[KEY_ELEM_LOCATION_WEIGHT] ?: 1.2f }
    val elemCollectorScale:   Flow<Float> = dataStore.data.map { it[KEY_ELEM_COLLECTOR_SCALE]  ?: 0.85f }
    val elemCollectorWeight:  Flow<Float> = dataStore.data.map { it[KEY_ELEM_COLLECTOR_WEIGHT] ?: 1.0f }
    // Notes default to 0.8, smaller than the 0.85 used for location and collector scales.
    val elemNotesScale:       Flow<Float> = dataStore.data.map { it[KEY_ELEM_NOTES_SCALE]  ?: 0.8f }
    val elemNotesWeight:      Flow<Float> = dataStore.data.map { it[KEY_ELEM_NOTES_WEIGHT] ?: 1.0f }
    // A missing key falls back to 1.5f, so downstream never sees null.
    val elemQrWeight:         Flow<Float> = dataStore.data.map { it[KEY_ELEM_QR_WEIGHT]    ?: 1.5f }

    // Location ID format
    val locIdPrefix: Flow<String> = dataStore.data.map { prefs -> prefs[KEY_LOC_PREFIX] ?: "LOC" }
    val locIdSeparator: Flow<String> = dataStore.data.map { prefs -> prefs[KEY_LOC_SEPARATOR] ?: "-" }
    val locIdIncludeYear: Flow<Boolean> = dataStore.data.map { prefs -> prefs[KEY_LOC_INCLUDE_YEAR] ?: true }
    val locIdYearDigits: Flow<String> = dataStore.data.map { prefs -> prefs[KEY_LOC_YEAR_DIGITS] ?: "YYYY" }
    val locIdCounterDigits: Flow<Int> = dataStore.data.map { prefs -> prefs[KEY_LOC_COUNTER_DIGITS] ?: 4 }
    val locIdCounterResetYearly: Flow<Boolean> = dataStore.data.map { prefs -> prefs[KEY_LOC_COUNTER_RESET_YEARLY] ?: true }

    suspend fun saveCollectorName(name: String) {
        dataStore.edit { prefs -> prefs[KEY_COLLECTOR_NAME] = name }
    }

    suspend fun saveTapeWidth(mm: Int) {
        dataStore.edit { prefs -> prefs[KEY_TAPE_WIDTH] = mm }
    }

    suspend fun savePrinterMac(mac: String) {
        dataStore.edit { prefs -> prefs[KEY_PRINTER_MAC] = mac }
    }

    suspend fun savePrinterLocalName(name: String) {
        dataStore.edit { prefs -> prefs[KEY_PRINTER_LOCAL_NAME] = name }
    }

    suspend fun savePrinterModel(model: String) {
        dataStore.edit { prefs -> prefs[KEY_PRINTER_MODEL] = model }
    }

    suspend fun savePrintModeImmediate(immediate: Boolean) {
        dataStore.edit { prefs -> prefs[KEY_PRINT_MODE_IMMEDIATE] = immediate }
    }

    suspend fun saveLabelPortrait(portrait: Boolean) {
        dataStore.edit { prefs -> prefs[KEY_LABEL_PORTRAIT] = portrait }
    }

    suspend fun saveLabelFontScale(scale: Float) {
        dataStore.edit { prefs -> prefs[KEY_LABEL_FONT_SCALE] = scale }
    }

    suspend fun saveLabelLayout(layout: String) {
        dataStore.edit { prefs -> prefs[KEY_LABEL_LAYOUT] = layout }
    }

    suspend fun saveLabelLengthMm(mm: Int) {
        dataStore.edit { prefs -> prefs[KEY_LABEL_LENGTH_MM] = mm }
    }

    suspend fun saveLabelFontFamily(family: String) {
        dataStore.edit { prefs -> prefs[KEY_LABEL_FONT_FAMILY] = family }
    }

    suspend fun saveLabelFontBold(bold: Boolean) {
        dataStore.edit { prefs -> prefs[KEY_LABEL_FONT_BOLD] = bold }
    }

    suspend fun saveLabelShowQr(show: Boolean) {
        dataStore.edit { prefs -> prefs[KEY_LABEL_SHOW_QR] = show }
    }

    suspend fun saveLabelShowDate(show: Boolean) {
        dataStore.edit { prefs -> prefs[KEY_LABEL_SHOW_DATE] = show }
    }

    suspend fun saveLabelShowLocation(show: Boolean) {
        dataStore.edit { prefs -> prefs[KEY_LABEL_SHOW_LOCATION] = show }
    }

    suspend fun saveLabelShowNotes(show: Boolean) {
        dataStore.edit { prefs -> prefs[KEY_LABEL_SHOW_NOTES] = show }
    }

    suspend fun saveCutMode(mode: String) {
        dataStore.edit { prefs -> prefs[KEY_CUT_MODE] = mode }
    }

    suspend fun saveLabelShowCollector(show: Boolean) {
        dataStore.edit { prefs -> prefs[KEY_LABEL_SHOW_COLLECTOR] = show }
    }

    suspend fun saveLabelShowCoordinates(show: Boolean) {
        dataStore.edit { prefs -> prefs[KEY_LABEL_SHOW_COORDINATES] = show }
    }

    suspend fun saveElemIdScale(v: Float)          { dataStore.edit { it[KEY_ELEM_ID_SCALE]         = v } }
    suspend fun saveElemIdWeight(v: Float)          { dataStore.edit { it[KEY_ELEM_ID_WEIGHT]        = v } }
    suspend fun saveElemDateScale(v: Float)         { dataStore.edit { it[KEY_ELEM_DATE_SCALE]       = v } }
    suspend fun saveElemDateWeight(v: Float)        { dataStore.edit { it[KEY_ELEM_DATE_WEIGHT]      = v } }
    suspend fun saveElemLocationScale(v: Float)     { dataStore.edit { it[KEY_ELEM_LOCATION_SCALE]   = v } }
    suspend fun saveElemLocationWeight(v: Float)    { dataStore.edit { it[KEY_ELEM_LOCATION_WEIGHT]  = v } }
    suspend fun saveElemCollectorScale(v: Float)    { dataStore.edit { it[KEY_ELEM_COLLECTOR_SCALE]  = v } }
    suspend fun saveElemCollectorWeight(v: Float)   { dataStore.edit { it[KEY_ELEM_COLLECTOR_WEIGHT] = v } }
    suspend fun saveElemNotesScale(v: Float)        { dataStore.edit { it[KEY_ELEM_NOTES_SCALE]      = v } }
    suspend fun saveElemNotesWeight(v: Float)       { dataStore.edit { it[KEY_ELEM_NOTES_WEIGHT]     = v } }
    suspend fun saveElemQrWeight(v: Float)          { dataStore.edit { it[KEY_ELEM_QR_WEIGHT]        = v } }

    suspend fun saveLocIdPrefix(v: String)          { dataStore.edit { it[KEY_LOC_PREFIX]           = v } }
    suspend fun saveLocIdSeparator(v: String)       { dataStore.edit { it[KEY_LOC_SEPARATOR]        = v } }
    suspend fun saveLocIdIncludeYear(v: Boolean)    { dataStore.edit { it[KEY_LOC_INCLUDE_YEAR]     = v } }
    suspend fun saveLocIdYearDigits(v: String)      { dataStore.edit { it[KEY_LOC_YEAR_DIGITS]      = v } }
    suspend fun saveLocIdCounterDigits(v: Int)      { dataStore.edit { it[KEY_LOC_COUNTER_DIGITS]   = v } }
    suspend fun saveLocIdCounterResetYearly(v: Boolean) { dataStore.edit { it[KEY_LOC_COUNTER_RESET_YEARLY] = v } }

    suspend fun saveMapTileSource(source: String) {
        dataStore.edit { prefs -> prefs[KEY_MAP_TILE_SOURCE] = source }
    }

    suspend fun saveMapPinStyle(style: String) {
        dataStore.edit { prefs -> prefs[KEY_MAP_PIN_STYLE] = style }
    }

    suspend fun saveShowThumbnails(show: Boolean) {
        dataStore.edit { prefs -> prefs[KEY_SHOW_THUMBNAILS] = show }
    }

    // HandsFree / Voice save functions
    suspend fun saveHfEnabled(v: Boolean)             { dataStore.edit { it[KEY_HF_ENABLED]             = v } }
    suspend fun saveHfScreenLock(v: Boolean)          { dataStore.edit { it[KEY_HF_SCREEN_LOCK]        = v } }
    suspend fun saveHfVoiceResponse(v: Boolean)       { dataStore.edit { it[KEY_HF_VOICE_RESPONSE]     = v } }
    suspend fun saveHfWakeWord(v: String)             { dataStore.edit { it[KEY_HF_WAKE_WORD]          = v } }
    suspend fun saveHfLanguage(v: String)             { dataStore.edit { it[KEY_HF_LANGUAGE]           = v } }
    suspend fun saveHfRequireWakeWord(v: Boolean)     { dataStore.edit { it[KEY_HF_REQUIRE_WAKE_WORD]  = v } }

    // Tube diameter save functions
    suspend fun saveTubeDiameterDefault(v: Float)     { dataStore.edit { it[KEY_TUBE_DIAMETER_DEFAULT] = v } }
    suspend fun saveTubePreset1(v: Float)             { dataStore.edit { it[KEY_TUBE_PRESET_1]         = v } }
    suspend fun saveTubePreset2(v: Float)             { dataStore.edit { it[KEY_TUBE_PRESET_2]         = v } }
    suspend fun saveTubePreset3(v: Float)             { dataStore.edit { it[KEY_TUBE_PRESET_3]         = v } }

    // ─── Location ID generation ──────────────────────────────────────────────

    suspend fun nextLocationId(): String {
        // One snapshot supplies every format option, so a single ID never mixes old and new
        // settings.
        val prefs = dataStore.data.first()
        val currentYear = Year.now().value
        val currentYearStr = currentYear.toString()
        // A blank or whitespace-only prefix falls back to "LOC" here.
        val prefix = (prefs[KEY_LOC_PREFIX] ?: "LOC").trim().ifBlank { "LOC" }
        // The separator is used as stored, untrimmed. An empty one joins the parts directly, e.g.
        // "LOC20250007".
        val separator = prefs[KEY_LOC_SEPARATOR] ?: "-"
        val includeYear = prefs[KEY_LOC_INCLUDE_YEAR] ?: true
        val yearDigitsOpt = prefs[KEY_LOC_YEAR_DIGITS] ?: "YYYY"
        val counterDigits = prefs[KEY_LOC_COUNTER_DIGITS] ?: 4
        val resetYearly = prefs[KEY_LOC_COUNTER_RESET_YEARLY] ?: true
        val storedYear = prefs[KEY_LOC_YEAR] ?: ""

        // The counter restarts at 1 only when the year is part of the ID, yearly reset is on, and
        // the stored year differs from the current one. In every other case it continues. Example:
        // stored "2024" with counter 37, now 2025, gives 1; with includeYear off it gives 38. A
        // missing stored year on first use also takes the restart branch.
        val nextCounter = if (!includeYear || !resetYearly || storedYear == currentYearStr) {
            (prefs[KEY_LOC_COUNTER] ?: 0) + 1
        } else {
            1
        }

        // The current year is stored on every call, even when the year is left out of the ID.
        // Enabling the year later in the same calendar year therefore continues the running
        // counter instead of restarting it.
        // Year and counter are written in one call, so one edit stores them together.
        dataStore.edit { p ->
            p[KEY_LOC_YEAR] = currentYearStr
            p[KEY_LOC_COUNTER] = nextCounter
        }

        return buildLocationIdString(prefix, separator, includeYear, yearDigitsOpt, counterDigits, nextCounter, currentYear)
    }

    fun buildLocationIdString(
        prefix: String,
        separator: String,
        includeYear: Boolean,
        yearDigits: String,
        counterDigits: Int,
        counter: Int,
        year: Int
    ): String {
        // Only the exact string "YY" shortens the year; any other value gives the full year.
        // rem(100) plus padding keeps two digits, e.g. 2005 gives "05" and 2025 gives "25".
        val yearStr = if (yearDigits == "YY") year.rem(100).toString().padStart(2, '0') else year.toString()
        // padStart never truncates. With counterDigits 4, 7 becomes "0007" but 12345 stays
        // "12345". A counterDigits of zero or less adds no padding.
        val counterStr = counter.toString().padStart(counterDigits, '0')
        // With the defaults, "LOC", "-", year 2025 and counter 7 give "LOC-2025-0007". Without the
        // year they give "LOC-0007".
        return if (includeYear) "$prefix$separator$yearStr$separator$counterStr"
        else "$prefix$separator$counterStr"
    }

    /**
     * locationId and separator become part of the format pattern itself, so they must not contain
     * '%'. The number is zero-padded to at least two digits: "LOC-2025-0007" with 3 gives
     * "LOC-2025-0007-03", and with 123 gives "LOC-2025-0007-123".
     */
    fun buildSpecimenId(locationId: String, specimenNumber: Int, separator: String = "-"): String =
        "$locationId$separator%02d".format(specimenNumber)

    // ─── CRUD ────────────────────────────────────────────────────────────────

    suspend fun saveRecord(record: CollectionRecord) {
        // Save locally first (offline-first)
        dao.insert(CollectionRecordEntity.fromDomain(record))
        // Attempt cloud sync
        try {
            // The local insert has already completed, so an exception here can only leave the row
            // unsynced. markSynced is reached only when upsert returns normally. Signing in first
            // keeps the record out of the shared "anonymous" document.
            firestore.ensureSignedIn()
            firestore.upsert(record)
            dao.markSynced(record.id)
        } catch (_: Exception) {
            // Stays unsynced; syncUnsynced() picks it up later
        }
    }

    suspend fun updateRecord(record: CollectionRecord) {
        // The local row is forced to synced = false, so that if the upload below fails,
        // syncUnsynced picks it up again. markSynced runs only after upsert returns without
        // throwing.
        dao.update(CollectionRecordEntity.fromDomain(record.copy(synced = false)))
        try {
            firestore.ensureSignedIn()
            firestore.upsert(record)
            dao.markSynced(record.id)
        } catch (_: Exception) {}
    }

    suspend fun getById(id: String): CollectionRecord? =
        dao.getById(id)?.toDomain()

    suspend fun deleteRecord(record: CollectionRecord) {
        // Removes only the local row; no Firestore call is made here.
        dao.delete(CollectionRecordEntity.fromDomain(record))
    }

    suspend fun getByLocationId(locationId: String): List<CollectionRecord> =
        dao.getByLocationId(locationId).map { it.toDomain() }

    suspend fun deleteByLocationId(locationId: String) {
        // Record rows go first, then photo rows for the same location. Only database rows are
        // removed; unlike deletePhoto, no image files are deleted here.
        dao.deleteByLocationId(locationId)
        photoDao.deleteByLocationId(locationId)
    }

    suspend fun updateLocationCollector(locationId: String, collectorName: String) {
        // Rewrites the collector on every local record of the location; no Firestore call is made
        // here.
        dao.updateCollectorByLocationId(locationId, collectorName)
    }

    // ─── Photos ──────────────────────────────────────────────────────────────

    suspend fun savePhoto(photo: SpecimenPhoto) {
        photoDao.insert(SpecimenPhotoEntity.fromDomain(photo))
    }

    suspend fun deletePhoto(photo: SpecimenPhoto) {
        // The row goes before the file. File.delete returns false instead of throwing when the
        // file is missing, and that result is ignored.
        photoDao.delete(SpecimenPhotoEntity.fromDomain(photo))
        // Delete the actual file
        File(photo.filePath).delete()
    }

    suspend fun updatePhotoTag(photoId: String, specimenId: String?) {
        photoDao.updateTag(photoId, specimenId)
    }

    fun getMediaByTypeFlow(locationId: String, mediaType: String): Flow<List<SpecimenPhoto>> =
        photoDao.getByLocationIdAndTypeFlow(locationId, mediaType).map { list -> list.map { it.toDomain() } }

    // ─── Custom Field Definitions ────────────────────────────────────────────

    val allCustomFieldDefs: Flow<List<CustomFieldDef>> =
        customFieldDefDao.getAllFlow().map { list -> list.map { it.toDomain() } }

    suspend fun getAllCustomFieldDefsOnce(): List<CustomFieldDef> =
        customFieldDefDao.getAll().map { it.toDomain() }

    suspend fun saveCustomFieldDef(def: CustomFieldDef) {
        customFieldDefDao.insert(CustomFieldDefEntity.fromDomain(def))
    }

    suspend fun deleteCustomFieldDef(def: CustomFieldDef) {
        // Values that belong to the definition are deleted with it, so none are left pointing at a
        // removed field.
        customFieldDefDao.deleteById(def.id)
        customFieldValueDao.deleteByFieldDefId(def.id)
    }

    // ─── Custom Field Values ─────────────────────────────────────────────────

    fun getCustomFieldValuesForLocationFlow(locationId: String): Flow<List<CustomFieldValue>> =
        customFieldValueDao.getByLocationIdFlow(locationId).map { list -> list.map { it.toDomain() } }

    fun getCustomFieldValuesForSpecimenFlow(specimenId: String): Flow<List<CustomFieldValue>> =
        customFieldValueDao.getBySpecimenIdFlow(specimenId).map { list -> list.map { it.toDomain() } }

    suspend fun upsertSpecimenFieldValue(fieldDefId: String, locationId: String, specimenId: String, value: String) {
        // A fresh UUID is passed on every call; the DAO keeps the id of an existing row for the
        // same field, specimen and location and uses the new one only when there is none.
        customFieldValueDao.upsertSpecimenValue(UUID.randomUUID().toString(), fieldDefId, locationId, specimenId, value)
    }

    suspend fun upsertLocationFieldValue(fieldDefId: String, locationId: String, value: String) {
        // As above, the new UUID is used only when the location has no value for this field yet.
        customFieldValueDao.upsertLocationValue(UUID.randomUUID().toString(), fieldDefId, locationId, value)
    }

    suspend fun getCustomFieldValuesForLocation(locationId: String): List<CustomFieldValue> =
        customFieldValueDao.getByLocationId(locationId).map { it.toDomain() }

    suspend fun getAllCustomFieldValuesOnce(): List<CustomFieldValue> =
        customFieldValueDao.getAll().map { it.toDomain() }

    // ─── Sync ────────────────────────────────────────────────────────────────

    /** Pushes all unsynced records to Firestore and marks them synced. */
    suspend fun syncUnsynced() {
        val unsynced = dao.getUnsynced().map { it.toDomain() }
        // With nothing pending this returns before ensureSignedIn, so no sign-in or network call
        // happens.
        if (unsynced.isEmpty()) return
        firestore.ensureSignedIn()
        // Exceptions from sign-in or the batch propagate to the caller, and then no record is
        // marked synced. Rows are marked one by one only after the whole batch has returned.
        firestore.batchUpsert(unsynced)
        unsynced.forEach { dao.markSynced(it.id) }
    }

    // ─── Location session helpers ─────────────────────────────────────────────

    suspend fun createLocationSession(
        latitude: Double,
        longitude: Double,
        altitude: Double?,
        address: String?,
        collectorName: String
    ): LocationSession {
        // A location ID is taken from the persisted counter as soon as the session is created, so
        // a session abandoned without specimens still consumes a number.
        val locationId = nextLocationId()
        return LocationSession(
            locationId = locationId,
            latitude = latitude,
            longitude = longitude,
            altitude = altitude,
            address = address,
            collectionDate = LocalDate.now(),
            collectorName = collectorName
        )
    }

    suspend fun addSpecimenToSession(
        session: LocationSession,
        notes: String?,
        tubeDiameterMm: Float? = null
    ): CollectionRecord {
        val record = buildSpecimenRecord(session, notes, tubeDiameterMm)
        finalizeSpecimen(session, record)
        return record
    }

    suspend fun buildSpecimenRecord(session: LocationSession, notes: String?, tubeDiameterMm: Float? = null): CollectionRecord {
        // Reads the session's number without advancing it. Calling this twice before
        // finalizeSpecimen yields two records with the same specimen number.
        val specimenNumber = session.nextSpecimenNumber
        val prefs = dataStore.data.first()
        // The separator is read at build time. If it changed after the location ID was generated,
        // the specimen suffix uses the new separator while the location ID keeps the old one.
        val separator = prefs[KEY_LOC_SEPARATOR] ?: "-"
        val specimenId = buildSpecimenId(session.locationId, specimenNumber, separator)
        // The record's date is today's date rather than session.collectionDate, so specimens
        // added after midnight carry the later day.
        return CollectionRecord(
            id = UUID.randomUUID().toString(),
            locationId = session.locationId,
            specimenNumber = specimenNumber,
            specimenId = specimenId,
            collectionDate = LocalDate.now(),
            latitude = session.latitude,
            longitude = session.longitude,
            altitude = session.altitude,
            address = session.address,
            collectorName = session.collectorName,
            notes = notes.orEmpty(),
            createdAt = LocalDateTime.now(),
            tubeDiameterMm = tubeDiameterMm
        )
    }

    /**
     * Must be called once per record built by buildSpecimenRecord. Skipping it leaves the session
     * number unchanged and the record unsaved.
     */
    suspend fun finalizeSpecimen(session: LocationSession, record: CollectionRecord) {
        // The session counter advances before the save, so a failing local insert still uses up
        // this specimen number. Firestore failures are absorbed inside saveRecord and do not reach
        // here.
        session.nextSpecimenNumber++
        saveRecord(record)
    }
}
