package com.cynonor.collector.service

import android.content.Context
import android.net.Uri
import com.cynonor.collector.data.CollectionRepository
import com.cynonor.collector.data.RouteLogRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.ByteArrayInputStream
import java.io.File
import java.util.zip.ZipInputStream
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class ImportService @Inject constructor(
    @ApplicationContext private val context: Context,
    private val repository: CollectionRepository,
    private val routeLogRepository: RouteLogRepository
) {

    companion object {
        private const val SHARED_STRINGS_PATH = "xl/sharedStrings.xml"
        private val REQUIRED_COLS = listOf(
            "specimen_id", "location_id", "collection_date",
            "latitude", "longitude",
        )
    }

    /** file:// も content:// も受け付ける */
    suspend fun importFromUri(uri: Uri): ImportResult = withContext(Dispatchers.IO) {
        val cr = context.contentResolver
        // An unknown MIME type gives "", so the file extension alone decides.
        val mimeType = cr.getType(uri) ?: ""
        val uriStr = uri.toString().lowercase()

        // ZIP の判定: MIME タイプまたは URI 末尾の .zip
        val isZip = mimeType.contains("zip") || uriStr.endsWith(".zip")

        val inputStream = cr.openInputStream(uri) ?: return@withContext ImportResult(
            imported = 0, specimenCount = 0, errors = listOf("ファイルを開けませんでした")
        )

        // The whole file is held in memory before parsing.
        val bytes = inputStream.use { it.readBytes() }

        if (isZip) {
            return@withContext importZip(bytes)
        } else {
            // XLSX 単体
            return@withContext importXlsx(bytes, null)
        }
    }

    /** ZIP ファイルを展開して xlsx と media を取り込む */
    private suspend fun importZip(zipBytes: ByteArray): ImportResult {
        val entries = mutableMapOf<String, ByteArray>()

        ZipInputStream(ByteArrayInputStream(zipBytes)).use { zin ->
            var entry = zin.nextEntry
            while (entry != null) {
                val name = entry.name
                // Only an entry at the archive root matches. A repeated name replaces the earlier
                // bytes.
                if (name == "records.xlsx") {
                    entries["records.xlsx"] = zin.readBytes()
                } else if (name.startsWith("media/") || name.startsWith("photos/")) {
                    if (!entry.isDirectory) {
                        entries[name] = zin.readBytes()
                    }
                }
                zin.closeEntry()
                entry = zin.nextEntry
            }
        }

        val xlsxBytes = entries["records.xlsx"]
            ?: return ImportResult(
                imported = 0, specimenCount = 0, errors = listOf("ZIP 内に records.xlsx が見つかりません")
            )

        // media ファイルを ZIP 内パス → 端末上のパスに保存
        val mediaMap = mutableMapOf<String, String>()  // zipPath → localPath
        val mediaRoot = File(context.filesDir, "imported_media")
        // The trailing separator makes the prefix check also reject sibling folders such as
        // "imported_media2", not just paths above the root.
        val mediaRootPath = mediaRoot.canonicalPath + File.separator
        for ((zipPath, bytes) in entries) {
            if (zipPath == "records.xlsx") continue
            // zipPath は "media/xxx.jpg" or "photos/xxx.jpg" の形式
            val relativePath = zipPath
                .removePrefix("media/")
                .removePrefix("photos/")
            val localFile = File(mediaRoot, relativePath)
            // mediaRoot の外を指すエントリ ("../" を含むもの) は書き込まない
            if (!localFile.canonicalPath.startsWith(mediaRootPath)) continue
            localFile.parentFile?.mkdirs()
            localFile.writeBytes(bytes)
            // The key is the path inside the ZIP, not the local path.
            mediaMap[zipPath] = localFile.absolutePath
        }

        // Media files are already written before any records are parsed.
        return importXlsx(xlsxBytes, mediaMap)
    }

}
