/*
 * Keeps specimen collection records, photos and custom field data in the local database, copies
 * records to a Firestore data source, and exposes app settings kept in a Preferences DataStore as
 * flows with built-in defaults. Reads are Flow wrappers. Some map DAO entity lists to domain
 * lists; the others pull one key from each Preferences snapshot and substitute a default when the
 * key is unset. Every wrapper is cold, so each collector starts its own upstream collection.
 * Writes go through DataStore edit blocks or DAO calls. A location session gets a new ID from a
 * persisted counter under a mutex, then buildSpecimenRecord and finalizeSpecimen add specimens to
 * it; finalizeSpecimen saves locally before trying the upload, and records whose upload fails wait
 * for syncUnsynced.
 */
package com.cynonor.collector.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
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
import com.cynonor.collector.data.local.CustomFieldValueEntity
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
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The mutex in nextLocationId only orders calls made on the same object, so the singleton scope is
 * what lets every caller share one lock. A second instance over the same DataStore would not be
 * held back by it.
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
    /**
     * Re-emits the whole mapped list each time the DAO flow emits. The entity-to-domain mapping
     * runs in the collector's coroutine, so a large table is converted in full on every change.
     */
    val allRecords: Flow<List<CollectionRecord>> = CollectionRecordsFlow(dao.getAllFlow())

    /**
     * The DAO is asked for at most 50 rows; which 50, and in what order, is decided by the DAO
     * query. Each emission is mapped to domain records in the same way as allRecords.
     */
    val recentRecords: Flow<List<CollectionRecord>> = RecordsMapFlow(dao.getRecentFlow(50))

    /**
     * Yields one entry per location that has at least one photo, keyed by location ID. A location
     * with no photos has no key in the map, so callers need to handle a missing entry.
     */
    val firstPhotoByLocation: Flow<Map<String, SpecimenPhoto>> = PhotosByLocationFlow(photoDao.getAllPhotosFlow())

    /**
     * Returns a single snapshot instead of a flow, for callers that need the current rows once
     * without keeping a subscription open.
     */
    suspend fun getAllRecordsOnce(): List<CollectionRecord> =
        dao.getAll().map { it.toDomain() }

    fun getPhotosForLocationFlow(locationId: String): Flow<List<SpecimenPhoto>> =
        PhotosForLocationMappedFlow(photoDao.getByLocationIdFlow(locationId))

    suspend fun getPhotosByLocationId(locationId: String): List<SpecimenPhoto> =
        photoDao.getByLocationId(locationId).map { it.toDomain() }

    /**
     * Each key's string name is the identifier stored in the DataStore file. Renaming one leaves
     * the old value unreachable, and the matching flow then falls back to its default. The public
     * keys are read by the top-level flow and edit classes further down.
     */
    companion object {
        val KEY_COLLECTOR_NAME                = stringPreferencesKey("collector_name")
        val KEY_TAPE_WIDTH                    = intPreferencesKey("tape_width_mm")
        val KEY_PRINTER_MAC                   = stringPreferencesKey("printer_mac_address")
        val KEY_PRINTER_LOCAL_NAME            = stringPreferencesKey("printer_local_name")
        val KEY_PRINTER_MODEL                 = stringPreferencesKey("printer_model")
        /**
         * This key and the next hold the state of the location counter. Only NextLocationIdEdit
         * writes them, and nextLocationId reads them. The year is stored as text and compared with
         * the current year's text, so a missing value reads as an empty string and never matches.
         */
        private val KEY_LOC_YEAR              = stringPreferencesKey("loc_counter_year")
        private val KEY_LOC_COUNTER           = intPreferencesKey("loc_counter_value")
        // Location ID format preferences
        val KEY_LOC_PREFIX                    = stringPreferencesKey("loc_id_prefix")
        val KEY_LOC_SEPARATOR                 = stringPreferencesKey("loc_id_separator")
        val KEY_LOC_INCLUDE_YEAR              = booleanPreferencesKey("loc_id_include_year")
        /**
         * buildLocationIdString checks only for the exact string "YY"; any other stored value,
         * including a misspelling, gives the full year.
         */
        val KEY_LOC_YEAR_DIGITS               = stringPreferencesKey("loc_id_year_digits") // "YYYY" or "YY"
        /**
         * This is a minimum width. A counter that has more digits than this is printed in full and
         * is never cut short.
         */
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
        /**
         * CutModeFlowCollector emits "half" while this key is unset.
         */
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
     * Emits an empty string until a name is saved, so an empty value means either unset or
     * explicitly cleared.
     */
    val collectorName: Flow<String> = CollectorNameFlow(dataStore.data)

    // Printer settings
    val tapeWidthMm: Flow<Int> = TapeWidthFlow(dataStore.data)
    val printerMac: Flow<String> = PrinterMacFlow(dataStore.data)
    /**
     * An inline map with the same effect as the wrapper classes: the local name, or an empty
     * string when none has been saved.
     */
    val printerLocalName: Flow<String> = dataStore.data.map { prefs ->
        prefs[KEY_PRINTER_LOCAL_NAME] ?: ""
    }
    val printerModel: Flow<String> = PrinterModelFlow(dataStore.data)
    /**
     * Prefers the saved local name and falls back to the MAC address. Only an unset key triggers
     * the fallback, so a saved empty local name is emitted as is.
     */
    val printerName: Flow<String> = PrinterNameFlow(dataStore.data)

    val printModeImmediate: Flow<Boolean> = PrintModeFlow(dataStore.data)
    val labelPortrait: Flow<Boolean> = PortraitMapFlow(dataStore.data)
    /**
     * Emits 1.0 until a scale is saved. Nothing here limits the range of the stored value.
     */
    val labelFontScale: Flow<Float> = dataStore.data.map { prefs ->
        prefs[KEY_LABEL_FONT_SCALE] ?: 1.0f
    }
    /**
     * Passes the stored layout through LayoutMapCollector, so callers may receive a different
     * string from the one they saved.
     */
    val labelLayout: Flow<String> = LayoutMapFlow(dataStore.data)
    val labelLengthMm: Flow<Int> = LabelLengthFlow(dataStore.data)
    val labelFontFamily: Flow<String> = LabelFontFamilyFlow(dataStore.data)
    val labelFontBold: Flow<Boolean> = LabelFontBoldFlow(dataStore.data)
    val labelShowQr: Flow<Boolean> = ShowQrFlow(dataStore.data)
    val labelShowDate: Flow<Boolean> = ShowDateFlow(dataStore.data)
    val labelShowLocation: Flow<Boolean> = ShowLocationFlow(dataStore.data)
    val labelShowNotes: Flow<Boolean> = ShowNotesFlow(dataStore.data)
    val cutMode: Flow<String> = CutModeFlow(dataStore.data)
    val labelShowCollector: Flow<Boolean> = ShowCollectorFlow(dataStore.data)
    val labelShowCoordinates: Flow<Boolean> = ShowCoordinatesFlow(dataStore.data)

    val mapTileSource: Flow<String> = MapTileSourceFlow(dataStore.data)
    val mapPinStyle: Flow<String> = PinStyleFlow(dataStore.data)
    val showThumbnails: Flow<Boolean> = ShowThumbnailsFlow(dataStore.data)

    // HandsFree / Voice Flows
    val hfEnabled: Flow<Boolean> = HfEnabledFlow(dataStore.data)
    val hfScreenLock: Flow<Boolean> = HfScreenLockFlow(dataStore.data)
    val hfVoiceResponse: Flow<Boolean> = HfVoiceResponseFlow(dataStore.data)
    /**
     * When no wake word is saved, a fixed default string is emitted in its place.
     */
    val hfWakeWord: Flow<String> = dataStore.data.map { it[KEY_HF_WAKE_WORD] ?: "れこちゃん" }
    val hfLanguage: Flow<String> = LanguageFlow(dataStore.data)
    val hfRequireWakeWord: Flow<Boolean> = RequireWakeWordFlow(dataStore.data)

    // Tube diameter
    val tubeDiameterDefault: Flow<Float> = TubeDiameterDefaultFlow(dataStore.data)
    val tubePreset1: Flow<Float> = TubePreset1Flow(dataStore.data)
    /**
     * Built with the flow builder around TubePreset2Collector instead of a wrapper class. Each
     * collection still starts its own read of dataStore.data and emits 16 while the key is unset.
     */
    val tubePreset2: Flow<Float> = flow { dataStore.data.collect(TubePreset2Collector(this)) }
    val tubePreset3: Flow<Float> = TubePreset3Flow(dataStore.data)

    // Element tuning — scale & weight
    val elemIdScale:          Flow<Float> = ElemIdScaleFlow(dataStore.data)
    val elemIdWeight:         Flow<Float> = ElemIdWeightFlow(dataStore.data)
    val elemDateScale:        Flow<Float> = ElemDateScaleFlow(dataStore.data)
    val elemDateWeight:       Flow<Float> = ElemDateWeightFlow(dataStore.data)
    val elemLocationScale:    Flow<Float> = ElemLocationScaleFlow(dataStore.data)
    val elemLocationWeight:   Flow<Float> = ElemLocationWeightFlow(dataStore.data)
    val elemCollectorScale:   Flow<Float> = ElemCollectorScaleFlow(dataStore.data)
    val elemCollectorWeight:  Flow<Float> = ElemCollectorWeightFlow(dataStore.data)
    val elemNotesScale:       Flow<Float> = ElemNotesScaleFlow(dataStore.data)
    val elemNotesWeight:      Flow<Float> = ElemNotesWeightFlow(dataStore.data)
    val elemQrWeight:         Flow<Float> = QrWeightFlow(dataStore.data)

    // Location ID format
    val locIdPrefix: Flow<String> = LocPrefixFlow(dataStore.data)
    val locIdSeparator: Flow<String> = LocSeparatorFlow(dataStore.data)
    val locIdIncludeYear: Flow<Boolean> = LocIncludeYearFlow(dataStore.data)
    val locIdYearDigits: Flow<String> = LocYearDigitsFlow(dataStore.data)
    val locIdCounterDigits: Flow<Int> = CounterDigitsFlow(dataStore.data)
    val locIdCounterResetYearly: Flow<Boolean> = ResetYearlyFlow(dataStore.data)

    suspend fun saveCollectorName(name: String) {
        // SaveCollectorNameEdit writes the name into the mutable snapshot, and edit commits it.
        // The collectorName flow then emits the new value.
        dataStore.edit(SaveCollectorNameEdit(name))
    }

    /**
     * Each save is its own DataStore edit, which suspends until the change has been written.
     * Saving several settings therefore takes several separate transactions, and the flows above
     * see each one on their next emission.
     */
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

    /**
     * These element scale and weight saves store the float exactly as given, with no clamping. The
     * matching flows only replace a value that is missing, never one that is out of range.
     */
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

    /**
     * Changes to the ID format take effect at the next nextLocationId call; IDs already issued are
     * not rewritten. A blank prefix is stored as is, and only the generator replaces it with
     * "LOC".
     */
    suspend fun saveLocIdPrefix(v: String)          { dataStore.edit { it[KEY_LOC_PREFIX]           = v } }
    suspend fun saveLocIdSeparator(v: String)       { dataStore.edit { it[KEY_LOC_SEPARATOR]        = v } }
    suspend fun saveLocIdIncludeYear(v: Boolean)    { dataStore.edit { it[KEY_LOC_INCLUDE_YEAR]     = v } }
    suspend fun saveLocIdYearDigits(v: String)      { dataStore.edit { it[KEY_LOC_YEAR_DIGITS]      = v } }
    /**
     * A negative width is stored without complaint, but padStart in buildLocationIdString throws
     * IllegalArgumentException for a negative length, so the next ID request would fail.
     */
    suspend fun saveLocIdCounterDigits(v: Int)      { dataStore.edit { it[KEY_LOC_COUNTER_DIGITS]   = v } }
    /**
     * Resetting only matters while the year is part of the ID; nextLocationId keeps counting when
     * includeYear is false, whatever this flag says.
     */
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
    /**
     * The wake word is stored verbatim. hfWakeWord replaces it with its default only when the key
     * is missing, not when it is empty.
     */
    suspend fun saveHfWakeWord(v: String)             { dataStore.edit { it[KEY_HF_WAKE_WORD]          = v } }
    suspend fun saveHfLanguage(v: String)             { dataStore.edit { it[KEY_HF_LANGUAGE]           = v } }
    suspend fun saveHfRequireWakeWord(v: Boolean)     { dataStore.edit { it[KEY_HF_REQUIRE_WAKE_WORD]  = v } }

    // Tube diameter save functions
    suspend fun saveTubeDiameterDefault(v: Float)     { dataStore.edit { it[KEY_TUBE_DIAMETER_DEFAULT] = v } }
    /**
     * The three presets use the top-level edit factories. Each factory returns a lambda that
     * captures the value and writes its single key.
     */
    suspend fun saveTubePreset1(v: Float)             { dataStore.edit(saveTubePreset1Edit(v)) }
    suspend fun saveTubePreset2(v: Float)             { dataStore.edit(saveTubePreset2Edit(v)) }
    suspend fun saveTubePreset3(v: Float)             { dataStore.edit(saveTubePreset3Edit(v)) }

    // ─── Location ID generation ──────────────────────────────────────────────

    private val locationIdLock = Mutex()

    suspend fun nextLocationId(): String {
        // One id at a time: sites started together would otherwise read the same counter.
        locationIdLock.withLock {
            // first() takes one snapshot. The counter is read here and written by the edit below
            // in a separate transaction, so only the surrounding lock keeps two calls from reading
            // the same value.
            val prefs = dataStore.data.first()
            // Year.now() follows the device clock and default time zone, so a new year is seen at
            // local midnight. The same value is both stored and printed in the ID.
            val currentYear = Year.now().value
            val currentYearStr = currentYear.toString()
            // Whitespace around the prefix is removed, and a prefix that is unset or all blanks
            // becomes "LOC". The locIdPrefix flow still emits the raw stored text.
            val prefix = (prefs[KEY_LOC_PREFIX] ?: "LOC").trim().ifBlank { "LOC" }
            // The separator is not trimmed, and an empty separator is allowed. With an empty
            // separator the parts run together, for example "LOC" followed directly by the year
            // and "0001".
            val separator = prefs[KEY_LOC_SEPARATOR] ?: "-"
            val includeYear = prefs[KEY_LOC_INCLUDE_YEAR] ?: true
            val yearDigitsOpt = prefs[KEY_LOC_YEAR_DIGITS] ?: "YYYY"
            val counterDigits = prefs[KEY_LOC_COUNTER_DIGITS] ?: 4
            val resetYearly = prefs[KEY_LOC_COUNTER_RESET_YEARLY] ?: true
            // An empty string here means no ID has been issued yet. It never equals the current
            // year's text, so the first ID with yearly reset on starts at 1.
            val storedYear = prefs[KEY_LOC_YEAR] ?: ""

            // The counter continues when the year is left out, when reset is off, or when the
            // stored year matches; otherwise it restarts at 1. Example: stored year matches with
            // counter 41, so the result is 42. Stored year is older with reset on, so the result
            // is 1. When no counter is saved, 0 + 1 also gives 1.
            val nextCounter = if (!includeYear || !resetYearly || storedYear == currentYearStr) {
                (prefs[KEY_LOC_COUNTER] ?: 0) + 1
            } else {
                1
            }

            // The year and counter are written before the ID is returned. If this edit throws,
            // withLock still releases the mutex, no ID leaves the method, and the stored counter
            // stays as it was.
            dataStore.edit(NextLocationIdEdit(currentYearStr, nextCounter))

            // The return runs inside withLock, which releases the lock on the way out. The
            // defaults read above match those of the Loc* flows, so settings screens and the
            // generator agree while nothing is saved.
            return buildLocationIdString(prefix, separator, includeYear, yearDigitsOpt, counterDigits, nextCounter, currentYear)
        }
    }

    /**
     * Writes the year and the counter in one edit, so a reader can never see the new counter with
     * the old year or the reverse. The current year is stored even when IDs leave it out.
     */
    internal class NextLocationIdEdit(
        private val currentYearStr: String,
        private val counter: Int
    ) : suspend (MutablePreferences) -> Unit {
        override suspend fun invoke(preferences: MutablePreferences) {
            preferences.set(CollectionRepository.KEY_LOC_YEAR, currentYearStr)
            preferences.set(CollectionRepository.KEY_LOC_COUNTER, counter)
        }
    }

    /**
     * A pure function of its arguments that uses no stored state, so it can format previews from
     * unsaved settings. With defaults, counter 1 gives "LOC", the four-digit year and "0001"
     * joined by "-".
     */
    fun buildLocationIdString(
        prefix: String,
        separator: String,
        includeYear: Boolean,
        yearDigits: String,
        counterDigits: Int,
        counter: Int,
        year: Int
    ): String {
        // For "YY", the year is reduced mod 100 and padded to two digits: a year ending in 05
        // gives 5, which becomes "05".
        val yearStr = if (yearDigits == "YY") year.rem(100).toString().padStart(2, '0') else year.toString()
        // padStart only adds zeros: counter 7 with width 4 gives "0007", and counter 12345 with
        // width 4 stays "12345".
        val counterStr = counter.toString().padStart(counterDigits, '0')
        // When the year is left out, only one separator remains, between the prefix and the
        // counter.
        return if (includeYear) "$prefix$separator$yearStr$separator$counterStr"
        else "$prefix$separator$counterStr"
    }

    /**
     * The location ID and separator are put into the string first, and format then fills %02d.
     * Number 3 becomes "03" and number 123 stays "123", so the result looks like the location ID
     * plus "-03".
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
            // The sync flag is set by record id, which matches the row just inserted from the same
            // record.
            dao.markSynced(record.id)
        } catch (_: Exception) {
            // Stays unsynced; syncUnsynced() picks it up later
        }
    }

    /**
     * The local row is written with synced=false, so a failed upload leaves it for syncUnsynced.
     * The upload itself sends the record as passed in, and markSynced then clears the flag on
     * success.
     */
    suspend fun updateRecord(record: CollectionRecord) {
        dao.update(CollectionRecordEntity.fromDomain(record.copy(synced = false)))
        try {
            firestore.ensureSignedIn()
            firestore.upsert(record)
            dao.markSynced(record.id)
        } catch (_: Exception) {}
    }

    /**
     * Returns null when no row has this id.
     */
    suspend fun getById(id: String): CollectionRecord? =
        dao.getById(id)?.toDomain()

    /**
     * Only the local table is changed here; no call goes to the Firestore data source.
     */
    suspend fun deleteRecord(record: CollectionRecord) {
        dao.delete(CollectionRecordEntity.fromDomain(record))
    }

    suspend fun getByLocationId(locationId: String): List<CollectionRecord> =
        dao.getByLocationId(locationId).map { it.toDomain() }

    /**
     * Records go first, then the photo rows for the same location. Only database rows are removed
     * here; photo files on disk are left in place.
     */
    suspend fun deleteByLocationId(locationId: String) {
        dao.deleteByLocationId(locationId)
        photoDao.deleteByLocationId(locationId)
    }

    /**
     * Goes straight to the DAO for every row with this location ID. No upload is tried, unlike
     * saveRecord and updateRecord.
     */
    suspend fun updateLocationCollector(locationId: String, collectorName: String) {
        dao.updateCollectorByLocationId(locationId, collectorName)
    }

    // ─── Photos ──────────────────────────────────────────────────────────────

    suspend fun savePhoto(photo: SpecimenPhoto) {
        // Photos are stored only locally; nothing here sends them to the cloud.
        photoDao.insert(SpecimenPhotoEntity.fromDomain(photo))
    }

    /**
     * The row goes first, then the file. File.delete returns false instead of throwing when the
     * file is missing or cannot be removed, and that result is ignored.
     */
    suspend fun deletePhoto(photo: SpecimenPhoto) {
        photoDao.delete(SpecimenPhotoEntity.fromDomain(photo))
        // Delete the actual file
        File(photo.filePath).delete()
    }

    /**
     * A null specimenId is passed to the DAO unchanged.
     */
    suspend fun updatePhotoTag(photoId: String, specimenId: String?) {
        photoDao.updateTag(photoId, specimenId)
    }

    /**
     * The location and media type are both passed to the DAO query; the flow only converts each
     * emitted list to domain objects.
     */
    fun getMediaByTypeFlow(locationId: String, mediaType: String): Flow<List<SpecimenPhoto>> =
        MediaByTypeMappedFlow(photoDao.getByLocationIdAndTypeFlow(locationId, mediaType))

    // ─── Custom Field Definitions ────────────────────────────────────────────

    val allCustomFieldDefs: Flow<List<CustomFieldDef>> =
        CustomFieldDefsFlow(customFieldDefDao.getAllFlow())

    /**
     * A one-time read of every definition, mapped to domain objects.
     */
    suspend fun getAllCustomFieldDefsOnce(): List<CustomFieldDef> =
        customFieldDefDao.getAll().map { it.toDomain() }

    /**
     * How an existing id is treated on insert depends on the DAO's conflict rule.
     */
    suspend fun saveCustomFieldDef(def: CustomFieldDef) {
        customFieldDefDao.insert(CustomFieldDefEntity.fromDomain(def))
    }

    /**
     * The definition row goes first, then every value that refers to it by the definition's id.
     * The two DAO calls are separate and are not wrapped in a transaction here.
     */
    suspend fun deleteCustomFieldDef(def: CustomFieldDef) {
        customFieldDefDao.deleteById(def.id)
        customFieldValueDao.deleteByFieldDefId(def.id)
    }

    // ─── Custom Field Values ─────────────────────────────────────────────────

    fun getCustomFieldValuesForLocationFlow(locationId: String): Flow<List<CustomFieldValue>> =
        CustomFieldValuesForLocationMappedFlow(customFieldValueDao.getByLocationIdFlow(locationId))

    /**
     * Values filtered by specimen ID. Each emitted list is mapped to the domain type in the same
     * way as the location variant above.
     */
    fun getCustomFieldValuesForSpecimenFlow(specimenId: String): Flow<List<CustomFieldValue>> =
        CustomFieldValuesForSpecimenMappedFlow(customFieldValueDao.getBySpecimenIdFlow(specimenId))

    suspend fun upsertSpecimenFieldValue(fieldDefId: String, locationId: String, specimenId: String, value: String) {
        // A fresh UUID is passed on every call; the DAO keeps the id of an existing row for the
        // same field, specimen and location and uses the new one only when there is none.
        customFieldValueDao.upsertSpecimenValue(UUID.randomUUID().toString(), fieldDefId, locationId, specimenId, value)
    }

    suspend fun upsertLocationFieldValue(fieldDefId: String, locationId: String, value: String) {
        // As above, the new UUID is used only when the location has no value for this field yet.
        customFieldValueDao.upsertLocationValue(UUID.randomUUID().toString(), fieldDefId, locationId, value)
    }

    /**
     * A one-time read of the values stored for one location.
     */
    suspend fun getCustomFieldValuesForLocation(locationId: String): List<CustomFieldValue> =
        customFieldValueDao.getByLocationId(locationId).map { it.toDomain() }

    suspend fun getAllCustomFieldValuesOnce(): List<CustomFieldValue> =
        customFieldValueDao.getAll().map { it.toDomain() }

    // ─── Sync ────────────────────────────────────────────────────────────────

    /** Pushes all unsynced records to Firestore and marks them synced. */
    suspend fun syncUnsynced() {
        // Takes one snapshot of unsynced rows. A record saved after this read stays unsynced until
        // the next call.
        val unsynced = dao.getUnsynced().map { it.toDomain() }
        // Returning early with nothing to send skips the sign-in and the network call entirely.
        if (unsynced.isEmpty()) return
        firestore.ensureSignedIn()
        // The whole list goes in one batch. If this throws, the exception reaches the caller and
        // no row below is marked synced.
        firestore.batchUpsert(unsynced)
        // Marks only the ids from the snapshot, one DAO call each, after the batch has returned
        // normally.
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
        // Takes the next counter value at once, so the number is used up even if the session is
        // later abandoned and no record is ever saved for it.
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

    /**
     * Builds a record and then finalizes it, so the session's specimen number advances and the
     * record is saved with an upload attempt before it is returned.
     */
    suspend fun addSpecimenToSession(
        session: LocationSession,
        notes: String?,
        tubeDiameterMm: Float? = null
    ): CollectionRecord {
        val record = buildSpecimenRecord(session, notes, tubeDiameterMm)
        finalizeSpecimen(session, record)
        return record
    }

    /**
     * Reads session.nextSpecimenNumber without changing it. Two calls without finalizeSpecimen in
     * between produce the same specimen number and ID.
     */
    suspend fun buildSpecimenRecord(session: LocationSession, notes: String?, tubeDiameterMm: Float? = null): CollectionRecord {
        val specimenNumber = session.nextSpecimenNumber
        val prefs = dataStore.data.first()
        val separator = prefs[KEY_LOC_SEPARATOR] ?: "-"
        // The separator is read from settings at build time, so it matches the location ID only if
        // the setting has not changed since the session began.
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
     * The session's number is raised before the save. If the local insert throws, that number is
     * already used up; a failed upload is caught inside saveRecord and does not throw.
     */
    suspend fun finalizeSpecimen(session: LocationSession, record: CollectionRecord) {
        // Changes the passed session object in place, so every holder of the same session sees the
        // new number.
        session.nextSpecimenNumber++
        saveRecord(record)
    }
}

/**
 * Maps each emitted list of stored entities to the list of domain records.
 */
class CollectionRecordsFlow(
    private val flow: Flow<List<CollectionRecordEntity>>,
) : Flow<List<CollectionRecord>> {
    /**
     * Every collect wraps the downstream in a new CollectionRecordsFlowCollector and starts a
     * fresh collection of the DAO flow.
     */
    override suspend fun collect(collector: FlowCollector<List<CollectionRecord>>) {
        val collectionRecordsFlow = CollectionRecordsFlowCollector(
            collector = collector,
        )
        flow.collect(
            collector = collectionRecordsFlow,
        )
    }
}

/**
 * Converts one entity list into domain records and passes it on. It suspends for as long as the
 * downstream emit takes, which holds back the upstream flow.
 */
class CollectionRecordsFlowCollector(
    private val collector: FlowCollector<List<CollectionRecord>>,
) : FlowCollector<List<CollectionRecordEntity>> {
    override suspend fun emit(value: List<CollectionRecordEntity>) {
        val list = value
            .map { entity -> entity.toDomain() }
        collector.emit(list)
    }
}

/**
 * Does the same mapping as CollectionRecordsFlow and is used for the limited recent list.
 */
class RecordsMapFlow(
    private val source: Flow<List<CollectionRecordEntity>>
) : Flow<List<CollectionRecord>> {
    override suspend fun collect(collector: FlowCollector<List<CollectionRecord>>) {
        source.collect(RecordsMapCollector(collector))
    }
}

/**
 * Maps each entity list to domain records before passing it downstream.
 */
class RecordsMapCollector(
    private val collector: FlowCollector<List<CollectionRecord>>
) : FlowCollector<List<CollectionRecordEntity>> {
    override suspend fun emit(value: List<CollectionRecordEntity>) {
        collector.emit(value.map { it.toDomain() })
    }
}

/** Maps a photo list to the photo with the smallest takenAt for each location. */
class PhotosByLocationFlow(
    private val source: Flow<List<SpecimenPhotoEntity>>,
) : Flow<Map<String, SpecimenPhoto>> {
    /**
     * Each collection wraps the downstream in a new PhotosByLocationCollector.
     */
    override suspend fun collect(collector: FlowCollector<Map<String, SpecimenPhoto>>) =
        source.collect(PhotosByLocationCollector(collector))
}

class PhotosByLocationCollector(private val collector: FlowCollector<Map<String, SpecimenPhoto>>) :
    FlowCollector<List<SpecimenPhotoEntity>> {
    override suspend fun emit(value: List<SpecimenPhotoEntity>) {
        // groupBy never builds an empty group, so minByOrNull always finds a photo and !! cannot
        // throw. When two photos share the smallest takenAt, the one that comes first in the list
        // is kept.
        collector.emit(value.groupBy { it.locationId }
            .mapValues { (_, p) -> p.minByOrNull { it.takenAt }!!.toDomain() })
    }
}

/**
 * The lambda works as the FlowCollector. Every emitted list is mapped in full before being passed
 * on.
 */
class PhotosForLocationMappedFlow(
    private val upstream: Flow<List<SpecimenPhotoEntity>>
) : Flow<List<SpecimenPhoto>> {
    override suspend fun collect(collector: FlowCollector<List<SpecimenPhoto>>) {
        upstream.collect { value -> collector.emit(value.map { it.toDomain() }) }
    }
}

/**
 * Has the same shape as PhotosForLocationMappedFlow, over the DAO flow filtered by media type.
 */
class MediaByTypeMappedFlow(
    private val upstream: Flow<List<SpecimenPhotoEntity>>
) : Flow<List<SpecimenPhoto>> {
    override suspend fun collect(collector: FlowCollector<List<SpecimenPhoto>>) {
        upstream.collect { value -> collector.emit(value.map { it.toDomain() }) }
    }
}

/**
 * Maps each list of definition entities to domain definitions.
 */
class CustomFieldDefsFlow(private val flow: Flow<List<CustomFieldDefEntity>>) : Flow<List<CustomFieldDef>> {
    override suspend fun collect(collector: FlowCollector<List<CustomFieldDef>>) {
        flow.collect { entities -> collector.emit(entities.map { it.toDomain() }) }
    }
}

/**
 * Maps the location-filtered value entities to domain values.
 */
class CustomFieldValuesForLocationMappedFlow(
    private val upstream: Flow<List<CustomFieldValueEntity>>
) : Flow<List<CustomFieldValue>> {
    override suspend fun collect(collector: FlowCollector<List<CustomFieldValue>>) {
        upstream.collect { value -> collector.emit(value.map { it.toDomain() }) }
    }
}

/**
 * Maps the specimen-filtered value entities to domain values.
 */
class CustomFieldValuesForSpecimenMappedFlow(
    private val upstream: Flow<List<CustomFieldValueEntity>>
) : Flow<List<CustomFieldValue>> {
    override suspend fun collect(collector: FlowCollector<List<CustomFieldValue>>) {
        upstream.collect { value -> collector.emit(value.map { it.toDomain() }) }
    }
}

/**
 * The nested Collector reads KEY_COLLECTOR_NAME from each snapshot, so every change to the
 * DataStore emits again, even when the name is unchanged.
 */
internal class CollectorNameFlow(
    private val unsafeTransform: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        unsafeTransform.collect(Collector(collector))
    }

    private class Collector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            collector.emit(value[CollectionRepository.KEY_COLLECTOR_NAME] ?: "")
        }
    }
}

/**
 * A class that implements the suspend function type, so it can be passed directly to
 * DataStore.edit. It sets only the collector name.
 */
internal class SaveCollectorNameEdit(private val name: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences.set(CollectionRepository.KEY_COLLECTOR_NAME, name)
    }
}

/**
 * Each collect starts a new collection of the preference snapshots.
 */
internal class TapeWidthFlow(
    private val source: Flow<Preferences>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(TapeWidthCollector(collector))
    }
}

internal class TapeWidthCollector(
    private val collector: FlowCollector<Int>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // 36 is used while no tape width has been saved.
        val width = value[CollectionRepository.KEY_TAPE_WIDTH] ?: 36
        collector.emit(width)
    }
}

/**
 * Emits an empty string until a MAC address is saved.
 */
class PrinterMacFlow(private val flow: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect { prefs -> collector.emit(prefs[CollectionRepository.KEY_PRINTER_MAC] ?: "") }
    }
}

/**
 * When no model has been saved, a fixed model string is emitted.
 */
class PrinterModelFlow(private val flow: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect { prefs -> collector.emit(prefs[CollectionRepository.KEY_PRINTER_MODEL] ?: "PT_P910BT") }
    }
}

class PrinterNameFlow(private val flow: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect { prefs ->
            collector.emit(
                prefs[CollectionRepository.KEY_PRINTER_LOCAL_NAME]
                    ?: prefs[CollectionRepository.KEY_PRINTER_MAC]
                    ?: ""
            )
        }
    }
}

/**
 * An expression-bodied collect that delegates to PrintModeFlowCollector.
 */
internal class PrintModeFlow(
    private val flow: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        flow.collect(PrintModeFlowCollector(collector))
}

internal class PrintModeFlowCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    /**
     * Emits false until the immediate-print setting has been saved.
     */
    override suspend fun emit(value: Preferences) = collector.emit(
        value[CollectionRepository.KEY_PRINT_MODE_IMMEDIATE] ?: false
    )
}

/**
 * Emits the portrait flag for each snapshot.
 */
class PortraitMapFlow(
    private val source: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(PortraitMapCollector(collector))
    }
}

class PortraitMapCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Landscape, that is false, is used while the key is unset.
        collector.emit(value[CollectionRepository.KEY_LABEL_PORTRAIT] ?: false)
    }
}

/**
 * Each collect wraps the downstream in a new LayoutMapCollector.
 */
class LayoutMapFlow(
    private val source: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(LayoutMapCollector(collector))
    }
}

class LayoutMapCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // "auto_h" is the fallback, and it passes through the mapping below unchanged.
        val raw = value[CollectionRepository.KEY_LABEL_LAYOUT] ?: "auto_h"
        // Translates a few stored layout names; other values pass through unchanged.
        val mapped = when (raw) {
            "portrait"  -> "simple_v"
            "column"    -> "column_h"
            "qr_right"  -> "simple_h"
            "compact"   -> "simple_h"
            else        -> raw
        }
        // Example: a stored "compact" comes out as "simple_h", while "column_h" comes out as it
        // went in. Saving the emitted value back replaces the old name with the new one.
        collector.emit(mapped)
    }
}

/**
 * Collects through LabelLengthCollector.
 */
class LabelLengthFlow(private val flow: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        flow.collect(LabelLengthCollector(collector))
    }
}

class LabelLengthCollector(private val collector: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // 70 is used while no label length has been saved.
        val len = value[CollectionRepository.KEY_LABEL_LENGTH_MM] ?: 70
        collector.emit(len)
    }
}

/**
 * Collects through LabelFontFamilyCollector.
 */
class LabelFontFamilyFlow(private val flow: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(LabelFontFamilyCollector(collector))
    }
}

class LabelFontFamilyCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Falls back to an empty string, which callers receive as is.
        val family = value[CollectionRepository.KEY_LABEL_FONT_FAMILY] ?: ""
        collector.emit(family)
    }
}

/**
 * Collects through LabelFontBoldCollector.
 */
class LabelFontBoldFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(LabelFontBoldCollector(collector))
    }
}

class LabelFontBoldCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Regular weight, that is false, is used while the key is unset.
        val bold = value[CollectionRepository.KEY_LABEL_FONT_BOLD] ?: false
        collector.emit(bold)
    }
}

/**
 * Collects through ShowQrCollector.
 */
class ShowQrFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(ShowQrCollector(collector))
    }
}

class ShowQrCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The QR code is shown by default, that is true while the key is unset.
        val showQr = value[CollectionRepository.KEY_LABEL_SHOW_QR] ?: true
        collector.emit(showQr)
    }
}

/**
 * Collects through ShowDateCollector.
 */
class ShowDateFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(ShowDateCollector(collector))
    }
}

class ShowDateCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Defaults to true.
        val showDate = value[CollectionRepository.KEY_LABEL_SHOW_DATE] ?: true
        collector.emit(showDate)
    }
}

/**
 * Collects through ShowLocationCollector.
 */
class ShowLocationFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(ShowLocationCollector(collector))
    }
}

class ShowLocationCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Defaults to true.
        val showLocation = value[CollectionRepository.KEY_LABEL_SHOW_LOCATION] ?: true
        collector.emit(showLocation)
    }
}

class ShowNotesFlow(
    private val flow: Flow<Preferences>,
) : Flow<Boolean> {
    /**
     * Wraps the downstream once per collect.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        val showNotesFlow = ShowNotesFlowCollector(
            collector = collector,
        )
        flow.collect(
            collector = showNotesFlow,
        )
    }
}

class ShowNotesFlowCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Notes are shown by default, that is true while unset.
        val boolean = value[CollectionRepository.KEY_LABEL_SHOW_NOTES] ?: true
        collector.emit(boolean)
    }
}

class CutModeFlow(
    private val flow: Flow<Preferences>,
) : Flow<String> {
    /**
     * Wraps the downstream once per collect.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        val cutModeFlow = CutModeFlowCollector(
            collector = collector,
        )
        flow.collect(
            collector = cutModeFlow,
        )
    }
}

class CutModeFlowCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // "half" is emitted while no cut mode has been saved.
        val string = value[CollectionRepository.KEY_CUT_MODE] ?: "half"
        collector.emit(string)
    }
}

class ShowCollectorFlow(
    private val flow: Flow<Preferences>,
) : Flow<Boolean> {
    /**
     * Wraps the downstream once per collect.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        val showCollectorFlow = ShowCollectorFlowCollector(
            collector = collector,
        )
        flow.collect(
            collector = showCollectorFlow,
        )
    }
}

class ShowCollectorFlowCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Defaults to true.
        val boolean = value[CollectionRepository.KEY_LABEL_SHOW_COLLECTOR] ?: true
        collector.emit(boolean)
    }
}

class ShowCoordinatesFlow(
    private val flow: Flow<Preferences>,
) : Flow<Boolean> {
    /**
     * Wraps the downstream once per collect.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        val showCoordinatesFlow = ShowCoordinatesFlowCollector(
            collector = collector,
        )
        flow.collect(
            collector = showCoordinatesFlow,
        )
    }
}

class ShowCoordinatesFlowCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Coordinates are shown by default, that is true while unset.
        val boolean = value[CollectionRepository.KEY_LABEL_SHOW_COORDINATES] ?: true
        collector.emit(boolean)
    }
}

class MapTileSourceFlow(
    private val flow: Flow<Preferences>,
) : Flow<String> {
    /**
     * Wraps the downstream once per collect.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        val mapTileSourceFlow = MapTileSourceFlowCollector(
            collector = collector,
        )
        flow.collect(
            collector = mapTileSourceFlow,
        )
    }
}

class MapTileSourceFlowCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The fixed string "MAPNIK" is emitted while no tile source has been saved.
        val string = value[CollectionRepository.KEY_MAP_TILE_SOURCE] ?: "MAPNIK"
        collector.emit(string)
    }
}

/** Cold Flow of map pin style preferences. */
internal class PinStyleFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    /**
     * Each collect starts a new upstream collection.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(PinStyleCollector(collector))
    }
}

/** Collector that maps Preferences to pin style string. */
internal class PinStyleCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The literal "default" is emitted while the key is unset.
        downstream.emit(value[CollectionRepository.KEY_MAP_PIN_STYLE] ?: "default")
    }
}

/** Cold Flow of the show-thumbnails preference. */
internal class ShowThumbnailsFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    /**
     * Each collect starts a new upstream collection.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ShowThumbnailsCollector(collector))
    }
}

/** Collector that maps Preferences to Boolean show-thumbnails value. */
internal class ShowThumbnailsCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Thumbnails are shown by default, that is true.
        downstream.emit(value[CollectionRepository.KEY_SHOW_THUMBNAILS] ?: true)
    }
}

/** Cold Flow of the HF enabled preference. */
internal class HfEnabledFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    /**
     * Each collect starts a new upstream collection.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(HfEnabledCollector(collector))
    }
}

/** Collector that maps Preferences to Boolean HF-enabled value. */
internal class HfEnabledCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Defaults to false while the key is unset.
        downstream.emit(value[CollectionRepository.KEY_HF_ENABLED] ?: false)
    }
}

/** Cold Flow of the screen lock preference. */
internal class HfScreenLockFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    /**
     * Each collect starts a new upstream collection.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(HfScreenLockCollector(collector))
    }
}

/** Collector that maps Preferences to the HF screen-lock Boolean. */
internal class HfScreenLockCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Defaults to true while the key is unset.
        downstream.emit(value[CollectionRepository.KEY_HF_SCREEN_LOCK] ?: true)
    }
}

/** Cold Flow of the HF voice response preference. */
internal class HfVoiceResponseFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    /**
     * Each collect starts a new upstream collection.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(HfVoiceResponseCollector(collector))
    }
}

/** Collector that maps Preferences to Boolean HF-voice-response value. */
internal class HfVoiceResponseCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Defaults to true while the key is unset.
        downstream.emit(value[CollectionRepository.KEY_HF_VOICE_RESPONSE] ?: true)
    }
}

/** Maps raw DataStore preferences to the model-language setting. */
class LanguageFlow(
    private val source: Flow<Preferences>,
) : Flow<String> {
    /**
     * An expression-bodied collect that wraps the downstream in a LanguageCollector.
     */
    override suspend fun collect(collector: FlowCollector<String>) =
        source.collect(LanguageCollector(collector))
}

class LanguageCollector(private val collector: FlowCollector<String>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The code "ja" is emitted while no language has been saved.
        collector.emit(value[CollectionRepository.KEY_HF_LANGUAGE] ?: "ja")
    }
}

/** Maps raw DataStore preferences to the wake-word requirement flag. */
class RequireWakeWordFlow(
    private val source: Flow<Preferences>,
) : Flow<Boolean> {
    /**
     * An expression-bodied collect that wraps the downstream in a RequireWakeWordCollector.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        source.collect(RequireWakeWordCollector(collector))
}

class RequireWakeWordCollector(private val collector: FlowCollector<Boolean>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Defaults to true, so a wake word is required until this is turned off.
        collector.emit(value[CollectionRepository.KEY_HF_REQUIRE_WAKE_WORD] ?: true)
    }
}

/** Maps raw DataStore preferences to the tube-diameter default preference. */
class TubeDiameterDefaultFlow(
    private val source: Flow<Preferences>,
) : Flow<Float> {
    /**
     * An expression-bodied collect over TubeDiameterDefaultCollector.
     */
    override suspend fun collect(collector: FlowCollector<Float>) =
        source.collect(TubeDiameterDefaultCollector(collector))
}

class TubeDiameterDefaultCollector(private val collector: FlowCollector<Float>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // 0 is emitted while unset, so callers get zero, not null, when no default diameter has
        // been chosen.
        collector.emit(value[CollectionRepository.KEY_TUBE_DIAMETER_DEFAULT] ?: 0f)
    }
}

/** Maps raw DataStore preferences to the first tube-diameter preset (default 10.0). */
class TubePreset1Flow(
    private val source: Flow<Preferences>,
) : Flow<Float> {
    /**
     * An expression-bodied collect over TubePreset1Collector.
     */
    override suspend fun collect(collector: FlowCollector<Float>) =
        source.collect(TubePreset1Collector(collector))
}

class TubePreset1Collector(private val collector: FlowCollector<Float>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // 10 is emitted while the first preset is unset.
        collector.emit(value[CollectionRepository.KEY_TUBE_PRESET_1] ?: 10f)
    }
}

/**
 * Used by the flow builder behind tubePreset2 rather than by its own Flow class. It emits 16 while
 * the key is unset.
 */
class TubePreset2Collector(private val collector: FlowCollector<Float>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[CollectionRepository.KEY_TUBE_PRESET_2] ?: 16f)
    }
}

/**
 * Maps a [Preferences] snapshot to the third tube label preset (default 25).
 */
internal class TubePreset3Flow(
    private val unsafeTransform: Flow<Preferences>,
) : Flow<Float> {
    /**
     * Qualifies the nested private Collector by its outer class, which keeps it apart from other
     * nested classes with the same name.
     */
    override suspend fun collect(collector: FlowCollector<Float>) {
        unsafeTransform.collect(TubePreset3Flow.Collector(collector))
    }

    private class Collector(private val collector: FlowCollector<Float>) : FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            // 25 is emitted while the third preset is unset.
            val v = value[CollectionRepository.KEY_TUBE_PRESET_3] ?: 25f
            collector.emit(v)
        }
    }
}

/**
 * Returns a lambda that captures the value, ready to pass to DataStore.edit. Calling the factory
 * writes nothing by itself.
 */
internal fun saveTubePreset1Edit(value: Float): suspend (MutablePreferences) -> Unit =
    { prefs ->
        prefs[CollectionRepository.KEY_TUBE_PRESET_1] = value
    }

/**
 * Same as the first preset factory, for KEY_TUBE_PRESET_2.
 */
internal fun saveTubePreset2Edit(value: Float): suspend (MutablePreferences) -> Unit =
    { prefs ->
        prefs[CollectionRepository.KEY_TUBE_PRESET_2] = value
    }

/**
 * Same as the first preset factory, for KEY_TUBE_PRESET_3.
 */
internal fun saveTubePreset3Edit(value: Float): suspend (MutablePreferences) -> Unit =
    { prefs ->
        prefs[CollectionRepository.KEY_TUBE_PRESET_3] = value
    }

/**
 * Reads the ID element's scale through its nested Collector.
 */
internal class ElemIdScaleFlow(
    private val unsafeTransform: Flow<Preferences>,
) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        unsafeTransform.collect(ElemIdScaleFlow.Collector(collector))
    }

    private class Collector(private val collector: FlowCollector<Float>) : FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            // 1.2 is emitted while no ID scale has been saved.
            val v = value[CollectionRepository.KEY_ELEM_ID_SCALE] ?: 1.2f
            collector.emit(v)
        }
    }
}

internal class ElemIdWeightFlow(
    private val unsafeTransform: Flow<Preferences>,
) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        unsafeTransform.collect(ElemIdWeightFlow.Collector(collector))
    }

    private class Collector(private val collector: FlowCollector<Float>) : FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            // 1.5 is emitted while no ID weight has been saved.
            val v = value[CollectionRepository.KEY_ELEM_ID_WEIGHT] ?: 1.5f
            collector.emit(v)
        }
    }
}

internal class ElemDateScaleFlow(
    private val unsafeTransform: Flow<Preferences>,
) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        unsafeTransform.collect(ElemDateScaleFlow.Collector(collector))
    }

    private class Collector(private val collector: FlowCollector<Float>) : FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            // 0.85 is emitted while no date scale has been saved.
            val v = value[CollectionRepository.KEY_ELEM_DATE_SCALE] ?: 0.85f
            collector.emit(v)
        }
    }
}

internal class ElemDateWeightFlow(
    private val unsafeTransform: Flow<Preferences>,
) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        unsafeTransform.collect(ElemDateWeightFlow.Collector(collector))
    }

    private class Collector(private val collector: FlowCollector<Float>) : FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            // 1.0 is emitted while no date weight has been saved.
            val v = value[CollectionRepository.KEY_ELEM_DATE_WEIGHT] ?: 1.0f
            collector.emit(v)
        }
    }
}

/**
 * Takes a Flow<Any?>. Flow is covariant, so dataStore.data can be passed in directly, and the
 * collector casts each element back to Preferences.
 */
public class ElemLocationScaleFlow(
    private val source: Flow<Any?>
) : Flow<Float> {
  public override suspend fun collect(collector: FlowCollector<Float>) {
    source.collect(ElemLocationScaleCollector(collector))
  }
}

/**
 * Editor element size: font scale of the location block.
 * The default applies when unset.
 */
public class ElemLocationScaleCollector<T>(
  public val collector: FlowCollector<Float>
) : FlowCollector<T> {
  public override suspend fun emit(value: T) {
    // Each element must be a Preferences. The unchecked-looking cast throws ClassCastException for
    // any other value, and that ends the collection.
    val prefs = value as Preferences
    // 0.85 is emitted while no location scale has been saved.
    val scale: Float = prefs[CollectionRepository.KEY_ELEM_LOCATION_SCALE] ?: 0.85F
    collector.emit(scale)
  }
}

public class ElemLocationWeightFlow(
  private val source: Flow<Any?>
) : Flow<Float> {
  public override suspend fun collect(collector: FlowCollector<Float>) {
    // Collecting this starts a fresh collection of source for every collector.
    source.collect(ElemLocationWeightCollector(collector))
  }
}

public class ElemLocationWeightCollector<T>(
  public val collector: FlowCollector<Float>
) : FlowCollector<T> {
  public override suspend fun emit(value: T) {
    // The same cast rule applies here: any element that is not a Preferences throws.
    val prefs = value as Preferences
    // 1.2 is emitted while no location weight has been saved.
    val weight: Float = prefs[CollectionRepository.KEY_ELEM_LOCATION_WEIGHT] ?: 1.2F
    collector.emit(weight)
  }
}

/**
 * Wraps source so each element yields the KEY_ELEM_COLLECTOR_SCALE value or its default.
 */
public class ElemCollectorScaleFlow(
  private val source: Flow<Any?>
) : Flow<Float> {
  /**
   * Hands each element to ElemCollectorScaleCollector, which casts it to Preferences.
   */
  public override suspend fun collect(collector: FlowCollector<Float>) {
    source.collect(ElemCollectorScaleCollector(collector))
  }
}

public class ElemCollectorScaleCollector<T>(
  public val collector: FlowCollector<Float>
) : FlowCollector<T> {
  public override suspend fun emit(value: T) {
    val prefs = value as Preferences
    // 0.85 is emitted while no collector scale has been saved.
    val scale: Float = prefs[CollectionRepository.KEY_ELEM_COLLECTOR_SCALE] ?: 0.85F
    collector.emit(scale)
  }
}

public class ElemCollectorWeightFlow(
  private val source: Flow<Any?>
) : Flow<Float> {
  /**
   * Failures from source or the collector propagate unchanged to the caller.
   */
  public override suspend fun collect(collector: FlowCollector<Float>) {
    // Each collect builds a new ElemCollectorWeightCollector around the downstream.
    source.collect(ElemCollectorWeightCollector(collector))
  }
}

public class ElemCollectorWeightCollector<T>(
  public val collector: FlowCollector<Float>
) : FlowCollector<T> {
  public override suspend fun emit(value: T) {
    val prefs = value as Preferences
    // 1.0 is emitted while no collector weight has been saved.
    val weight: Float = prefs[CollectionRepository.KEY_ELEM_COLLECTOR_WEIGHT] ?: 1.0F
    collector.emit(weight)
  }
}

public class ElemNotesScaleFlow(
  private val source: Flow<Any?>
) : Flow<Float> {
  public override suspend fun collect(collector: FlowCollector<Float>) {
    // Each collect builds a new ElemNotesScaleCollector around the downstream.
    source.collect(ElemNotesScaleCollector(collector))
  }
}

public class ElemNotesScaleCollector<T>(
  public val collector: FlowCollector<Float>
) : FlowCollector<T> {
  public override suspend fun emit(value: T) {
    val prefs = value as Preferences
    // 0.8 is emitted while no notes scale has been saved.
    val scale: Float = prefs[CollectionRepository.KEY_ELEM_NOTES_SCALE] ?: 0.8F
    collector.emit(scale)
  }
}

public class ElemNotesWeightFlow(
  private val source: Flow<Any?>
) : Flow<Float> {
  public override suspend fun collect(collector: FlowCollector<Float>) {
    // Downstream runs inline, so a slow collector holds back source.
    source.collect(ElemNotesWeightCollector(collector))
  }
}

public class ElemNotesWeightCollector<T>(
  public val collector: FlowCollector<Float>
) : FlowCollector<T> {
  public override suspend fun emit(value: T) {
    val prefs = value as Preferences
    // 1.0 is emitted while no notes weight has been saved.
    val weight: Float = prefs[CollectionRepository.KEY_ELEM_NOTES_WEIGHT] ?: 1.0F
    collector.emit(weight)
  }
}

internal class QrWeightFlow(
    private val source: Flow<Preferences>
) : Flow<Float> {
    /**
     * Takes a typed Flow<Preferences>, so no cast is needed, unlike the Any?-based element flows
     * above.
     */
    override suspend fun collect(collector: FlowCollector<Float>) {
        source.collect(QrWeightCollector(collector))
    }
}

internal class QrWeightCollector(
    private val collector: FlowCollector<Float>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // 1.5 is emitted while no QR weight has been saved.
        val weight = value[CollectionRepository.KEY_ELEM_QR_WEIGHT] ?: 1.5f
        collector.emit(weight)
    }
}

internal class LocPrefixFlow(
    private val source: Flow<Preferences>
) : Flow<String> {
    /**
     * Each collect starts a new collection of the preference snapshots.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(LocPrefixCollector(collector))
    }
}

internal class LocPrefixCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Emits the raw stored prefix with "LOC" as the fallback. Unlike nextLocationId, it does
        // not trim the value or replace a blank one.
        val prefix = value[CollectionRepository.KEY_LOC_PREFIX] ?: "LOC"
        collector.emit(prefix)
    }
}

internal class LocSeparatorFlow(
    private val source: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(LocSeparatorCollector(collector))
    }
}

internal class LocSeparatorCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // "-" is the fallback, the same one nextLocationId and buildSpecimenRecord use.
        val separator = value[CollectionRepository.KEY_LOC_SEPARATOR] ?: "-"
        collector.emit(separator)
    }
}

internal class LocIncludeYearFlow(
    private val source: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(LocIncludeYearCollector(collector))
    }
}

internal class LocIncludeYearCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Defaults to true, matching the generator.
        val includeYear = value[CollectionRepository.KEY_LOC_INCLUDE_YEAR] ?: true
        collector.emit(includeYear)
    }
}

internal class LocYearDigitsFlow(
    private val source: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(LocYearDigitsCollector(collector))
    }
}

internal class LocYearDigitsCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // "YYYY" is the fallback. Only "YY" shortens the year when IDs are built.
        val digits = value[CollectionRepository.KEY_LOC_YEAR_DIGITS] ?: "YYYY"
        collector.emit(digits)
    }
}

class CounterDigitsFlow(private val flow: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // 4 is the fallback, matching nextLocationId.
        flow.collect { prefs -> collector.emit(prefs[CollectionRepository.KEY_LOC_COUNTER_DIGITS] ?: 4) }
    }
}

class ResetYearlyFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Defaults to true, matching nextLocationId, where the setting only matters while the year
        // is part of the ID.
        flow.collect { prefs -> collector.emit(prefs[CollectionRepository.KEY_LOC_COUNTER_RESET_YEARLY] ?: true) }
    }
}
