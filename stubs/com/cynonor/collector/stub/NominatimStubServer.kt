// Stand-in for the Nominatim reverse-geocoding server (https://nominatim.openstreetmap.org/reverse),
// which this machine cannot reach. A plain JDK HTTP server on the loopback address and a free port;
// point the app at it with the system property "collector.nominatim.url" = [NominatimStubServer.url]
// before the app's NominatimApi is built. Runs on a JVM (tests), not on a device.
package com.cynonor.collector.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.floor

/**
 * Answers GET /reverse?lat=&lon=&format=json… in Nominatim's JSON form. The place is worked out
 * from the coordinates with the Japanese standard grid squares (JIS X 0410 地域メッシュ): the
 * first-level square names the "state", the second-level one the "city" and the third-level one
 * the "quarter", and lat/lon are the centre of that third-level square. Points outside the grid's
 * area (lat 20-46, lon 122-154) get Nominatim's {"error":"Unable to geocode"}.
 */
class NominatimStubServer {

    private val server: HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Number of /reverse requests answered, so a test can tell a cache hit from a look-up. */
    val requestCount = AtomicInteger()

    /** Base URL ending in "/", as Retrofit's baseUrl wants it. */
    val url: String
        get() = "http://${server.address.address.hostAddress}:${server.address.port}/"

    init {
        server.createContext("/reverse") { exchange -> try { handle(exchange) } finally { exchange.close() } }
    }

    fun start(): NominatimStubServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        requestCount.incrementAndGet()
        // Every query parameter but lat and lon is ignored, format among them: the answer is
        // always this JSON, whereas Nominatim answers in the format asked for.
        val params = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val lat = params["lat"]?.toDoubleOrNull()
        val lon = params["lon"]?.toDoubleOrNull()
        if (lat == null || lon == null) {
            respond(exchange, 400, """{"error":{"code":400,"message":"Parameter 'lat' and 'lon' must be numbers."}}""")
            return
        }
        respond(exchange, 200, reverse(lat, lon))
    }

    private fun reverse(lat: Double, lon: Double): String {
        // Nominatim also finds places outside Japan; here every point outside this box gets the
        // error answer.
        if (lat < 20.0 || lat >= 46.0 || lon < 122.0 || lon >= 154.0) return """{"error":"Unable to geocode"}"""
        // Minutes of latitude and of longitude past 100°E; first level 40' x 1°, second 5' x 7.5',
        // third 30" x 45".
        val latMin = lat * 60
        val lonMin = (lon - 100) * 60
        val p = floor(latMin / 40).toInt()
        val u = floor(lonMin / 60).toInt()
        val q = floor((latMin - p * 40) / 5).toInt()
        val v = floor((lonMin - u * 60) / 7.5).toInt()
        val r = floor((latMin - p * 40 - q * 5) / 0.5).toInt()
        val w = floor((lonMin - u * 60 - v * 7.5) / 0.75).toInt()
        val centreLat = (p * 40 + q * 5 + (r + 0.5) * 0.5) / 60
        val centreLon = 100 + (u * 60 + v * 7.5 + (w + 0.5) * 0.75) / 60
        val state = "メッシュ$p$u"
        val city = "$q${v}区"
        val quarter = "$r${w}番"
        // Nominatim's answer also carries place_id, licence, osm_type, osm_id and boundingbox,
        // which are left out here.
        return """{"lat":"${"%.7f".format(Locale.US, centreLat)}","lon":"${"%.7f".format(Locale.US, centreLon)}",""" +
            """"display_name":"$quarter, $city, $state, 日本",""" +
            """"address":{"quarter":"$quarter","city":"$city","state":"$state","country":"日本","country_code":"jp"}}"""
    }

    private fun respond(exchange: HttpExchange, status: Int, json: String) {
        val bytes = json.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
