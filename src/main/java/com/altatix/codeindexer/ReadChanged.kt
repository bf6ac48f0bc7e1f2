/*
 * Starts one async look per candidate on the parse dispatcher and awaits them all, giving results
 * in candidate order; awaitAll fails if any look throws.
 */
package com.altatix.codeindexer

import com.altatix.sourceparser.ParseLimit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** Look at each candidate file in parallel on the parse dispatcher, reporting progress every 200 files. */
internal suspend fun CoroutineScope.readChanged(
    candidates: List<InventoryEntry>,
    looked: AtomicInteger,
    progress: IndexProgress,
    indexer: Indexer,
    manifest: Map<String, FileRow>,
    reparseAll: Boolean,
    again: Set<String>,
): List<Indexer.Looked?> = candidates
    .map { e ->
        async(ParseLimit.dispatcher) {
            // The shared counter rises as each task starts, so 450 candidates report at 200 and
            // 400 only.
            val n = looked.incrementAndGet()
            if (n % 200 == 0) progress.report("Reading changed files", n, candidates.size)
            // A file is forced to be re-read when reparseAll is set or its path is in again; a
            // path missing from manifest passes null.
            indexer.look(e, manifest[e.path], reparseAll || e.path in again)
        }
    }
    .awaitAll()
