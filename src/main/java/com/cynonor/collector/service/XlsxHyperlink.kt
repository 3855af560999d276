package com.cynonor.collector.service

/** XLSX シート内のハイパーリンク情報 */
data class XlsxHyperlink(val ref: String, val relId: String, val target: String)
