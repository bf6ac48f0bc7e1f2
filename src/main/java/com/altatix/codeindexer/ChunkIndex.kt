package com.altatix.codeindexer

import com.altatix.sourceparser.ParsedChunk
import java.io.Reader
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import java.util.logging.Level
import java.util.logging.Logger
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.apache.lucene.analysis.Analyzer
import org.apache.lucene.analysis.CharArraySet
import org.apache.lucene.analysis.LowerCaseFilter
import org.apache.lucene.analysis.StopFilter
import org.apache.lucene.analysis.TokenStream
import org.apache.lucene.analysis.core.FlattenGraphFilter
import org.apache.lucene.analysis.en.EnglishAnalyzer
import org.apache.lucene.analysis.en.PorterStemFilter
import org.apache.lucene.analysis.miscellaneous.KeywordRepeatFilter
import org.apache.lucene.analysis.miscellaneous.RemoveDuplicatesTokenFilter
import org.apache.lucene.analysis.miscellaneous.WordDelimiterGraphFilter
import org.apache.lucene.analysis.pattern.PatternReplaceCharFilter
import org.apache.lucene.analysis.pattern.PatternTokenizer
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute
import org.apache.lucene.document.Document
import org.apache.lucene.document.Field
import org.apache.lucene.document.NumericDocValuesField
import org.apache.lucene.document.StoredField
import org.apache.lucene.document.StringField
import org.apache.lucene.document.TextField
import org.apache.lucene.index.ConcurrentMergeScheduler
import org.apache.lucene.index.IndexWriter
import org.apache.lucene.index.IndexWriterConfig
import org.apache.lucene.index.Term
import org.apache.lucene.search.BooleanClause
import org.apache.lucene.search.BooleanQuery
import org.apache.lucene.search.BoostQuery
import org.apache.lucene.search.DisjunctionMaxQuery
import org.apache.lucene.search.IndexSearcher
import org.apache.lucene.search.Query
import org.apache.lucene.search.SearcherManager
import org.apache.lucene.search.Sort
import org.apache.lucene.search.SortField
import org.apache.lucene.search.TermQuery
import org.apache.lucene.store.FSDirectory

/**
 * The code-chunk index: a Lucene index of parsed chunks, searched by BM25 over symbol, path
 * and text fields, with lookups by id, symbol and file.
 *
 * One Lucene [IndexWriter] and one [SearcherManager] are opened on the directory. Staging
 * fans documents out in batches on the default dispatcher; [apply] and [flush] run under a
 * mutex. [apply] always stages and then either commits at once or marks a flush pending.
 */
public class ChunkIndex(directory: Path) : AutoCloseable {
    private val dir = FSDirectory.open(directory)
    internal val writer: IndexWriter = run {
        val config =
            IndexWriterConfig(INDEX_ANALYZER)
                .setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND)
                .setRAMBufferSizeMB(RAM_BUFFER_MB)
                // Don't wait on merges during a full flush.
                .setMaxFullFlushMergeWaitMillis(0)
        // Merge limits sized for non-spinning storage.
        val scheduler = ConcurrentMergeScheduler()
        scheduler.setDefaultMaxMergesAndThreads(false)
        // Merge at full speed, without I/O throttling.
        scheduler.disableAutoIOThrottle()
        IndexWriter(dir, config.setMergeScheduler(scheduler))
    }
    private val searchers: SearcherManager

    init {
        // A writer-backed manager serves near-real-time readers: after a refresh, searches see
        // staged documents before they are committed.
        searchers = SearcherManager(writer, null)
    }

    /** The scan this index's last commit reflects. */
    @Volatile public var committed: String? = scanId
        private set
    private val pending = AtomicBoolean(false)
    private val gate = Mutex()

    /** The scan stamped in the writer's live commit data, if any. */
    public val scanId: String?
        get() = writer.liveCommitData?.firstOrNull { it.key == SCAN }?.value

    /**
     * Drops the given paths' stale chunks and buffers the fresh ones.
     */
    public suspend fun stage(paths: Collection<String>, chunks: List<Pair<ParsedChunk, String>>) {
        if (paths.isNotEmpty()) {
            // Delete-by-term only hits documents added before the call, so deleting the paths
            // first keeps the fresh chunks added below. Paths match exactly, since PATH is an
            // untokenized StringField.
            writer.deleteDocuments(*paths.map { Term(PATH, it) }.toTypedArray())
        }
        // Fan the documents out in batches across the default dispatcher.
        coroutineScope {
            // Concurrent addDocument calls on one IndexWriter are allowed. The scope returns only
            // after every batch is added. If one batch fails, the others are cancelled and the
            // error is thrown here, and any documents already added stay staged.
            for (batch in chunks.chunked(STAGE_BATCH)) {
                launch(Dispatchers.Default) {
                    for ((chunk, language) in batch) writer.addDocument(document(chunk, language))
                }
            }
        }
    }

    /**
     * Stages one batch under the gate, then either commits it at once or marks a flush pending.
     *
     * [durable] - `true` commits now, stamped with [scan]; `false` stamps [scan] on the live
     * commit data, marks a flush pending and refreshes the readers.
     *
     * [replaceAll] - clears the whole index before staging the batch.
     */
    public suspend fun apply(
        paths: Collection<String>,
        chunks: List<Pair<ParsedChunk, String>>,
        scan: String,
        durable: Boolean,
        replaceAll: Boolean = false,
    ): Unit = gate.withLock {
        // Clearing inside the gate means the wipe, the restaging and the commit or pending mark
        // form one step that no flush can interleave with.
        if (replaceAll) clear()
        stage(paths, chunks)
        when {
            durable -> commit(scan)
            else -> {
                // Record the scan so the later flush commits it.
                writer.setLiveCommitData(mapOf(SCAN to scan).entries)
                pending.set(true)
                searchers.maybeRefreshBlocking()
            }
        }
    }

    /**
     * Commits what was staged if a flush is pending; returns whether it committed.
     */
    public suspend fun flush(): Boolean = gate.withLock {
        // Clearing the flag atomically means a second flush returns false until another
        // non-durable apply sets it again.
        if (!pending.getAndSet(false)) return@withLock false
        writer.commit()
        // Take the scan from the live commit data rather than a parameter: it holds the stamp of
        // the last non-durable apply, which this commit just persisted.
        committed = scanId
        true
    }

    /** Drops every document and clears any pending flush. */
    public fun clear() {
        pending.set(false)
        writer.deleteAll()
    }

    /** Makes this writer's live segments searchable. */
    public fun refresh() = searchers.maybeRefreshBlocking()

    /** Makes everything staged durable, stamping the scan version the commit reflects. */
    public fun commit(scan: String) {
        // The stamp must be set before commit() so that it is written into this commit.
        writer.setLiveCommitData(mapOf(SCAN to scan).entries)
        pending.set(false)
        writer.commit()
        committed = scan
        searchers.maybeRefreshBlocking()
    }

    /**
     * Counts live documents in the last refreshed reader, so staged work shows only after a
     * refresh.
     */
    public fun count(): Int = search { it.indexReader.numDocs() }

    public fun search(query: String, limit: Int): List<Pair<ChunkRow, Float>> {
        val terms = queryTerms(query)
        // A query made only of stop words or one-letter tokens has no terms and returns nothing.
        if (terms.isEmpty()) return emptyList()
        val builder = BooleanQuery.Builder()
        for (term in terms) {
            // Each term takes its best field score plus 0.1 of the others, with symbol hits
            // weighted 4x and path hits 2x. SHOULD clauses let a chunk match any term, and the
            // scores of matched terms add up.
            builder.add(
                DisjunctionMaxQuery(
                    listOf(
                        BoostQuery(TermQuery(Term(SYMBOL, term)), 4f),
                        BoostQuery(TermQuery(Term(PATH_TEXT, term)), 2f),
                        TermQuery(Term(TEXT, term)),
                    ),
                    0.1f,
                ),
                BooleanClause.Occur.SHOULD,
            )
        }
        val q = builder.build()
        return search { searcher ->
            searcher.search(q, limit).scoreDocs.map { row(searcher.storedFields().document(it.doc)) to it.score }
        }
    }

    public fun byId(id: String): ChunkRow? = first(TermQuery(Term(ID, id)))

    public fun primary(symbolId: String): ChunkRow? = first(TermQuery(Term(SYMBOL_ID, symbolId)))

    public fun ofFile(path: String): ChunkRow? = search { searcher ->
        val query = TermQuery(Term(PATH, path))
        val hits = searcher.search(query, 200, Sort(SortField(START_SORT, SortField.Type.INT))).scoreDocs
            .map { row(searcher.storedFields().document(it.doc)) }
        // Prefers the earliest chunk with no symbol id. Otherwise it takes the earliest-starting
        // chunk, looking only at the first 200 by start line.
        hits.firstOrNull { it.symbolId == null } ?: hits.firstOrNull()
    }

    /**
     * Several chunks can share a symbol id. The one that starts first wins.
     */
    private fun first(query: Query): ChunkRow? = search { searcher ->
        searcher.search(query, 1, Sort(SortField(START_SORT, SortField.Type.INT))).scoreDocs
            .firstOrNull()?.let { row(searcher.storedFields().document(it.doc)) }
    }

    /**
     * Every acquired searcher must be released, even when the block throws, or its reader is never
     * freed.
     */
    private fun <T> search(block: (IndexSearcher) -> T): T {
        val searcher = searchers.acquire()
        try {
            return block(searcher)
        } finally {
            searchers.release(searcher)
        }
    }

    /**
     * Closed in dependency order: readers, then the writer, then the directory the writer uses.
     */
    override fun close() {
        searchers.close()
        writer.close()
        dir.close()
    }

    /**
     * Releases the reader, writer and directory **without committing**: the writer is rolled
     * back. Every step is best-effort.
     */
    public fun discard() {
        // Each step runs even if an earlier one throws, so the directory is still closed after a
        // failed rollback.
        runCatching { searchers.close() }
        runCatching { writer.rollback() }
        runCatching { dir.close() }
    }

    internal fun document(c: ParsedChunk, language: String): Document = Document().apply {
        add(StringField(ID, c.id, Field.Store.YES))
        add(StringField(PATH, c.path, Field.Store.YES))
        // Path segments as searchable words.
        add(TextField(PATH_TEXT, c.path.replace('/', ' ').replace('.', ' ').replace('-', ' '), Field.Store.NO))
        // Absent fields read back as null in row(), which is what ofFile uses to tell symbol-less
        // chunks.
        c.symbolId?.let { add(StringField(SYMBOL_ID, it, Field.Store.YES)) }
        c.symbolName?.let { add(TextField(SYMBOL, it, Field.Store.YES)) }
        add(StoredField(KIND, c.kind))
        add(StoredField(LANGUAGE, language))
        // START and END are stored for reading back into rows, and START_SORT holds the same line
        // as doc values because sorting needs doc values.
        add(StoredField(START, c.startLine))
        add(StoredField(END, c.endLine))
        add(NumericDocValuesField(START_SORT, c.startLine.toLong()))
        add(TextField(TEXT, c.text, Field.Store.YES))
    }

    private fun row(d: Document) = ChunkRow(
        id = d.get(ID),
        path = d.get(PATH),
        startLine = d.getField(START).numericValue().toInt(),
        endLine = d.getField(END).numericValue().toInt(),
        symbolId = d.get(SYMBOL_ID),
        symbolName = d.get(SYMBOL),
        kind = d.get(KIND),
        language = d.get(LANGUAGE),
        text = d.get(TEXT),
    )

    companion object {
        // Word and number parts, original kept, split on case changes and digits.
        private const val SPLIT = WordDelimiterGraphFilter.GENERATE_WORD_PARTS or
            WordDelimiterGraphFilter.GENERATE_NUMBER_PARTS or WordDelimiterGraphFilter.PRESERVE_ORIGINAL or
            WordDelimiterGraphFilter.SPLIT_ON_CASE_CHANGE or WordDelimiterGraphFilter.SPLIT_ON_NUMERICS
        private const val ID = "id"
        private const val PATH = "path"
        private const val PATH_TEXT = "path_text"
        private const val SYMBOL = "symbol"
        private const val SYMBOL_ID = "symbol_id"
        private const val KIND = "kind"
        private const val LANGUAGE = "language"
        private const val START = "start"
        private const val END = "end"
        private const val START_SORT = "start_sort"
        private const val TEXT = "text"
        private const val SCAN = "scan"

        private const val RAM_BUFFER_MB = 128.0
        private const val STAGE_BATCH = 500
        // Version of the analysis chain below.
        const val ANALYZER_VERSION = 3

        // Silences Lucene's vectorization notice; kept referenced so the level sticks.
        private val quietVectorHint: Logger = Logger.getLogger(
            "org.apache.lucene.internal.vectorization.VectorizationProvider"
        ).apply { level = Level.OFF }

        // Identifier runs and digit runs become the tokenizer's tokens.
        private val IDENTIFIERS = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*|[0-9]+")

        // English stop words plus conversational question glue, matched case-insensitively.
        private val QUESTION_WORDS: CharArraySet =
            CharArraySet(EnglishAnalyzer.ENGLISH_STOP_WORDS_SET, true).apply {
                // The set ignores case, so these words match whatever case the input had.
                addAll(
                    listOf(
                        "what", "where", "when", "why", "how", "which", "who",
                        "does", "do", "did", "can", "could", "should", "would",
                        "i", "me", "my", "we", "our", "you", "your",
                        "get", "show", "find", "tell", "explain",
                        "code", "codebase",
                        "work", "works", "happen", "happens", "used", "use", "uses", "using",
                        "please", "about", "from",
                    )
                )
            }

        // Marks the end of an acronym run (`HTMLParser` -> `HTML_Parser`); plain camel case
        // (`selectId`) is split by WordDelimiterGraphFilter.
        private val ACRONYM_BOUNDARY: Pattern = Pattern.compile("(?<=[A-Z])(?=[A-Z][a-z])")

        // Acronym boundaries marked, identifiers split into parts (original kept), flattened
        // for indexing, lowercased, optionally stop-filtered, then stemmed alongside the
        // unstemmed form with duplicates removed.
        private fun base(index: Boolean, stop: Boolean): Analyzer = object : Analyzer() {
            // Running as a char filter marks acronym ends before tokenizing, so the delimiter
            // filter can split "HTMLParser" into parts.
            override fun initReader(fieldName: String, reader: Reader): Reader =
                PatternReplaceCharFilter(ACRONYM_BOUNDARY, "_", reader)
            override fun createComponents(fieldName: String): TokenStreamComponents {
                val src = PatternTokenizer(IDENTIFIERS, 0)
                var filter: TokenStream = WordDelimiterGraphFilter(src, SPLIT, null)
                // Indexing cannot take a token graph, so the index analyzer flattens it. The query
                // side only collects terms and keeps the graph.
                if (index) filter = FlattenGraphFilter(filter)
                filter = LowerCaseFilter(filter)
                if (stop) filter = StopFilter(filter, QUESTION_WORDS)
                // KeywordRepeatFilter emits each token twice, and PorterStemFilter leaves the
                // keyword copy alone. So "handlers" indexes as both "handlers" and "handler".
                // Where the stem equals the original, RemoveDuplicatesTokenFilter drops the second
                // copy at that position.
                filter = RemoveDuplicatesTokenFilter(PorterStemFilter(KeywordRepeatFilter(filter)))
                return TokenStreamComponents(src, filter)
            }
        }

        // Stop words apply to queries only; the index analyzer flattens the token graph.
        private val INDEX_ANALYZER: Analyzer = base(index = true, stop = false)
        private val QUERY_ANALYZER: Analyzer = base(index = false, stop = true)
        // No flattening, no stop words.
        private val PLAIN_ANALYZER: Analyzer = base(index = false, stop = false)

        /** Distinct query terms of at least two characters, at most 24; compounds split and stemmed. */
        public fun queryTerms(text: String): List<String> =
            tokens(QUERY_ANALYZER, text).filter { it.length >= 2 }.distinct().take(24)

        /** Token set of [text]: compounds split, stemmed forms kept alongside the originals. */
        public fun lineTerms(text: String): Set<String> = tokens(PLAIN_ANALYZER, text).toHashSet()

        // The TokenStream contract requires reset before reading and end before close. use closes
        // the stream, so the analyzer can reuse its components.
        private fun tokens(analyzer: Analyzer, text: String): List<String> =
            analyzer.tokenStream("text", text).use { stream ->
                val term = stream.addAttribute(CharTermAttribute::class.java)
                stream.reset()
                buildList { while (stream.incrementToken()) add(term.toString()) }.also { stream.end() }
            }
    }
}
