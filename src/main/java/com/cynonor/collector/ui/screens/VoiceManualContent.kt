/*
 * Composes a fixed, read-only guide to the hands-free voice commands in a scrolling column. The
 * column holds an intro card, five titled groups of VoiceCommand entries handed to
 * VoiceCommandSection, a second card and a bottom spacer. Every keyword, description and example
 * is a literal, so the guide reads the same whatever settings are stored, including the wake word,
 * which the examples spell out as its default. The caller passes only padding values, and the
 * object holds nothing between calls.
 */
package com.cynonor.collector.ui.screens

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * With operator invoke on an object, callers write VoiceManualContent(innerPadding) as if it
 * were a function. The object holds no state, and each call composes the same fixed layout.
 */
internal object VoiceManualContent {
    /**
     * rememberScrollState keeps the scroll position across recompositions while this content stays
     * composed, and a fresh state starts at the top once it re-enters composition. fillMaxSize
     * comes before verticalScroll, so it gives the scroll area the caller's full bounds, while the
     * column's own height is set by its content and can exceed the screen.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // verticalScroll comes before both paddings, so innerPadding and the 16/8 dp insets sit
        // inside the scrolled content. Content can scroll under the surrounding bars, but at
        // either end it rests clear of them. Moving the paddings before verticalScroll would
        // shrink the viewport instead.
        Column(
                    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(innerPadding).padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The container colour comes from MaterialTheme, so it follows the active
                    // light or dark scheme. spacedBy still places 16 dp after this card, whatever
                    // its height.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.primaryContainer,
                        ),
                    ) {
                        // How a command is given; the wake word is a setting, "れこちゃん" by default.
                        Text(
                            "設定でハンズフリーモードを有効にし、採集入力画面のスイッチで開始します。" +
                                "ウェイクワード（初期設定「れこちゃん」）に続けてコマンドを話してください。",
                            modifier = Modifier.padding(12.dp),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }

                    // Keywords, descriptions and examples are only passed to VoiceCommandSection
                    // as text here; nothing in this file listens for or matches speech. Bracketed
                    // parts such as "[テキスト]" mark where free text goes.
                    VoiceCommandSection(
                        title = "地点・標本操作",
                        commands = listOf(
                            VoiceCommand(
                                keywords = listOf("新しい地点", "新規地点", "new location"),
                                description = "現在のGPS位置で新しい地点セッションを開始する",
                                example = "「れこちゃん」→「新しい地点」",
                            ),
                            VoiceCommand(
                                keywords = listOf("標本", "追加", "specimen", "add"),
                                description = "現在のセッションに標本を追加して（設定に応じて）印刷する",
                                example = "「れこちゃん」→「標本」",
                            ),
                            VoiceCommand(
                                keywords = listOf("備考 [テキスト]", "メモ [テキスト]", "notes [text]"),
                                description = "次の標本に備考を設定する。テキストを省略すると入力待ちになる",
                                example = "「れこちゃん」→「備考 落葉樹林内の腐木」",
                            ),
                            VoiceCommand(
                                keywords = listOf("状況", "何番", "status", "how many"),
                                description = "現在の地点IDと採集標本数を読み上げる",
                                example = "「れこちゃん」→「状況」",
                            ),
                        ),
                    )

                    // Sections appear top to bottom in the order written, each separated by 16 dp.
                    VoiceCommandSection(
                        title = "写真・動画・音声",
                        commands = listOf(
                            VoiceCommand(
                                keywords = listOf("写真", "撮影", "photo", "camera", "picture"),
                                description = "カメラを起動して写真を撮影する。撮影後のタグ付けは画面上のダイアログで行う",
                                example = "「れこちゃん」→「写真」",
                            ),
                            VoiceCommand(
                                keywords = listOf("地点写真", "location photo"),
                                description = "カメラを起動し、撮影後はダイアログをスキップして現在の地点に自動で紐づける",
                                example = "「れこちゃん」→「地点写真」",
                            ),
                            VoiceCommand(
                                keywords = listOf("標本写真", "specimen photo"),
                                description = "カメラを起動し、撮影後はダイアログをスキップして最新の標本番号に自動で紐づける",
                                example = "「れこちゃん」→「標本写真」",
                            ),
                            VoiceCommand(
                                keywords = listOf("録画", "video recording"),
                                description = "動画録画を開始する。録画の停止は画面上の「停止」ボタンで行う（HF は録画中は一時停止）",
                                example = "「れこちゃん」→「録画」",
                            ),
                            VoiceCommand(
                                keywords = listOf("録音", "audio recording"),
                                description = "音声録音を開始する。停止ボタンを押すと最新の標本に自動で紐づけて保存し HF が再開する",
                                example = "「れこちゃん」→「録音」",
                            ),
                        ),
                    )

                    // 今何番？ and 状況 are separate entries. One reads the next specimen number, while
                    // the other reads the location ID and the specimen count.
                    VoiceCommandSection(
                        title = "確認・ユーティリティ",
                        commands = listOf(
                            VoiceCommand(
                                keywords = listOf("今何番？", "いま何番", "次何番", "what number"),
                                description = "次に追加される標本の番号を読み上げる",
                                example = "「れこちゃん」→「今何番？」",
                            ),
                            VoiceCommand(
                                keywords = listOf("いまどこ？", "今どこ", "現在地", "where am i"),
                                description = "採集地点として登録された座標から現在地までの距離と方角を読み上げる（GPS 取得あり）",
                                example = "「れこちゃん」→「いまどこ？」",
                            ),
                            VoiceCommand(
                                keywords = listOf("タイマー", "timer", "計る"),
                                description = "「何分測りますか？」と聞かれるので分数を話す。時間経過後にビープ音と音声で通知する",
                                example = "「れこちゃん」→「タイマー」→「5分」",
                            ),
                            VoiceCommand(
                                keywords = listOf("ライト", "フラッシュ", "light", "flashlight"),
                                description = "端末のフラッシュライトを点灯・消灯する（交互に切り替え）",
                                example = "「れこちゃん」→「ライト」",
                            ),
                            VoiceCommand(
                                keywords = listOf("ログスタート", "ログ開始", "log start"),
                                description = "経路ログの記録を開始する（フォアグラウンドサービスで GPS を継続記録）",
                                example = "「れこちゃん」→「ログスタート」",
                            ),
                            VoiceCommand(
                                keywords = listOf("ログストップ", "ログ停止", "log stop"),
                                description = "経路ログの記録を停止する",
                                example = "「れこちゃん」→「ログストップ」",
                            ),
                        ),
                    )

                    // The keyword "フィールドラベル 値" is a pattern of label then value, not a literal
                    // phrase. The example fills it as label 体重 and value 12.5.
                    VoiceCommandSection(
                        title = "カスタムフィールド",
                        commands = listOf(
                            VoiceCommand(
                                keywords = listOf("フィールドラベル 値", "field_label value"),
                                description = "設定で登録したカスタムフィールドに値を入力する。フィールドのラベル名を先に話し、続けて値を話す。標本フィールドは最新標本に、地点フィールドは現在の地点に保存される",
                                example = "「れこちゃん」→「体重 12.5」（ラベル「体重」のフィールドに 12.5 を入力）",
                            ),
                        ),
                    )

                    // The last section sits just above the secondaryContainer card.
                    VoiceCommandSection(
                        title = "その他",
                        commands = listOf(
                            VoiceCommand(
                                keywords = listOf("繰り返し", "もう一度", "repeat", "again"),
                                description = "最後の音声フィードバックをもう一度読み上げる",
                                example = "「れこちゃん」→「繰り返し」",
                            ),
                            VoiceCommand(
                                keywords = listOf("終了", "end", "finish"),
                                description = "ハンズフリーモードを終了する",
                                example = "「れこちゃん」→「終了」",
                            ),
                        ),
                    )

                    // secondaryContainer sets this card apart from the primaryContainer card at
                    // the top, and both follow the current theme.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.secondaryContainer,
                        ),
                    ) {
                    }

                    // The bottom gap adds up to 16 dp of spacedBy, then this 32 dp, then the 8 dp
                    // vertical padding. That is 56 dp plus innerPadding's bottom after the last
                    // card.
                    Spacer(modifier = Modifier.height(32.dp))
                }
    }
}
