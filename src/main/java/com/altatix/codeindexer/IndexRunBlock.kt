/*
 * Runs one indexing pass over root and returns its stats and outcome. It first checks whether the
 * stored scan id agrees with the chunk index, either directly or through a recorded search-behind
 * set; if not, it hands the whole inventory to indexer.load. Otherwise it lists files, reads only
 * those whose size or mtime differ or that are behind, and then either just touches rows or parses
 * and writes them. Laps records timings per phase.
 */
package com.altatix.codeindexer

import com.altatix.client.response.IndexStats
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal class IndexRunBlock(
    private val progress: IndexProgress,
    private val indexer: Indexer,
    private val root: Path,
    private val full: Boolean,
    private val changed: Collection<String>?,
) {
    suspend operator fun invoke(scope: CoroutineScope): IndexOutcome {
        val laps = Indexer.Laps()
        val started = laps.started
        val phases = laps.phases

        progress.report("Listing files", 0, 0)
        val published = indexer.repository.meta("scan_id")
        // A behind record is decoded only when the stored scan id differs from the chunk index's,
        // and is kept only if its base is the chunk index's current scan id.
        val behind = published?.takeIf { indexer.chunkIndex.scanId != it }
            ?.let { SearchBehind.decode(indexer.repository.meta("search_behind")) }
            ?.takeIf { it.base == indexer.chunkIndex.scanId }
        // Published means a stored scan id exists and either matches the chunk index or has a
        // matching behind record. For example, stored "a", chunk index "b" and behind base "b"
        // counts as published.
        val isPublished = !(published == null || (indexer.chunkIndex.scanId != published && behind == null))
        if (!isPublished) {
            val inventory = Inventory.list(root)
            laps.lap("list")
            return indexer.load(root, full, inventory, progress, laps)
        }

        // Delta mode needs an incremental run and an unchanged parser format; otherwise every
        // listed file is read.
        val delta = !full && indexer.repository.meta("parser_version") == Indexer.FORMAT
        // Listing by name needs delta mode, a changed list, and no pending behind record.
        val byName = delta && changed != null && behind == null
        val named = (if (byName) indexer.named(root, changed!!) else null)
        val seen = (named ?: indexer.listed(root))
        laps.lap("list")

        val manifest = seen.manifest
        val behindPaths = behind?.paths.orEmpty()
        // A file needs reading when not in delta mode, when it is missing from the manifest, when
        // its size or mtime differs, or when it is in the behind set. A file with the same size
        // but a new mtime is read.
        val needsRead = { entry: InventoryEntry ->
            val known = manifest[entry.path]
            !delta || known == null || known.size != entry.size ||
                known.mtime != entry.mtime || behindPaths.contains(entry.path)
        }
        val candidates = seen.entries.filter(needsRead)
        // Files that need no reading count as unchanged.
        val unchanged = seen.files - candidates.size
        progress.report("Reading changed files", 0, candidates.size)
        val touched = mutableListOf<FileRow>()
        val toParse = mutableListOf<Pair<InventoryEntry, ByteArray>>()
        val skipped = mutableListOf<FileRow>()
        val looked = AtomicInteger()

        for (result in coroutineScope {
            readChanged(candidates, looked, progress, indexer, manifest, !delta, behindPaths)
        }) when (result) {
            is Indexer.Looked.Skipped -> skipped += result.row
            is Indexer.Looked.Same -> touched += result.row
            is Indexer.Looked.Changed -> toParse += result.entry to result.bytes
            // Null results add nothing to any list.
            null -> {}
        }
        val removed = seen.removed
        val scanned = seen.entries.mapTo(hashSetOf(), InventoryEntry::path)
        // Behind paths absent from this listing are still passed on with the changed file ids
        // below.
        val rebehind = behindPaths - scanned
        laps.lap("read")

        // Nothing is left to parse, skip or remove, so only touched rows are written and the
        // published scan id is returned unchanged.
        if (delta && behind == null && toParse.isEmpty() && skipped.isEmpty() && removed.isEmpty()) {
            if (touched.isNotEmpty()) indexer.repository.touch(touched)
            laps.lap("write")
            val counts = indexer.repository.counts()
            val stats = IndexStats(
                files = counts.getValue("files").toInt(),
                symbols = counts.getValue("symbols").toInt(),
                chunks = indexer.chunkIndex.count(),
                links = counts.getValue("links").toInt(),
                parsed = 0,
                unchanged = seen.files,
                removed = 0,
                skipped = counts.getValue("skipped").toInt(),
                elapsedMs = (System.nanoTime() - started) / 1_000_000,
                0L,
            )
            return IndexOutcome(
                stats, indexer.repository.meta("unresolved_calls")?.toIntOrNull() ?: 0,
                seen.truncated, emptyMap(), published, false, phases, published,
            )
        }

        progress.report("Fetching grammars", 0, 0)
        val unavailable = indexer.grammars(toParse.map(Pair<InventoryEntry, ByteArray>::first))
        val passes = indexer.extensions.map(IndexExtension::pass)
        val parsed = indexer.parse(toParse, unavailable, skipped, passes, progress)
        laps.lap("parse")
        // Cancellation is last checked here, before the write that cannot be cancelled.
        scope.ensureActive()
        progress.report("Writing the index", 0, 0)

        val scan = UUID.randomUUID().toString()
        // A new behind record is computed only for a delta run that had none pending; otherwise
        // forward stays empty.
        val scanBehind = delta && behind == null
        val ids = parsed.map { it.first.path }
        val fileIds = ids + skipped.map(FileRow::path) + removed + rebehind
        val forward = if (scanBehind) indexer.searchBehind(fileIds) else ""
        // the write runs to completion even if the caller is cancelled
        val applied = withContext(NonCancellable) {
            applyIndex(
                indexer, parsed, touched, skipped, removed, root, scan, forward,
                seen, !delta, passes, phases, fileIds, !scanBehind, laps,
            )
        }
        val unresolved = applied.unresolved
        // Settling runs only after a non-delta run.
        if (!delta) indexer.repository.settle()

        val counts = indexer.repository.counts()
        val stats = IndexStats(
            files = counts.getValue("files").toInt(),
            symbols = counts.getValue("symbols").toInt(),
            chunks = indexer.chunkIndex.count(),
            links = counts.getValue("links").toInt(),
            parsed = parsed.size,
            unchanged = unchanged + touched.size,
            removed = removed.size,
            skipped = counts.getValue("skipped").toInt(),
            elapsedMs = (System.nanoTime() - started) / 1_000_000,
            0L,
        )
        return IndexOutcome(
            stats, unresolved, seen.truncated, unavailable, scan, true, phases, published,
            applied.graph, scanBehind,
        )
    }

}
