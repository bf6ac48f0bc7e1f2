/*
 * Parses every file in its own coroutine on the ParseLimit dispatcher, sharing one done counter so
 * each child can report progress.
 */
package com.altatix.codeindexer

import com.altatix.sourceparser.ParseLimit
import com.altatix.sourceparser.ParsedSource
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Parse the files concurrently on the [ParseLimit] dispatcher and wait for all results. */
suspend fun Indexer.parseAll(
    files: List<Pair<InventoryEntry, ByteArray>>,
    unavailable: Map<String, String>,
    passes: List<IndexPass>,
    done: AtomicInteger,
    total: Int,
    progress: IndexProgress,
): List<Pair<FileRow, ParsedSource?>> = coroutineScope {
    // awaitAll returns results in input order; any failing child cancels its siblings and the
    // whole call throws.
    files.map { (entry, bytes) ->
        async(ParseLimit.dispatcher) {
            parseEntry(entry, bytes, unavailable, passes, done, total, progress) }
    }.awaitAll()
}
