package com.altatix.codeindexer

import java.nio.file.Path
import java.time.Instant

/** Commit without resolving: drop the removed paths from the chunk index,
 *  commit it, then finish the load with the scan metadata. */
internal suspend fun Indexer.commitUnresolved(
    removed: Set<String>, scan: String, laps: Indexer.Laps, root: Path,
    inventory: InventoryResult,
): Int {
    // Stage only the removed paths; the empty list means this commit passes in no new chunks.
    chunkIndex.stage(removed, emptyList())
    chunkIndex.commit(scan)
    laps.lap("search commit")
    // The load is finished only after the search commit, and each finishLoad step is recorded as
    // its own lap.
    val stats = repository.finishLoad(
        removed,
        extensions.map { it.pass() },
        mapOf(
            "parser_version" to Indexer.FORMAT,
            "root" to root.toString(),
            "indexed_at" to Instant.now().toString(),
            "scan_id" to scan,
            "truncated" to inventory.truncated.toString(),
        ),
        { step -> laps.lap(step) },
    )
    laps.lap("commit")
    return stats
}
