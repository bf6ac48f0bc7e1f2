/*
 * Writes a group of read slices through the repository as one numbered batch, then adds its row,
 * wait and search times into counters shared with the caller.
 */
package com.altatix.codeindexer

import kotlinx.coroutines.future.asCompletableFuture
import kotlin.jvm.internal.Ref

internal class BatchLoader(
    private val slices: List<Indexer.Slice>,
    private val indexer: Indexer,
    private val batchesWritten: Ref.IntRef,
    private val rowsMs: Ref.LongRef,
    private val waitedMs: Ref.LongRef,
    private val searchMs: Ref.LongRef,
    private val shown: Ref.LongRef,
) {
    suspend fun execute() {
        val batches = slices.map { it.batch }
        // The batch number is one past the count written so far, and the count only advances after
        // load returns.
        val times = indexer.repository.load(batches, batchesWritten.element + 1) {
            slices.forEach { it.search.asCompletableFuture().join() }
            // refresh the index at most every 750 ms
            if (shown.element == 0L || System.nanoTime() - shown.element > Indexer.SHOW_EVERY_NS) {
                indexer.chunkIndex.refresh()
                shown.element = System.nanoTime()
            }
        }
        batchesWritten.element++
        rowsMs.element += times.rowsMs
        waitedMs.element += times.waitedMs
        searchMs.element += slices.sumOf { it.search.await() }
    }
}
