package com.altatix.codeindexer

import com.altatix.sourceparser.ParsedSource
import java.util.concurrent.atomic.AtomicInteger

/** Parse one file and report progress every 50 files and after the last one. */
fun Indexer.parseEntry(
    entry: InventoryEntry,
    bytes: ByteArray,
    unavailable: Map<String, String>,
    passes: List<IndexPass>,
    done: AtomicInteger,
    total: Int,
    progress: IndexProgress,
): Pair<FileRow, ParsedSource?> {
    val result = parseOne(entry, bytes, Indexer.sha256(bytes), unavailable, passes)
    // incrementAndGet gives each file a distinct count across threads, so each multiple of 50 and
    // the final count report once.
    val n = done.incrementAndGet()
    if (n % 50 == 0 || n == total) progress.report("Parsing", n, total)
    return result
}
