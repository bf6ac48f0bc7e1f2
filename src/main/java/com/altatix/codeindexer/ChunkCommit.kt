/*
 * Commits the chunk index stamped with scan and batch count, wrapping any exception in a Result.
 */
package com.altatix.codeindexer

import kotlin.jvm.internal.Ref

internal class ChunkCommit(
    private val indexer: Indexer,
    private val scan: String,
    private val batchesWritten: Ref.IntRef,
) {
    fun execute(): Result<Unit> = runCatching {
        indexer.chunkIndex.commit(Indexer.stamp(scan, batchesWritten.element))
    }
}
