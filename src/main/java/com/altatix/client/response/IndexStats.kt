package com.altatix.client.response

/** The counts of an indexing run. */
data class IndexStats(
    val files: Int,
    val symbols: Int,
    val chunks: Int,
    val links: Int,
    val parsed: Int,
    val unchanged: Int,
    val removed: Int,
    val skipped: Int,
    val elapsedMs: Long,
    val waitedMs: Long,
)
