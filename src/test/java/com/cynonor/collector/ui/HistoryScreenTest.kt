/*
 * Exercises History, and the screens reached from it, on a SeededApp with one or two seeded sites.
 * The tests cover the grouped site list, the specimen list's edit, reprint and delete, and the
 * site menu's rename, label printing and delete. They also cover the location detail with its
 * media preview and the privacy policy under Settings. Each test checks the screen text and also
 * the stored records, printed pages or files.
 */
package com.cynonor.collector.ui

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** History (地点情報) and the screens it opens, on the running app with a few sites. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HistoryScreenTest {
    @get:Rule val tmp = TemporaryFolder()
    private val seeded by lazy { SeededApp(tmp.root) }
    private val app get() = seeded.app

    @After fun close() = seeded.close()

    @Test
    fun listsSitesGroupedAndEditsReprintsPreviewsAndDeletesSpecimens() {
        seeded.site(35.0, 135.0, "B1")
        val (a1, a2) = seeded.site(35.5, 135.5, "A1", "A2")
        app.click("地点情報")
        // One group per site with its own count: 2 for A and 1 for B.
        app.waitForText("採集者: 採集 太郎　標本 2件")
        app.waitForText("採集者: 採集 太郎　標本 1件")

        app.click("標本を表示")   // the newest site, A, comes first; its newest specimen heads it
        app.click("編集")
        app.type("備考", "改訂メモ")
        app.click("保存")
        // Edit acts on the newest specimen, A2, so A2's notes must change.
        app.waitUntil("notes saved") { seeded.records.single { it.id == a2.id }.notes == "改訂メモ" }

        app.click("再印刷")
        app.waitForText("印刷完了")
        // One reprint job of a single page.
        assertEquals(listOf(1), seeded.printedPages())
        app.click("OK")

        app.click("削除")
        app.click("削除")         // the confirmation's button
        // The record for A2 is gone from the database.
        app.waitUntil("specimen deleted") { seeded.records.none { it.id == a2.id } }

        // Tapping A1's id opens its print preview.
        app.click(a1.specimenId)
        app.waitForText("印刷プレビュー")
    }

    @Test
    fun siteMenuRenamesCollectorPrintsLabelsAndDeletesTheSite() {
        val site = seeded.site(35.5, 135.5, "A1", "A2")
        val photo = seeded.photo(null)
        app.click("地点情報")

        // openMenu opens the site's menu on History before each action.
        seeded.openMenu(); app.click("採集者名を変更")
        app.type("採集者名", "新しい 名前")
        app.click("変更")
        // Renaming rewrites the collector on every record.
        app.waitUntil("collector renamed") { seeded.records.all { it.collectorName == "新しい 名前" } }

        seeded.openMenu(); app.click("地点ラベルを印刷")
        app.type("枚数", "3")
        app.click("印刷")
        app.waitForText("地点ラベル 3枚 連続印刷完了")
        app.click("OK")
        seeded.openMenu(); app.click("全標本ラベルを印刷")
        app.waitForText("標本ラベル 2枚 連続印刷完了")
        app.click("OK")
        // One job of 3 location labels, then one of 2 specimen labels.
        assertEquals(listOf(3, 2), seeded.printedPages())

        seeded.openMenu(); app.click("地点を削除")
        app.click("削除")
        app.waitForText("記録がありません")
        // Deleting the site also deletes the photo file saved for it.
        assertFalse(photo.exists())
        assertEquals(emptyList<Any>(), seeded.records.filter { it.locationId == site[0].locationId })
    }

    @Test
    fun locationDetailAndMediaPreviewOpenFromHistoryAndFromTheCollectionForm() {
        val (a1) = seeded.site(35.5, 135.5, "A1")
        val photo = seeded.photo(null)
        app.click("地点情報")
        // Opens the location detail, which lists one specimen and one media item.
        app.click(a1.displayLocation)
        app.waitForText("標本（1件）")
        app.waitForText("メディア（1件）")

        app.click("全標本ラベルを印刷")
        app.waitForText("標本ラベル 1枚 連続印刷完了")
        app.click("OK")
        app.click("この地点をエクスポート")
        app.click("メディアを含める")
        // With media included, the export is shared as a .zip.
        app.waitUntil("export shared") { seeded.sharedUri()?.toString()?.endsWith(".zip") == true }

        app.click("写真　${a1.locationId}")
        app.waitForText("採集日: ${a1.collectionDate}　採集者: 採集 太郎")
        // The preview decoded the image rather than showing its load error.
        assertFalse(app.texts().contains("画像を読み込めません"))
        app.click("戻る")

        app.click("削除"); app.click("削除")                   // the specimen row comes first
        app.waitForText("標本（0件）")
        app.click("削除"); app.click("削除")                   // then the media row
        app.waitForText("メディア（0件）")
        // Deleting the media row also deletes its file.
        assertFalse(photo.exists())

        // The collection form opens the preview of a resumed site's media.
        seeded.site(35.0, 135.0, "B1")
        val b = seeded.records.single { it.notes == "B1" }
        seeded.photo(null)
        app.click("採集入力")
        // Resuming B in the form makes its media reachable from there.
        app.click("地点 ${b.locationId} を再開")
        app.click(b.locationId)
        app.waitForText("採集日: ${b.collectionDate}　採集者: 採集 太郎")
    }

    @Test
    fun privacyPolicyOpensFromSettings() {
        app.click("設定")
        app.click("プライバシーポリシー")
        // Two headings from the policy text.
        app.waitForText("住所の取得（逆ジオコーディング）")
        app.waitForText("第三者への提供")
    }
}
