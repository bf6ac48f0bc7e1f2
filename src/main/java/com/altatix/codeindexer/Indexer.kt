package com.altatix.codeindexer

import com.altatix.client.response.IndexStats
import com.altatix.git.GitIgnores
import com.altatix.git.GitRepository
import com.altatix.sourceparser.Grammars
import com.altatix.sourceparser.ParseLimit
import com.altatix.sourceparser.ParsedSource
import com.altatix.sourceparser.SourceParser
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.IdentityHashMap
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlin.system.measureTimeMillis
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Semaphore
import kotlin.jvm.internal.Ref

/**
 * Builds or refreshes the code index of a repository, reading, parsing and writing its
 * files in slices. A load that was cut off is resumed when it was begun with the same
 * parser format and the search index still carries its scan id.
 */
public class Indexer(
    internal val repository: CodeIndexRepository,
    internal val chunkIndex: ChunkIndex,
    internal val extensions: List<IndexExtension> = emptyList(),
    internal val slice: Int = SLICE,
    internal val first: ReadFirst = ReadFirst(),
    private val ahead: Int = SLICES_OUT,
) {

    /** Runs an index of [root]. */
    public suspend fun run(
        root: Path,
        full: Boolean,
        progress: IndexProgress,
    ): IndexOutcome = run(root, full, null, progress)

    /** Runs an index of [root] on the IO dispatcher. */
    public suspend fun run(
        root: Path,
        full: Boolean,
        changed: Collection<String>?,
        progress: IndexProgress,
    ): IndexOutcome = withContext(Dispatchers.IO) {
        IndexRunBlock(progress, this@Indexer, root, full, changed)(this)
    }

    /**
     * The files whose search entries are still behind the store, added to those
     * already recorded against the present search index.
     */
    internal fun searchBehind(paths: Collection<String>): String {
        val base = chunkIndex.committed
        // Paths recorded against another base no longer apply.
        val behind = SearchBehind.decode(repository.meta(SEARCH_BEHIND))
        // Paths recorded against the same base are kept and the new ones added to them.
        val before = behind?.takeIf { it.base == base }?.paths ?: emptySet()
        return SearchBehind(base, before + paths).encode()
    }

    /**
     * The files a run looks at, the rows known for them and the paths gone since.
     * [whole] is set when the whole tree was walked.
     */
    internal class Seen(
        val entries: List<InventoryEntry>,
        val manifest: Map<String, FileRow>,
        val removed: Set<String>,
        val files: Int,
        val truncated: Boolean,
        val whole: Boolean,
    )

    internal fun listed(root: Path): Seen {
        val inventory = Inventory.list(root)
        val manifest = repository.manifest()
        val seen = inventory.entries.mapTo(mutableSetOf()) { it.path }
        /**
         * Paths with a row but no longer on disk.
         */
        val removed = manifest.keys - seen
        return Seen(inventory.entries, manifest, removed, inventory.entries.size, inventory.truncated, true)
    }

    /**
     * Null when more than [NAMED_FILES] paths are asked, or when the store would exceed 50,000
     * files; the whole tree is walked instead.
     */
    internal fun named(root: Path, paths: Collection<String>): Seen? {
        val asked = paths.toSet()
        if (asked.size > NAMED_FILES) return null
        val manifest = repository.fileRows(asked)
        val ignores = GitIgnores(root)
        val entries = asked.mapNotNull { Inventory.entry(root, it, ignores) }.sortedWith(PathComparator())
        val there = entries.map { it.path }.toSet()
        val removed = manifest.keys - there
        // The file count once these changes land.
        val files = repository.fileCount() + (there - manifest.keys).size - removed.size
        if (files > Inventory.MAX_FILES) return null
        // The tree was not walked, so truncation is taken from the last recorded value.
        return Seen(entries, manifest, removed, files, repository.meta(TRUNCATED) == "true", false)
    }

    /** What a file is, once its bytes are read. */
    internal sealed interface Looked {
        /** Kept as a row only, with the reason it was not read. */
        class Skipped(val row: FileRow) : Looked

        /** Unchanged since it was last indexed. */
        class Same(val row: FileRow) : Looked

        class Changed(val entry: InventoryEntry, val bytes: ByteArray) : Looked
    }

    internal fun look(e: InventoryEntry, known: FileRow?, force: Boolean): Looked? {
        // Too large to read, so it has no hash and no lines.
        if (e.size > MAX_BYTES) return Looked.Skipped(FileRow(e.path, e.language.id, e.size, e.mtime, "", 0, TOO_LARGE))
        // A file that cannot be read is left out.
        val bytes = runCatching { Files.readAllBytes(e.absolute) }.getOrNull() ?: return null
        val hash = sha256(bytes)
        return when {
            // A file skipped before is read again even when its bytes are unchanged.
            !force && known != null && known.hash == hash && known.skipped == null ->
                Looked.Same(known.copy(size = e.size, mtime = e.mtime))
            // Checked after hashing, so a binary file's row still records its hash.
            isBinary(bytes) -> Looked.Skipped(FileRow(e.path, e.language.id, e.size, e.mtime, hash, 0, BINARY))
            else -> Looked.Changed(e, bytes)
        }
    }

    internal suspend fun parse(
        files: List<Pair<InventoryEntry, ByteArray>>,
        unavailable: Map<String, String>,
        skipped: MutableList<FileRow>,
        passes: List<IndexPass>,
        progress: IndexProgress,
    ): List<Pair<FileRow, ParsedSource>> {
        val done = AtomicInteger()
        val total = files.size
        progress.report("Parsing", 0, total)
        val results = parseAll(files, unavailable, passes, done, total, progress)
        skipped.addAll(results.filter { it.second == null }.map { it.first })
        return results.mapNotNull { (row, parsed) -> parsed?.let { row to it } }
    }

    internal fun parseOne(
        entry: InventoryEntry,
        bytes: ByteArray,
        hash: String,
        unavailable: Map<String, String>,
        passes: List<IndexPass>,
    ): Pair<FileRow, ParsedSource?> {
        val source = bytes.toString(Charsets.UTF_8)
        // An HTML file is not parsed when the JavaScript grammar is unavailable, even if its own
        // grammar is there.
        val reason = unavailable[entry.language.id]
            ?: if (unavailable["javascript"] != null && entry.language.id == "html") unavailable["javascript"] else null
        // The count of newlines plus one, so "a\nb\n" counts 3.
        val lines = source.count { it == '\n' } + 1
        val row = FileRow(entry.path, entry.language.id, entry.size, entry.mtime, hash, lines, reason)
        // A file without a grammar is kept as a row that carries the reason.
        if (reason != null) return row to null
        return try {
            val parsed = SourceParser.parse(entry.path, entry.language, source) { grammar, tree ->
                // Each pass reads the tree in turn; one that fails does not stop the others.
                passes.forEach { pass ->
                    try {
                        pass.read(entry.path, grammar, tree)
                    } catch (e: Exception) {
                        // Messages are cut to 200 characters.
                        System.err.println("Read nothing more from ${entry.path}: ${e::class.simpleName}: ${e.message?.take(200)}")
                    }
                }
            }
            row.copy(hasError = parsed.hasError, pkg = parsed.pkg) to parsed
        } catch (e: Exception) {
            // A file that will not parse is kept as a skipped row.
            System.err.println("Skipped ${entry.path}: ${e::class.simpleName}: ${e.message?.take(200)}")
            row.copy(skipped = "Could not parse: ${e::class.simpleName}") to null
        }
    }

    internal fun grammars(files: List<InventoryEntry>): Map<String, String> {
        val languages = files.mapTo(mutableSetOf()) { it.language.id }
        // HTML embeds JavaScript, so its grammar is fetched as well.
        return Grammars.ensure(languages + if (languages.contains("html")) setOf("javascript") else emptySet())
    }

    internal suspend fun stage(batch: LoadBatch, resumed: Boolean): Long {
        val from = System.nanoTime()
        // A fresh load starts from a cleared search index, so no paths are passed for replacement.
        val paths = if (resumed) {
            batch.parsed.map { it.first.path } + batch.skipped.map { it.path }
        } else {
            emptyList()
        }
        chunkIndex.stage(paths, batch.parsed.flatMap { (_, src) -> src.chunks.map { it to src.language.id } })
        return (System.nanoTime() - from) / 1_000_000
    }

    internal class Laps {
        val started = System.nanoTime()
        val phases = LinkedHashMap<String, Long>()
        private var lapped = started
        fun lap(name: String) {
            val now = System.nanoTime()
            // Milliseconds since the previous lap, or since start for the first; the map keeps
            // laps in order.
            phases[name] = (now - lapped) / 1_000_000
            lapped = now
        }
    }

    internal class Slice(val files: Int, val batch: LoadBatch, val search: Deferred<Long>)

    /** One entry read, or the decision made about it before that. */
    internal class Read(
        val row: FileRow,
        val source: ParsedSource? = null,
        val same: Boolean = false,
        val bodies: List<SymbolBody> = emptyList(),
    )

    internal suspend fun load(
        root: Path,
        full: Boolean,
        inventory: InventoryResult,
        progress: IndexProgress,
        laps: Laps,
    ): IndexOutcome = coroutineScope {
        val begun = repository.meta("loading")
        val resume = !full &&
            begun != null &&
            repository.meta(PARSER_VERSION) == FORMAT &&
            // The search index must carry this load's scan id, or the stamp of its
            // last written batch.
            chunkIndex.scanId.let { id ->
                id == begun || id == stamp(begun, repository.meta("loaded")?.toIntOrNull() ?: 0)
            }
        val scan = if (resume) begun!! else UUID.randomUUID().toString()
        if (!resume) {
            // A fresh load empties the search index and stamps it with batch 0 of the new scan.
            chunkIndex.clear()
            chunkIndex.commit(stamp(scan, 0))
            repository.beginLoad(scan, mapOf(PARSER_VERSION to FORMAT, ROOT to root.toString()))
        }
        /**
         * Batch numbering continues from the count the store recorded.
         */
        val batchesWritten = Ref.IntRef().apply { element = if (resume) (repository.meta("loaded")?.toIntOrNull() ?: 0) else 0 }
        val manifest = if (resume) repository.manifest() else emptyMap()
        /**
         * On a fresh load the manifest is empty, so every file is a candidate; on resume, files
         * whose size and mtime match their row are not read again.
         */
        val candidates = recentFirst(
            root,
            inventory.entries.filter { e ->
                val known = manifest[e.path]
                known == null || known.size != e.size || known.mtime != e.mtime
            },
        )
        val removed = manifest.keys - inventory.entries.mapTo(mutableSetOf()) { it.path }
        laps.lap("begin")
        progress.report("Fetching grammars", 0, 0)
        val unavailable = grammars(candidates)
        val total = candidates.size
        progress.report("Parsing", 0, total)
        var parsed = 0
        var touched = 0
        var written = 0
        val searchMs = Ref.LongRef()
        val rowsMs = Ref.LongRef()
        val waitedMs = Ref.LongRef()
        var idleNs = 0L
        val shown = Ref.LongRef()
        // Unlimited, so the reader never waits on the writer here; [out] bounds it instead.
        val ready = Channel<Slice>(Channel.UNLIMITED)
        // Permits for slices read but not yet written.
        val out = Semaphore(ahead)
        first.listen(true)
        val reader = launch {
            with(ReaderLoop(candidates, this@Indexer, out, manifest, unavailable, ready, resume)) { connector() }
        }
        /**
         * Closing with the reader's cause ends the loop below; a reader failure is rethrown from
         * the loop.
         */
        reader.invokeOnCompletion { ready.close(it) }
        try {
            var waiting = System.nanoTime()
            for (next in ready) {
                idleNs += System.nanoTime() - waiting
                ensureActive()
                val slices = mutableListOf(next)
                // Slices that are ready too are written together with this one.
                while (slices.size < ahead) {
                    // Up to [ahead] slices already waiting are merged into one store write.
                    ready.tryReceive().getOrNull()?.let(slices::add) ?: break
                }
                // Once rows for these slices start to be written, the write and their search
                // stages finish even if the load is cancelled, keeping the two stores and the
                // batch count together.
                withContext(NonCancellable) {
                    BatchLoader(slices, this@Indexer, batchesWritten, rowsMs, waitedMs, searchMs, shown).execute()
                }
                for (s in slices) {
                    parsed += s.batch.parsed.size
                    touched += s.batch.touched.size
                    written += s.files
                    // A written slice frees a permit for the reader.
                    out.release()
                }
                progress.report("Parsing", written, total)
                waiting = System.nanoTime()
            }
            ensureActive()
        } catch (e: Throwable) {
            try {
                // On failure, the search index is stamped with the batches whose rows were
                // written, so the next run's resume check can match it against the store's count.
                withContext(NonCancellable) { ChunkCommit(this@Indexer, scan, batchesWritten).execute() }
            } finally {
                first.listen(false)
            }
            throw e
        }
        first.listen(false)
        laps.lap("read, parse and write")
        laps.phases["of it, waiting for parses"] = idleNs / 1_000_000
        laps.phases["of it, rows"] = rowsMs.element
        laps.phases["of it, waiting for search"] = waitedMs.element
        laps.phases["search, beside the rows"] = searchMs.element
        progress.report("Linking", 0, 0)
        val unresolved = withContext(NonCancellable) {
            commitUnresolved(removed, scan, laps, root, inventory)
        }
        repository.settle()
        laps.lap("settle")
        val counts = repository.counts()
        val stats = IndexStats(
            counts.getValue("files").toInt(),
            counts.getValue("symbols").toInt(),
            chunkIndex.count(),
            counts.getValue("links").toInt(),
            parsed,
            inventory.entries.size - total + touched,
            removed.size,
            counts.getValue("skipped").toInt(),
            (System.nanoTime() - laps.started) / 1_000_000,
            0L,
        )
        IndexOutcome(stats, unresolved, inventory.truncated, unavailable, scan, phases = laps.phases)
    }

    private fun recentFirst(root: Path, files: List<InventoryEntry>): List<InventoryEntry> {
        // Fewer than two files need no order.
        if (files.size < 2) return files
        val byTime = files.groupBy { it.mtime / RECENCY_STEP_MS }
        // Spread over many minutes, modification times tell what was edited last.
        if (byTime.values.maxOf { it.size } * 2 <= files.size) {
            return files.sortedWith(MinuteDescending())
        }
        // Most files share one minute, as after a checkout: the files changed in
        // recent commits are ordered by git's history instead.
        val recent = runCatching {
            // Without a repository, or if git fails, the list is empty and only the modification
            // time orders the files.
            GitRepository.find(root)?.use { it.recentlyChanged(RECENT_COMMITS) }
        }.getOrNull().orEmpty()
        val rank = recent.withIndex().associate { (position, path) -> path to position }
        return files.sortedWith(ThenMinuteDescending(RankComparator(rank)))
    }

    /** Reads and parses [files] concurrently and sorts the results into a [LoadBatch]. */
    internal suspend fun read(
        files: List<InventoryEntry>,
        manifest: Map<String, FileRow>,
        unavailable: Map<String, String>,
    ): LoadBatch = coroutineScope {
        // Each slice gets fresh passes from every extension.
        val passes = extensions.map { it.pass() }
        val results = files.map { e ->
            async(ParseLimit.dispatcher) {
                // Never forced here, so unchanged files are reported as unchanged.
                readEntry(e, manifest, unavailable, passes)
            }
        }.awaitAll().filterNotNull()
        val parsed = results.mapNotNull { r -> r.source?.let { r.row to it } }
        val skipped = results.filter { it.source == null && !it.same }.map { it.row }
        val touched = results.filter { it.same }.map { it.row }
        // Files already in the store whose contents are being replaced.
        val paths = results.filter { !it.same && manifest.containsKey(it.row.path) }.map { it.row.path }
        // Keyed by identity, not by equality.
        val bodies = IdentityHashMap<ParsedSource, List<SymbolBody>>()
        results.forEach { r -> r.source?.let { bodies[it] = r.bodies } }
        LoadBatch(parsed, skipped, touched, paths, passes, bodies)
    }

    public companion object {
        /** Files larger than this are not read. */
        public const val MAX_BYTES: Long = 1_000_000

        public const val PARSER_VERSION: String = "parser_version"

        public const val ROOT: String = "root"

        public const val INDEXED_AT: String = "indexed_at"

        public const val SCAN_ID: String = "scan_id"

        public const val SEARCH_BEHIND: String = "search_behind"

        public const val TRUNCATED: String = "truncated"

        /** More named files than this are left to a walk of the whole tree. */
        public const val NAMED_FILES: Int = 2_000

        private const val RECENT_COMMITS = 100

        /** Files, at once. */
        public const val SLICE: Int = 256

        private const val FIRST_SLICE = 32

        private const val SLICES_OUT = 8

        private const val RECENCY_STEP_MS = 60_000L

        internal const val SHOW_EVERY_NS = 750_000_000L

        private const val TOO_LARGE = "Larger than 1 MB"

        private const val BINARY = "Binary"

        /** The parser format; a load is resumed only when begun with the same one. */
        public val FORMAT: String = "8.3"

        /**
         * The scan id and the number of batches written, joined by a slash.
         */
        internal fun stamp(scan: String, batches: Int) = "$scan/$batches"

        /** A NUL byte in the first 8000 bytes marks a file as binary. */
        internal fun isBinary(bytes: ByteArray): Boolean {
            for (i in 0 until minOf(bytes.size, 8000)) if (bytes[i] == 0.toByte()) return true
            return false
        }

        /** Hex of the first 16 bytes of the SHA-256 digest of [bytes]. */
        public fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).take(16).joinToString("") { "%02x".format(it) }
    }
}
