/*
 * Reverse-geocodes a latitude/longitude pair into a Japanese address string, checking a local
 * cache before calling the Nominatim API. reverseGeocode rounds the coordinates into a cache key
 * and returns a cached address if one exists. Otherwise it requests JSON, builds an address from
 * its components through buildAddress (falling back to display_name), stores the result and prunes
 * old entries. Failures raised after the cache lookup are returned as distinct
 * GeocodingResult.Failure subtypes rather than thrown, and all work runs on the IO dispatcher.
 */
package com.cynonor.collector.service

import android.util.Log
import com.cynonor.collector.data.local.GeocodeCacheDao
import com.cynonor.collector.data.local.GeocodeCacheEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import retrofit2.HttpException
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.roundToInt

// Contact address sent with every Nominatim request
private const val NOMINATIM_EMAIL = "contact@mail.example"

@Singleton
class GeocodingService @Inject constructor(
    private val api: NominatimApi,
    private val cacheDao: GeocodeCacheDao,
) {
    suspend fun reverseGeocode(lat: Double, lon: Double): GeocodingResult =
        withContext(Dispatchers.IO) {
            val cacheKey = cacheKey(lat, lon)
            val cached = cacheDao.get(cacheKey)?.address
            // A cache hit skips the network entirely, and the entry is never refreshed until
            // evictOld removes it.
            if (cached != null) return@withContext GeocodingResult.Success(cached)

            try {
                val body = api.reverse(
                    lat = lat,
                    lon = lon,
                    format = "json",
                    zoom = 16,
                    acceptLanguage = "ja",
                    email = NOMINATIM_EMAIL,
                )

                // string() consumes the response body, so the text is kept in one variable for
                // both logging and parsing.
                val rawJson = body.string()
                Log.d("GeocodingService", "raw(500): ${rawJson.take(500)}")

                val json = try {
                    JSONObject(rawJson)
                } catch (e: JSONException) {
                    Log.w("GeocodingService", "JSON parse error: ${e.message}")
                    // Malformed JSON ends the call here with ParseError, and nothing is cached.
                    return@withContext GeocodingResult.Failure.ParseError(e.message)
                }

                // Nominatim エラーレスポンス
                val nominatimError = json.optString("error").takeIf { it.isNotBlank() }
                // An error field inside an otherwise successful response is reported as
                // EmptyResult rather than an HTTP failure, and nothing is cached.
                if (nominatimError != null) {
                    Log.w("GeocodingService", "Nominatim error field: $nominatimError")
                    return@withContext GeocodingResult.Failure.EmptyResult(nominatimError)
                }

                val displayName = json.optString("display_name").takeIf { it.isNotBlank() }
                val addr = json.optJSONObject("address")
                val assembled = buildAddress(addr)
                // The component-built address wins; display_name is used only when buildAddress
                // returns null, meaning there is no address object or every field it reads is
                // blank.
                val resolved = assembled ?: displayName

                Log.d("GeocodingService", "resolved: $resolved")

                if (resolved == null) {
                    val detail = "display_name=null, address=${addr?.toString()?.take(200)}"
                    return@withContext GeocodingResult.Failure.EmptyResult(detail)
                }

                // Only resolved addresses are cached, so failures retry the network on the next
                // call. Eviction runs after every insert, and 2,592,000,000 ms is 30 × 86,400,000
                // ms.
                cacheDao.insert(GeocodeCacheEntity(cacheKey, resolved))
                // 30 日より古いキャッシュを削除
                cacheDao.evictOld(System.currentTimeMillis() - 2_592_000_000L)
                GeocodingResult.Success(resolved)

            } catch (e: UnknownHostException) {
                Log.w("GeocodingService", "NET_UNREACHABLE: ${e.message}")
                GeocodingResult.Failure.NetworkUnreachable(e.message)
            } catch (e: SocketTimeoutException) {
                Log.w("GeocodingService", "TIMEOUT: ${e.message}")
                GeocodingResult.Failure.Timeout(e.message)
            } catch (e: HttpException) {
                // Reading the error body can itself throw, so it falls back to null and is capped
                // at 300 characters.
                val bodyStr = try { e.response()?.errorBody()?.string()?.take(300) } catch (_: Exception) { null }
                Log.w("GeocodingService", "HTTP_${e.code()}: ${e.message()} | body=$bodyStr")
                GeocodingResult.Failure.HttpError(e.code(), "${e.message()} | $bodyStr")
            } catch (e: IOException) {
                // UnknownHostException and SocketTimeoutException are IOException subclasses, so
                // they must be caught above this branch. Otherwise they would land here and lose
                // their specific failure types.
                Log.w("GeocodingService", "IO_ERROR → NET_UNREACHABLE: ${e.message}")
                GeocodingResult.Failure.NetworkUnreachable(e.message)
            } catch (e: Exception) {
                Log.w("GeocodingService", "UNKNOWN ${e.javaClass.simpleName}: ${e.message}")
                GeocodingResult.Failure.Unknown("${e.javaClass.simpleName}: ${e.message}")
            }
        }

    /**
     * 住所コンポーネントを粒度順に連結。
     * 例: "東京都千代田区丸の内1丁目"
     */
    private fun buildAddress(addr: JSONObject?): String? {
        if (addr == null) return null

        val state = addr.optString("state").ifBlank { null }          // 都道府県
        val county = addr.optString("county").ifBlank { null }        // 郡
        // The first non-blank of city, town, village and municipality is used. ifBlank turns
        // optString's empty string for missing keys into null.
        val city = addr.optString("city").ifBlank { null }            // 市区町村
            ?: addr.optString("town").ifBlank { null }
            ?: addr.optString("village").ifBlank { null }
            ?: addr.optString("municipality").ifBlank { null }
        val borough = addr.optString("borough").ifBlank { null }      // 特別区
        val cityDistrict = addr.optString("city_district").ifBlank { null } // 区
        val suburb = addr.optString("suburb").ifBlank { null }        // 字
        val quarter = addr.optString("quarter").ifBlank { null }      // 丁目
        val neighbourhood = addr.optString("neighbourhood").ifBlank { null }
        val hamlet = addr.optString("hamlet").ifBlank { null }
        val allotments = addr.optString("allotments").ifBlank { null }         // 農地・区画地
        val isolatedDwelling = addr.optString("isolated_dwelling").ifBlank { null } // 集落外住居

        Log.d("GeocodingService", "addr: state=$state county=$county city=$city borough=$borough " +
            "cityDistrict=$cityDistrict suburb=$suburb quarter=$quarter neighbourhood=$neighbourhood " +
            "hamlet=$hamlet allotments=$allotments isolatedDwelling=$isolatedDwelling")

        // Parts are joined without separators, in Japanese address order. A blank result becomes
        // null so the caller falls back to display_name.
        return buildString {
            state?.let { append(it) }
            when {
                city != null -> {
                    // County is written before the city only when the two differ, so the same name
                    // is not repeated.
                    county?.takeIf { it != city }?.let { append(it) }
                    append(city)
                }
                // Without any city-like field, county alone fills the municipality position.
                county != null -> append(county)
            }
            borough?.let { append(it) }
            // cityDistrict → suburb → quarter の優先順で区レベルを追加
            val districtPart = cityDistrict ?: suburb ?: quarter
            districtPart?.let { append(it) }
            // neighbourhood → hamlet → allotments → isolatedDwelling の優先順で丁目レベルを追加
            // districtと重複しない場合のみ追加
            val localPart = neighbourhood ?: hamlet ?: allotments ?: isolatedDwelling
            // For example, suburb "丸の内" with neighbourhood "1丁目" appends "丸の内1丁目", while a
            // neighbourhood equal to the district part is dropped.
            localPart
                ?.takeIf { it != districtPart }
                ?.let { append(it) }
        }.ifBlank { null }
    }

    /**
     * For example, lat 35.681236 becomes 356812.36, rounds to 356812 and gives 35.6812, so nearby
     * points within the fourth decimal share the key "35.6812_139.7671".
     */
    private fun cacheKey(lat: Double, lon: Double): String =
        "${(lat * 10000).roundToInt() / 10000.0}_${(lon * 10000).roundToInt() / 10000.0}"
}
