/*
 * Shows a fixed, scrollable privacy policy built from an ordered list of heading and body pairs,
 * each rendered as a titled block. The screen keeps no state of its own except the scroll
 * position. Its only action is the back arrow, which calls onNavigateBack. To add or reorder a
 * section, edit the list: list order is display order.
 */
package com.cynonor.collector.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Each section: heading and body. The text describes what the app itself does with data. */
private val policySections = listOf(
    "はじめに" to
        "本アプリは野外での標本採集記録とラベル印刷のためのアプリです。本ポリシーでは、本アプリが扱う情報とその利用方法を説明します。",
    "位置情報" to
        "採集地点の緯度・経度・標高と、ルートログ記録中の移動経路を取得します。位置情報は採集記録とルートログに保存され、端末内に保管されます。ルートログの記録はご自身で開始・停止した間だけ行われます。",
    "住所の取得（逆ジオコーディング）" to
        "採集地点の住所を表示するため、地点の緯度・経度を地図データ提供サービス（OpenStreetMap Nominatim）に送信し、住所を取得します。送信するのは座標のみです。",
    "地図の表示" to
        "地図画面では、表示する範囲の地図画像を地図タイル提供サーバーから取得します。",
    "写真・動画・音声" to
        "カメラで撮影した写真・動画と、マイクで録音した音声は端末内のアプリ専用領域に保存されます。これらのファイルをアプリが外部へ送信することはありません。",
    "音声コマンド" to
        "ハンズフリー操作を有効にした場合、マイクの音声を端末の音声認識機能でコマンドとして認識します。音声認識の処理は端末の音声認識サービスが行います。録音内容を本アプリが保存・送信することはありません。",
    "クラウドへの同期" to
        "採集記録（地点ID、標本ID、採集日、緯度・経度・標高、住所、採集者名、備考、作成日時）は、バックアップのため Google Firebase（Cloud Firestore）へ匿名アカウントで同期されます。写真・動画・音声は同期されません。",
    "Bluetooth プリンター" to
        "ラベル印刷のため、Bluetooth で周辺のラベルプリンターを検索・接続し、ラベルの印刷データを送信します。選択したプリンター名は端末内に保存されます。",
    "エクスポートとインポート" to
        "エクスポートしたファイル（Excel / ZIP）は、ご自身が選んだ共有先にのみ渡されます。インポートは、ご自身が選んだファイルだけを読み込みます。",
    "第三者への提供" to
        "上記のサービスへの送信を除き、取得した情報を第三者に提供・販売することはありません。",
    "データの削除" to
        "記録やメディアはアプリ内でいつでも削除できます。アプリをアンインストールすると、端末内のデータはすべて削除されます。",
)

// ───────────────────────────────────────────────────────────────
// プライバシーポリシー 画面
// ───────────────────────────────────────────────────────────────
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrivacyPolicyScreen(onNavigateBack: () -> Unit) {
    // The Scaffold's inner padding is applied before verticalScroll, so the text never slides
    // under the top bar. The 16dp padding comes after the scroll modifier, so it belongs to the
    // scrolled content and moves with the text.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("プライバシーポリシー") },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        // The icon is the button's only content, so its contentDescription is the
                        // label that screen readers announce.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "戻る")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Each Pair is destructured into heading and body. Sections are 16dp apart, and a
            // heading sits 4dp above its body.
            for ((heading, body) in policySections) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(heading, style = MaterialTheme.typography.titleMedium)
                    Text(body, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}
