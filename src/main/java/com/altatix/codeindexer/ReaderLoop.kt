/*
 * Cuts the candidate files into shards, reads each shard in its own coroutine and sends the batch
 * with its staging job to the ready channel. The semaphore is acquired once before each cut, so
 * shards in flight are limited by its permits.
 */
package com.altatix.codeindexer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

internal class ReaderLoop(
    private val candidates: List<InventoryEntry>,
    private val indexer: Indexer,
    private val out: Semaphore,
    private val manifest: Map<String, FileRow>,
    private val unavailable: Map<String, String>,
    private val ready: Channel<Indexer.Slice>,
    private val resumed: Boolean,
) {
    suspend fun CoroutineScope.connector() {
        var rest = candidates
        var shard = minOf(32, indexer.slice) // ramp-up: doubles each round up to indexer.slice
        while (rest.isNotEmpty()) {
            out.acquire()
            rest = indexer.first.order(rest, indexer.first.take())
            val files = rest.subList(0, minOf(shard, rest.size))
            rest = rest.subList(files.size, rest.size)
            launch {
                val batch = indexer.read(files, manifest, unavailable)
                val search = async(start = CoroutineStart.ATOMIC) {
                    // ATOMIC start plus NonCancellable means staging begins and finishes even if
                    // the scope is cancelled once the slice's job exists.
                    withContext(NonCancellable) { indexer.stage(batch, resumed) }
                }
                ready.send(Indexer.Slice(files.size, batch, search))
            }
            // Sizes double up to the cap, so with slice 100 the shards are 32, 64, 100, 100 and so
            // on.
            shard = minOf(shard * 2, indexer.slice)
        }
    }
}
