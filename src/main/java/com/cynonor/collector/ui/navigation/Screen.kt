/*
 * Lists the app's navigation destinations, each a route pattern with a Japanese label;
 * destinations with placeholders in braces offer createRoute to build a concrete route.
 */
package com.cynonor.collector.ui.navigation

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

sealed class Screen(val route: String, val label: String) {
    object Collection : Screen("collection", "採集入力")
    object History : Screen("history", "地点情報")
    object AllLocationsMap : Screen("all_locations_map", "マップ")
    object Settings : Screen("settings", "設定")
    object PrintSettings : Screen("print_settings", "印刷設定")
    object PrivacyPolicy : Screen("privacy_policy", "プライバシーポリシー")
    object PrinterScan : Screen("printer_scan", "プリンター選択")
    object Preview : Screen("preview/{recordId}", "印刷プレビュー") {
        /**
         * Inserts id as given, so createRoute("42") yields "preview/42"; RouteMap and
         * LocationDetail build their routes the same way.
         */
        fun createRoute(id: String) = "preview/$id"
    }
    object VoiceManual : Screen("voice_manual", "音声コマンド一覧")
    object MediaPreview : Screen(
        "media_preview?filePath={filePath}&mediaType={mediaType}&locationId={locationId}&specimenId={specimenId}",
        "メディアプレビュー"
    ) {
        fun createRoute(
            filePath: String,
            mediaType: String,
            locationId: String = "",
            specimenId: String = ""
        ): String {
            // Only the path is URL-encoded, because it may hold slashes or spaces: "/a b" becomes
            // "%2Fa+b".
            val encodedPath = URLEncoder.encode(filePath, StandardCharsets.UTF_8.toString())
            // The other values go in unencoded, and the empty defaults leave locationId and
            // specimenId empty in the query.
            return "media_preview?filePath=$encodedPath&mediaType=$mediaType&locationId=$locationId&specimenId=$specimenId"
        }
    }
    object RouteLogList : Screen("route_log_list", "ルートログ")
    object RouteMap : Screen("route_map/{routeLogId}", "ルートマップ") {
        fun createRoute(id: String) = "route_map/$id"
    }
    object LocationDetail : Screen("location_detail/{locationId}", "地点詳細") {
        fun createRoute(id: String) = "location_detail/$id"
    }
}
