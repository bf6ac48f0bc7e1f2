/*
 * Writes one indexing pass's changes to the repository while the search chunk index updates in a
 * concurrent child coroutine. coroutineScope keeps the function from returning before the search
 * task ends, and a failure in either cancels the other. The search time goes into phases, and a
 * "commit" lap is taken after both finish.
 */
package com.altatix.codeindexer

import com.altatix.sourceparser.ParsedSource
import java.nio.file.Path
import java.time.Instant
import java.util.LinkedHashMap
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Write the changes, with the search index going in beside the write, and await it. */
internal suspend fun applyIndex(
    indexer: Indexer,
    parsed: List<Pair<FileRow, ParsedSource>>,
    touched: List<FileRow>,
    skipped: List<FileRow>,
    removed: Set<String>,
    root: Path,
    scan: String,
    stillBehind: String,
    seen: Indexer.Seen,
    reparseAll: Boolean,
    passes: List<IndexPass>,
    phases: LinkedHashMap<String, Long>,
    searchPaths: List<String>,
    durable: Boolean,
    laps: Indexer.Laps,
): IndexApplied = coroutineScope {
    // Elapsed milliseconds of the search index update.
    val searched = async {
        // The monotonic clock is integer-divided to milliseconds, so 2_999_999 ns records as 2.
        val begun = System.nanoTime()
        // Each chunk is paired with its source's language id; sources without chunks add nothing.
        val chunks = parsed.flatMap { (_, src) ->
            src.chunks.map { c -> c to src.language.id }
        }
        indexer.chunkIndex.apply(searchPaths, chunks, scan, durable, reparseAll)
        (System.nanoTime() - begun) / 1_000_000
    }

    // The "truncated" key is included only when seen.whole is true.
    val written = indexer.repository.apply(
        IndexChanges(
            parsed = parsed,
            touched = touched,
            skipped = skipped,
            removed = removed,
            meta = mapOf(
                "parser_version" to Indexer.FORMAT,
                "root" to root.toString(),
                "indexed_at" to Instant.now().toString(),
                "scan_id" to scan,
                "search_behind" to stillBehind,
            ) + if (seen.whole) mapOf("truncated" to seen.truncated.toString()) else emptyMap(),
            everything = reparseAll,
        ),
        passes,
        lap = { name -> laps.lap(name) },
    )

    // Awaiting only after the write lets both run together; a search failure surfaces here.
    phases["search, beside the write"] = searched.await()
    laps.lap("commit")
    written
}
