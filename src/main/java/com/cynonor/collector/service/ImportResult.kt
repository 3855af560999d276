package com.cynonor.collector.service

/**
 * インポート結果。
 */
data class ImportResult(
    val imported: Int,
    val skipped: Int,
    val mediaImported: Int = 0,
    val valuesImported: Int = 0,
    val routeLogsImported: Int = 0,
    val errors: List<String>
)
