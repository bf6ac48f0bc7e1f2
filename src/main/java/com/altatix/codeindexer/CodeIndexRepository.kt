package com.altatix.codeindexer

import com.altatix.client.Json
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.client.response.Parameter
import com.altatix.client.response.TypeLink
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.ParsedBlock
import com.altatix.sourceparser.ParsedCall
import com.altatix.sourceparser.ParsedSource
import com.altatix.sourceparser.ParsedSymbol
import com.altatix.sourceparser.ParsedTypeRef
import com.altatix.sqlite.SqliteDatabase
import com.altatix.sqlite.execute
import com.altatix.sqlite.insertAll
import com.altatix.sqlite.jdbc
import com.altatix.sqlite.query
import java.sql.ResultSet
import java.util.HashMap
import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.deleteAll
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.upsert
import tools.jackson.core.type.TypeReference

class CodeIndexRepository(private val db: SqliteDatabase) {
    // --- reads ---

    /** Every indexed file's row, by path. */
    fun manifest(): Map<String, FileRow> = db.read {
        jdbc.query("SELECT path, language, size, mtime, hash, lines, skipped, has_error, package FROM files") {
            fileRow(it)
        }.associateBy { it.path }
    }

    /**
     * The rows of the indexed files among [paths], by path.
     * An empty path collection returns an empty map without opening a read at all.
     */
    fun fileRows(paths: Collection<String>): Map<String, FileRow> =
        if (paths.isEmpty()) emptyMap() else db.read {
            // Paths are deduplicated first so a repeated path costs no extra placeholder; batches of
            // 500 keep each statement under SQLite's bound-variable limit.
            paths.distinct().chunked(500).flatMap { batch ->
                jdbc.query(
                    "SELECT path, language, size, mtime, hash, lines, skipped, has_error, package FROM files " +
                        "WHERE path IN (${marks(batch)})",
                    *batch.toTypedArray(),
                ) { fileRow(it) }
            }.associateBy { it.path }
        }

    fun fileCount(): Int = db.read {
        jdbc.query("SELECT count(*) FROM files") { it.getInt(1) }.single()
    }

    // --- Meta ---------------------------------------------------------------------------------

    /** The stored value for [key], or null when none is stored. */
    fun meta(key: String): String? = db.read {
        MetaTable.select(MetaTable.value).where { MetaTable.key eq key }.firstOrNull()?.get(MetaTable.value)
    }

    fun metaAll(): Map<String, String> = db.read {
        MetaTable.selectAll().associate { it[MetaTable.key] to it[MetaTable.value] }
    }

    /**
     * Reads by position, so every caller must select path, language, size, mtime, hash, lines,
     * skipped, has_error, package in that order; has_error is stored as an integer.
     */
    internal fun fileRow(r: ResultSet) = FileRow(
        r.getString(1), r.getString(2), r.getLong(3), r.getLong(4),
        r.getString(5), r.getInt(6), r.getString(7), r.getInt(8) != 0, r.getString(9),
    )

    /**
     * Reads by position: callers must select id, path, name, owner, kind, callable, language,
     * start_line, end_line, signature in that order; callable is an integer flag.
     */
    internal fun symbolRow(r: ResultSet) = SymbolRow(
        r.getString(1), r.getString(2), r.getString(3), r.getString(4), r.getString(5),
        r.getInt(6) != 0, r.getString(7), r.getInt(8), r.getInt(9), r.getString(10),
    )

    /** Adds up a count column; empty --> 0, not null. */
    private fun JdbcTransaction.total(column: String): Int =
        jdbc.query("SELECT coalesce(sum($column), 0) FROM files") { it.getInt(1) }.single()

    /** `id --> path` for [ids], or every indexed file when null. */
    private fun JdbcTransaction.filesById(ids: Collection<Int>? = null): MutableMap<Int, String> {
        val files = HashMap<Int, String>()
        if (ids == null) {
            jdbc.query("SELECT id, path FROM files") { files[it.getInt(1)] = it.getString(2) }
        } else {
            // Ids are joined into the SQL text in batches of 500, so one large request never
            // becomes a single oversized statement.
            ids.chunked(500).forEach { batch ->
                jdbc.query("SELECT id, path FROM files WHERE id IN (${batch.joinToString(",")})") {
                    files[it.getInt(1)] = it.getString(2)
                }
            }
        }
        return files
    }

    /** Every type link whose source and target files are both still indexed. */
    fun typeLinks(): List<TypeLink> = db.read {
        readTypeLinks()
    }

    /** The type links onto [path], or onto every file under it when [folder]. */
    fun typeLinksTo(path: String, folder: Boolean): List<TypeLink> = db.read {
        typeLinksTo(path, folder, this)
    }

    /** The `WHERE` fragment matching [path], or the files under it when [folder]; an empty folder path matches all. */
    private fun below(alias: String, path: String, folder: Boolean): Pair<String, Array<Any>> = when {
        // A single file is matched by exact path.
        !folder -> "$alias.path = ?" to arrayOf<Any>(path)
        // An empty folder path stands for the root, so every file with a non-empty path matches.
        path.isEmpty() -> "$alias.path <> ''" to emptyArray()
        // '0' is the next character after '/', so '>= path/' and '< path0' cover the subtree.
        else -> "$alias.path >= ? AND $alias.path < ?" to arrayOf<Any>("$path/", "${path}0")
    }

    /** Every callable symbol as a flow node. */
    fun callableNodes(): List<FlowNode> = db.read {
        callableNodes(this)
    }

    /** Every edge between indexed symbols, one per site. */
    fun links(): List<FlowEdge> = db.read {
        links(this)
    }

    /**
     * Null when no symbol has this id.
     */
    fun symbol(id: String): SymbolRow? = db.read {
        symbol(id, this)
    }

    /** Each symbol's source text, by id. */
    fun snippets(ids: Collection<String>): Map<String, String> {
        if (ids.isEmpty()) return emptyMap()
        return db.read {
            snippets(ids, this)
        }
    }

    /**
     * Null when the symbol is missing or has no stored parameters.
     */
    fun structure(id: String): Pair<List<Parameter>, List<ParsedBlock>>? = db.read {
        structure(id, this)
    }

    fun symbolsNamed(names: Collection<String>): List<SymbolRow> {
        if (names.isEmpty()) return emptyList()
        return db.read {
            // Batched by 500 names for the same placeholder limit; rows come back in no set order.
            names.chunked(500).flatMap { batch ->
                jdbc.query(
                    "SELECT s.id, f.path, s.name, s.owner, s.kind, s.callable, s.language, " +
                            "s.start_line, s.end_line, s.signature " +
                            "FROM symbols s JOIN files f ON f.id = s.file_id WHERE s.name IN (${marks(batch)})",
                    *batch.toTypedArray(),
                ) { symbolRow(it) }
            }
        }
    }

    fun symbolsInFile(path: String): List<SymbolRow> = db.read {
        jdbc.query(
            "SELECT s.id, f.path, s.name, s.owner, s.kind, s.callable, s.language, " +
                    "s.start_line, s.end_line, s.signature " +
                    "FROM symbols s JOIN files f ON f.id = s.file_id WHERE f.path = ? ORDER BY s.start_line",
            path,
        ) { symbolRow(it) }
    }

    /** Every type declared in [path], or under it when [folder]. */
    fun typesUnder(path: String, folder: Boolean): List<SymbolRow> = db.read {
        typesUnder(path, folder, this)
    }

    /** Each indexed file's main type --> its kind; the first type in the ordering stands for the file. */
    fun mainTypeKinds(): Map<String, String> = db.read {
        mainTypeKinds(this)
    }

    fun callablesOwnedBy(owner: String, language: String): List<SymbolRow> = db.read {
        jdbc.query(
            "SELECT s.id, f.path, s.name, s.owner, s.kind, s.callable, " +
                "s.language, s.start_line, s.end_line, s.signature " +
                "FROM symbols s JOIN files f ON f.id = s.file_id " +
                "WHERE s.owner = ? AND s.language = ? AND s.callable = 1",
            owner,
            language,
        ) { symbolRow(it) }
    }

    fun constructionsOfAny(names: Collection<String>): List<Construction> = db.read {
        constructionsOfAny(names, this)
    }

    /** Where a simple name is constructed as `Name(...)`, as (caller, line) per site. */
    fun constructionsOf(name: String, family: String): List<Pair<String, Int>> = db.read {
        constructionsOf(name, family, this)
    }

    /**
     * Matches rank by where the fragment first occurs, then by length: for "map", "mapper" comes
     * before "bitmap".
     */
    fun symbolsContaining(fragment: String, limit: Int): List<SymbolRow> = db.read {
        val needle = fragment.lowercase()
        jdbc.query(
            "SELECT s.id, f.path, s.name, s.owner, s.kind, s.callable, s.language, " +
                "s.start_line, s.end_line, s.signature " +
                "FROM symbols s JOIN files f ON f.id = s.file_id " +
                "WHERE s.name_lower LIKE ? ESCAPE '\\' " +
                "ORDER BY instr(s.name_lower, ?), length(s.name_lower), s.kind, s.name_lower " +
                "LIMIT ?",
            "%${escape(needle)}%",
            needle,
            limit,
        ) { symbolRow(it) }
    }

    /**
     * The symbols matching the typed [letters], most fitting first: names starting with the typing, then shorter
     * names, then by name.
     */
    fun symbolsTyped(letters: String, languages: Collection<String>, limit: Int): List<SymbolRow> {
        // Folded to lower case: the column it is matched against is.
        val typed = letters.lowercase()
        // An empty typing, no languages or a non-positive limit returns nothing without touching
        // the database.
        if (typed.isEmpty() || languages.isEmpty() || limit <= 0) return emptyList()
        // Each character is escaped on its own, so joining with '%' never splits an escape pair
        // and a typed '%', '_' or '\' matches literally.
        val escaped = typed.map {
            when (it) {
                '%', '\\', '_' -> "\\$it"
                else -> it.toString()
            }
        }
        // The letters in order, with anything between them: "gtu" gives "g%t%u", which matches
        // "gettabuser".
        val holds = escaped.joinToString("%")
        // The typing as an exact prefix, used only to rank names that start with it ahead of
        // looser matches.
        val starts = escaped.joinToString("") + "%"

        // The typing's first letter and the one after it bound a range scan on the name index.
        val first = typed.take(1)
        // typed is non-empty past the guard above, so first[0] exists; for "foo" the name scan
        // runs over "f" <= name_lower < "g".
        val next = (first[0] + 1).toString()
        val fitting = "kind <> 'element' AND language IN (${marks(languages)})"

        return db.read {
            // The LIMIT sits inside the subquery, so at most limit rows reach the join; the outer
            // order adds path and start_line so equal names keep a fixed order.
            fun read(where: String, args: Array<Any>): List<SymbolRow> =
                jdbc.query("SELECT s.id, f.path, s.name, s.owner, s.kind, s.callable, s.language, " +
                    "s.start_line, s.end_line, s.signature FROM symbols s JOIN files f ON f.id = s.file_id " +
                    "WHERE s.rowid IN (SELECT rowid FROM symbols INDEXED BY symbols_names WHERE " +
                    "$where AND $fitting " +
                    "ORDER BY (name_lower LIKE ? ESCAPE '\\') DESC, length(name_lower), name_lower LIMIT ?) " +
                    // Ordered again outside the subquery: IN does not keep the subquery's order.
                    "ORDER BY (s.name_lower LIKE ? ESCAPE '\\') DESC, length(s.name_lower), s.name_lower, f.path, s.start_line",
                        *args, *languages.toTypedArray(), starts, limit, starts) { symbolRow(it) }

            // The first read is bounded to names starting with the first typed letter, so it can
            // use the range on the name index.
            val leading = read(
                "name_lower >= ? AND name_lower < ? AND name_lower LIKE ? ESCAPE '\\'",
                arrayOf<Any>(first, next, "$holds%"),
            )
            // The wider any-position read runs only when the first falls short; the first read's
            // rows stay ahead, and rows found by both are dropped before the cut to limit.
            if (leading.size >= limit) leading
            else (leading + read("name_lower LIKE ? ESCAPE '\\'", arrayOf<Any>("%$holds%"))).distinct().take(limit)
        }
    }

    /** The symbols declared inside [owner], types first. */
    fun symbolsOwnedBy(owner: String, languages: Collection<String>, limit: Int): List<SymbolRow> {
        if (owner.isEmpty() || languages.isEmpty() || limit <= 0) return emptyList()
        return db.read {
            // Types come before objects, and objects before other members; ties go by lower-case
            // name, then by line.
            jdbc.query("SELECT s.id, f.path, s.name, s.owner, s.kind, s.callable, s.language, " +
                "s.start_line, s.end_line, s.signature FROM symbols s JOIN files f ON f.id = s.file_id " +
                "WHERE s.owner = ? AND s.language IN (${marks(languages)}) AND s.kind <> 'element' " +
                "ORDER BY CASE s.kind WHEN 'class' THEN 0 WHEN 'interface' THEN 0 WHEN 'enum' THEN 0 " +
                "WHEN 'object' THEN 1 ELSE 2 END, s.name_lower, s.start_line LIMIT ?",
                    owner, *languages.toTypedArray(), limit) { symbolRow(it) }
        }
    }

    /** Indexed paths containing [fragment], shortest first. */
    fun pathsLike(fragment: String, limit: Int = 20): List<String> = db.read {
        jdbc.query(
            "SELECT path FROM files WHERE path LIKE ? ESCAPE '\\' " +
                "ORDER BY length(path), path LIMIT ?",
            "%${escape(fragment)}%",
            limit,
        ) { it.getString(1) }
    }

    /** The package a file declares, or null when the language has none. */
    fun packageOf(path: String): String? = db.read {
        // A stored empty package reads as null, the same as a path that is not indexed.
        jdbc.query("SELECT package FROM files WHERE path = ?", path) { it.getString(1)?.ifEmpty { null } }.firstOrNull()
    }

    /** The imports a file makes, in line order. */
    fun importsOf(path: String): List<TypeRefRow> = db.read {
        importsOf(path, this)
    }

    /** `true` once the index has recorded [path]. */
    fun isIndexed(path: String): Boolean = db.read {
        jdbc.query("SELECT 1 FROM files WHERE path = ?", path) { 1 }.isNotEmpty()
    }

    fun counts(): Map<String, Int> = db.read {
        counts(this)
    }

    // --- writes ---

    /** Upserts [values] into the key/value meta table. */
    fun putMeta(values: Map<String, String>) = db.write {
        values.forEach { (key, value) ->
            MetaTable.upsert {
                it[MetaTable.key] = key
                it[MetaTable.value] = value
            }
        }
    }

    // --- Apply changes ------------------------------------------------------------------------

    /**
     * Turns a batch of file changes into index rows and relinks the edges they could affect.
     * The changes and every pass go through one db.write call. With the defaults, no passes run
     * and lap messages are discarded.
     */
    fun apply(
        changes: IndexChanges,
        passes: List<IndexPass> = emptyList(),
        lap: (String) -> Unit = {},
    ): IndexApplied = db.write {
        val parsedPaths = changes.parsed.map { it.first.path }
        val replaced = parsedPaths + changes.skipped.map { it.path } + changes.removed
        val had = FileIds(this, replaced)

        // The declarations that are about to disappear, captured before they do.
        val before = declarationsIn(had.known.values)

        // Old identity of every file this batch touches, read before anything is overwritten.
        // Skipped files have no identity.
        val filesBefore = replaced.chunked(500).flatMap { chunk ->
            jdbc.query("SELECT path, language, package, skipped FROM files WHERE path IN (${marks(chunk)})", *chunk.toTypedArray()) { r ->
                r.getString(1) to (if (r.getString(4) == null) family(r.getString(2)) + "|" + r.getString(3) else null)
            }
        }.toMap()

        // Statements to run once a whole-index build has loaded its rows.
        val indexes = if (changes.everything) emptyForLoad() else emptyList()
        // A whole-index build starts with no known ids, so replacedIds is empty and deleteRows is
        // given nothing.
        val ids = if (changes.everything) FileIds(this, emptyList()) else had
        val replacedIds = ids.known.values.toList()
        deleteRows(replacedIds)
        deleteFiles(changes.removed)
        lap("delete")

        // Every file gets an id before the passes and the insert run.
        (changes.parsed.map { it.first } + changes.skipped).forEach { ids.assign(it.path) }
        // Passes run after every file has an id and before the rows are inserted.
        passes.forEach { it.write(this, IndexFiles(replaced, replacedIds, ids::of)) }
        lap("extensions")

        insert(this, ids, changes.parsed, changes.skipped)
        touchFiles(changes.touched)
        val sources = changes.parsed.map { it.second }
        lap("insert")

        val after = sources.flatMap { src ->
            src.symbols.map {
                Declaration(it.id, it.name, it.owner, it.path, it.callable, family(it.language), it.kind)
            }
        }
        // Only parsed files get an identity here. So removing a file that had one, or turning it into
        // a skipped file, compares unequal and forces the full type relink.
        val filesAfter = changes.parsed.associate { (row, _) -> row.path to family(row.language) + "|" + row.pkg }
        // A file whose language or package changed forces a full type relink.
        val sameFiles = replaced.all { filesBefore[it] == filesAfter[it] }

        // Relink the whole index when the batch says so or replaces more than a quarter of the files.
        val everything = changes.everything ||
            replaced.size * 4 > jdbc.query("SELECT count(*) FROM files") { it.getInt(1) }.single()

        var graph: GraphChange? = null
        // For example, replacing 30 of 100 files gives 120 > 100, so the whole index is relinked and
        // graph stays null.
        val (unresolved, unresolvedTypes) = if (everything) {
            relinkEverything(lap)
        } else {
            val parsedIds = parsedPaths.mapNotNull(ids::of)
            // before was read ahead of deleteRows, so its callable ids still name the declarations that
            // were just removed.
            val relinked = relinkCalls(changedNames(before, after, true), parsedIds, before.filter { it.callable }.map { it.id })
            lap("relink calls")
            // The call without arguments is the full type relink. The other call passes only changed
            // names and the parsed files.
            val types = if (!sameFiles) relinkTypes()
            else relinkTypes(changedNames(before, after, false), parsedIds)
            lap("relink types")
            val nodes = sources.flatMap { src ->
                src.symbols.filter { it.callable }.map {
                    node(it.id, it.path, it.name, it.owner, it.language, it.startLine, it.endLine)
                }
            }
            graph = GraphChange(replaced.toSet(), nodes, relinked.callers, relinked.edges)
            relinked.unresolved to types
        }

        // These statements run only after every row and link has been written.
        indexes.forEach { exec(it) }

        if (indexes.isNotEmpty()) {
            lap("indexes")
            smallCache()
        }

        (changes.meta + ("unresolved_calls" to "$unresolved") + ("unresolved_type_refs" to "$unresolvedTypes")).forEach { (key, value) ->
            MetaTable.upsert {
                it[MetaTable.key] = key
                it[MetaTable.value] = value
            }
        }
        IndexApplied(unresolved, graph)
    }

    fun beginLoad(id: String, meta: Map<String, String>) = db.write {
        beginLoadMeta(meta, id)
    }

    /** Runs the load of [batches] in one write transaction and returns its timings. */
    fun load(batches: List<LoadBatch>, written: Int, searchable: () -> Unit = {}): LoadTimes = db.write {
        loadBatches(batches, searchable, written)
    }

    /** Finishes the load in one write transaction and returns the count that transaction yields. */
    fun finishLoad(removed: Collection<String>, passes: List<IndexPass>, meta: Map<String, String>, lap: (String) -> Unit = {}): Int =
        db.write {
            finishLoadRows(removed, passes, lap, meta)
        }

    /** Checkpoints the database. */
    fun settle() {
        db.checkpoint()
    }

    /** Updates the stored metadata of [rows]. */
    fun touch(rows: List<FileRow>) {
        if (rows.isEmpty()) return
        db.write { touchFiles(rows) }
    }

    /**
     * Writes the file rows (parsed and skipped) through one batched prepared statement, then the symbols, bodies,
     * calls and type refs of the parsed files. Every row gets its file id from [ids].
     */
    private fun insert(
        tx: JdbcTransaction,
        ids: FileIds,
        parsed: List<Pair<FileRow, ParsedSource>>,
        skipped: List<FileRow>,
        bodies: Map<ParsedSource, List<SymbolBody>> = emptyMap(),
    ) {
        val conn = tx.jdbc
        conn.prepareStatement(
            "INSERT OR REPLACE INTO files (id, path, language, size, mtime, hash, lines, skipped, has_error, package, unresolved_calls, unresolved_types) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, 0)",
        ).use { ps ->
            (parsed.map { it.first } + skipped).forEach { f ->
                ps.setInt(1, ids.assign(f.path))
                ps.setString(2, f.path)
                ps.setString(3, f.language)
                ps.setLong(4, f.size)
                ps.setLong(5, f.mtime)
                ps.setString(6, f.hash)
                ps.setInt(7, f.lines)
                ps.setString(8, f.skipped)
                // Booleans are stored as 1 or 0.
                ps.setInt(9, if (f.hasError) 1 else 0)
                ps.setString(10, f.pkg)
                ps.addBatch()
            }
            ps.executeBatch()
        }

        // Symbol, call and type-ref rows ask `ids` for the file id by path, the same way the file rows
        // did.
        val symbols = parsed.flatMap { (f, src) -> val fid = ids.assign(f.path); src.symbols.map { fid to it } }
        tx.insertAll(SymbolsTable, SYMBOL_COLUMNS, symbols) { symbolRow(it) }
        // Use the given bodies when they cover every symbol of the file, else encode them here.
        val encoded = parsed.flatMap { (_, src) ->
            val fromWorker = bodies[src]
            // Worker bodies are used only when their count equals the file's symbol count. Otherwise
            // every body after this file would shift onto the wrong symbol.
            if (fromWorker != null && fromWorker.size == src.symbols.size) fromWorker else src.symbols.map(SymbolBody::of)
        }
        // Bodies are matched to symbols by position. This holds only while `encoded` has one entry per
        // symbol, in the same file and symbol order as `symbols`.
        tx.insertAll(SymbolBodiesTable, BODY_COLUMNS, symbols.indices.toList()) { i ->
            symbolBodyRow(symbols, encoded, i)
        }
        tx.insertAll(CallsTable, CALL_COLUMNS, parsed.flatMap { (f, src) -> val fid = ids.assign(f.path); src.calls.map { fid to it } }) {
            callRow(it)
        }
        tx.insertAll(TypeRefsTable, TYPE_REF_COLUMNS, parsed.flatMap { (f, src) -> val fid = ids.assign(f.path); src.typeRefs.map { fid to it } }) {
            parsedTypeRefRow(it)
        }
    }

    private fun JdbcTransaction.emptyForLoad(keepIndexTables: Set<String> = emptySet()): List<String> {
        // A 128 MB page cache for the bulk wipe and reload.
        jdbc.createStatement().use { it.execute("PRAGMA cache_size = -131072") }
        // Every table except the meta table gets emptied.
        val tables = jdbc.query(
            "SELECT name FROM sqlite_master WHERE type = 'table' AND name <> ? AND name NOT LIKE 'sqlite_%'",
            MetaTable.tableName,
        ) { rs -> rs.getString(1) }
        // Every index except those on a kept table (or the meta table) gets dropped; its SQL is returned for recreation.
        val removedIndexSql = jdbc.query(
            "SELECT name, sql, tbl_name FROM sqlite_master WHERE type = 'index' AND sql IS NOT NULL AND tbl_name <> ?",
            MetaTable.tableName,
        ) { rs -> Triple(rs.getString(1), rs.getString(2), rs.getString(3)) }
            .filter { (_, _, tbl) -> tbl !in keepIndexTables }
            .map { (name, sql, _) -> name to sql }
        // Rows are emptied while their indexes still exist. The dropped indexes' SQL goes back to the
        // caller so it can recreate them after the reload.
        tables.forEach { exec("DELETE FROM \"$it\"") }
        removedIndexSql.forEach { (name, _) -> exec("DROP INDEX \"$name\"") }
        return removedIndexSql.map { it.second }
    }

    /** Sets the page cache back to about 2 MB, SQLite's default. */
    private fun JdbcTransaction.smallCache(): Boolean {
        return jdbc.createStatement().use { it.execute("PRAGMA cache_size = -2000") }
    }

    private fun JdbcTransaction.touchFiles(files: List<FileRow>) {
        // With an empty list no statement is prepared.
        if (files.isEmpty()) return
        val conn = jdbc
        conn.prepareStatement(
            "UPDATE files SET language = ?, size = ?, mtime = ?, hash = ?, lines = ?, skipped = ?, has_error = ?, package = ? WHERE path = ?",
        ).use { ps ->
            files.forEach { f ->
                ps.setString(1, f.language); ps.setLong(2, f.size); ps.setLong(3, f.mtime)
                ps.setString(4, f.hash); ps.setInt(5, f.lines); ps.setString(6, f.skipped)
                ps.setInt(7, if (f.hasError) 1 else 0); ps.setString(8, f.pkg)
                ps.setString(9, f.path); ps.addBatch()
            }
            ps.executeBatch()
        }
    }

    /** Deletes the call, type-ref, body and symbol rows of the files [ids], 500 ids per statement. */
    private fun JdbcTransaction.deleteRows(ids: Collection<Int>) {
        // Ids are cut into chunks of 500 so each IN list stays bounded. For example, 1200 ids give
        // three statements of 500, 500 and 200.
        ids.chunked(500).forEach { chunk ->
            val list = chunk.joinToString(",")
            // Rows that carry a file id are deleted before the symbols themselves.
            listOf(CallsTable, TypeRefsTable, SymbolBodiesTable, SymbolsTable).forEach { t ->
                jdbc.execute("DELETE FROM \"${t.tableName}\" WHERE file_id IN ($list)")
            }
        }
    }

    private fun JdbcTransaction.deleteFiles(paths: Collection<String>) {
        // Batches of 500 keep the number of bound parameters in each statement bounded.
        paths.chunked(500).forEach { chunk ->
            jdbc.execute("DELETE FROM files WHERE path IN (${marks(chunk)})", *chunk.toTypedArray())
        }
    }

    private fun JdbcTransaction.declarationsIn(ids: Collection<Int>): List<Declaration> =
        ids.chunked(500).flatMap { chunk ->
            jdbc.query(
                "SELECT s.id, s.name, s.owner, f.path, s.callable, s.language, s.kind " +
                    "FROM symbols s JOIN files f ON f.id = s.file_id " +
                    "WHERE s.file_id IN (${chunk.joinToString(",")})",
            ) { declaration(it) }
        }

    /**
     * Column order follows the SELECT in declarationsIn; callable is stored as an integer, and any
     * nonzero value reads as true.
     */
    internal fun declaration(r: ResultSet): Declaration =
        Declaration(
            r.getString(1),
            r.getString(2),
            r.getString(3),
            r.getString(4),
            r.getInt(5) != 0,
            family(r.getString(6)),
            r.getString(7),
        )

    /** Names whose declarations appeared or disappeared between the two lists; for a changed
     * constructor the owner's name counts as well.
     */
    private fun changedNames(before: List<Declaration>, after: List<Declaration>, callable: Boolean): Set<String> {
        val kept = { d: Declaration -> changedNameFilter(callable, d) }
        // A declaration moved to another file, owner, kind or language gets a new key, so it counts as
        // both removed and added. Declarations sharing one key collapse to the last in the list.
        val key = { d: Declaration -> changedNameKey(d) }
        val old = before.filter(kept).associateBy(key)
        val new = after.filter(kept).associateBy(key)
        // Only the symmetric difference counts: before {a, b}, after {b, c} gives {a, c}.
        return ((old.keys - new.keys).map { old.getValue(it) } +
            (new.keys - old.keys).map { new.getValue(it) })
            .flatMap { if (callable && it.kind == "constructor") listOf(it.name, it.owner) else listOf(it.name) }
            .toSet()
    }

    /** Rebuilds every call and type link from the symbols, calls, and type references already in the database. */
    private fun JdbcTransaction.relinkEverything(lap: (String) -> Unit): Pair<Int, Int> {
        val files = filesById()
        val callables = jdbc.query(
            "SELECT id, name, owner, kind, language FROM symbols WHERE callable = 1",
        ) { callable(it) }
        val calls = jdbc.query(
            "SELECT caller_id, file_id, name, receiver, receiver_type, arguments, line, constructs, family " +
                "FROM calls",
        ) { everythingCall(files, it) }
        val types = typeInputs(null)
        val refs = jdbc.query(
            "SELECT file_id, name, line, kind, qualifier, alias, family FROM type_refs",
        ) { everythingTypeRef(files, it) }
        lap("read for links")
        // Call pass and type pass are independent of each other.
        val (called, typed) = Pieces.both({ CallResolver.resolve(callables, calls) }, { types.resolve(refs) })
        lap("resolve")
        // Links are wiped and rebuilt whole, so stale edges from deleted or renamed callables cannot
        // survive.
        LinksTable.deleteAll()
        insertLinks(called.edges)
        // Every file is zeroed first, so a file that no longer has unresolved references ends at 0
        // even though it is absent from the maps below.
        jdbc.execute("UPDATE files SET unresolved_calls = 0, unresolved_types = 0")
        setCounts("unresolved_calls", called.unresolvedByPath.keys, called.unresolvedByPath)
        lap("write call links")
        TypeLinksTable.deleteAll()
        insertTypeLinks(typed.links, types.ids)
        setCounts("unresolved_types", typed.unresolvedByPath.keys, typed.unresolvedByPath)
        lap("write type links")
        return called.unresolved to typed.unresolved
    }

    private fun JdbcTransaction.relinkCalls(
        names: Set<String>,
        parsed: List<Int>,
        gone: List<String>,
    ): Relinked {
        // Files whose parse changed, plus files that call any name whose declaration changed.
        val fileIds = (parsed + names.chunked(500).flatMap { chunk ->
            jdbc.query(
                "SELECT DISTINCT file_id FROM calls WHERE name IN (${marks(chunk)})",
                *chunk.toTypedArray(),
            ) { it.getInt(1) }
        }).toSet()
        val files = filesById(fileIds)

        // Callables declared in those files.
        val own = fileIds.chunked(500).flatMap { chunk ->
            jdbc.query(
                "SELECT id, name, owner, kind, language FROM symbols " +
                    "WHERE file_id IN (${chunk.joinToString(",")}) AND callable = 1",
            ) { callable(it) }
        }

        // Drop the outgoing links of every caller that is relinked here.
        val callers = (gone + own.map { it.id }).toSet()
        // Outgoing links are deleted before re-resolving so the inserts below never duplicate an
        // existing edge. Ids of removed callables are included so their edges go too.
        callers.chunked(500).forEach { ids ->
            jdbc.execute("DELETE FROM links WHERE from_id IN (${marks(ids)})", *ids.toTypedArray())
        }
        val calls = fileIds.chunked(500).flatMap { chunk ->
            jdbc.query(
                "SELECT caller_id, file_id, name, receiver, receiver_type, arguments, line, constructs, family " +
                    "FROM calls WHERE file_id IN (${chunk.joinToString(",")})",
            ) { relinkCallsRow(files, it) }
        }
        val result = CallResolver.resolve(callablesFor(calls, own), calls)
        insertLinks(result.edges)
        // All relinked files are passed, not only those with unresolved calls, because no blanket
        // zeroing happens on this path.
        setCounts("unresolved_calls", files.values, result.unresolvedByPath)
        // The total is summed over all files, not just the relinked ones.
        return Relinked(callers, result.edges, total("unresolved_calls"))
    }

    // Reads rows from the database into callables, calls and type references, inserts call
    // links and relinks the type links of the indexed files.

    // Callable candidates that could answer one of `calls`: plain calls match by name
    // (case-insensitively), constructor calls by owner; `own` comes first and ids are deduplicated.
    private fun JdbcTransaction.callablesFor(
        calls: List<CallResolver.Call>,
        own: List<CallResolver.Callable>
    ): List<CallResolver.Callable> {
        // Lower-cased to match the name_lower column; constructor owners below are matched exactly
        // as written.
        val names = calls.filter { !it.constructs }.map { it.name.lowercase() }.toSet()
        val constructed = calls.filter { it.constructs }.map { it.name }.toSet()
        // Large runs: one sequential scan over every callable symbol.
        if (names.size + constructed.size > FULL_SCAN_NAMES) {
            return jdbc.query(
                "SELECT id, name, owner, kind, language FROM symbols WHERE callable = 1"
            ) { callable(it) }
        }
        val named = names.chunked(BATCH).flatMap { chunk ->
            jdbc.query(
                "SELECT id, name, owner, kind, language FROM symbols " +
                    "WHERE name_lower IN (${marks(chunk)}) AND callable = 1",
                *chunk.toTypedArray()
            ) { callable(it) }
        }
        val constructors = constructed.chunked(BATCH).flatMap { chunk ->
            jdbc.query(
                "SELECT id, name, owner, kind, language FROM symbols " +
                    "WHERE owner IN (${marks(chunk)}) AND kind = 'constructor' AND callable = 1",
                *chunk.toTypedArray()
            ) { callable(it) }
        }
        // `own` comes first, so distinctBy keeps its entry when the same id also came back from
        // the database.
        return (own + named + constructors).distinctBy { it.id }
    }

    internal fun callable(r: ResultSet) = CallResolver.Callable(
        r.getString(1), r.getString(2), r.getString(3), r.getString(4),
        family(r.getString(5))
    )

    // Column 2 holds the file id; `files` maps it to the file's path.
    private fun call(r: ResultSet, files: Map<Int, String>) = CallResolver.Call(
        r.getString(1),
        r.getString(3),
        r.getString(4),
        r.getString(5),
        r.getString(6),
        r.getInt(7),
        r.getInt(8) != 0,
        r.getString(9),
        files[r.getInt(2)].orEmpty()
    )

    /**
     * A file id missing from `files` gives an empty path.
     */
    private fun typeRef(r: ResultSet, files: Map<Int, String>) = TypeRefRow(
        path = files[r.getInt(1)].orEmpty(),
        name = r.getString(2),
        line = r.getInt(3),
        kind = r.getString(4),
        qualifier = r.getString(5),
        alias = r.getString(6),
        family = r.getString(7)
    )

    private fun JdbcTransaction.insertLinks(edges: List<FlowEdge>) {
        insertAll(LinksTable, LINK_COLUMNS, edges, true) { e ->
            flowEdgeRow(e)
        }
    }

    // Re-resolves every file's recorded type references against current declarations and rewrites
    // the resolved edges. Returns how many references are still unresolved (across all files).
    private fun JdbcTransaction.relinkTypes(): Int {
        val files = filesById()
        val inputs = typeInputs(null)
        val refs = jdbc.query(
            "SELECT file_id, name, line, kind, qualifier, alias, family FROM type_refs"
        ) { typeRef(it, files) }
        val result = inputs.resolve(refs)
        // Every link is rebuilt from `result`, so all old rows go before the insert.
        TypeLinksTable.deleteAll()
        insertTypeLinks(result.links, inputs.ids)
        // The full refresh zeroes every file's count before rewriting the files that still
        // have unresolved references.
        jdbc.execute("UPDATE files SET unresolved_types = 0")
        setCounts("unresolved_types", result.unresolvedByPath.keys, result.unresolvedByPath)
        return result.unresolved
    }

    // Re-resolves only the files that could change: every file in `parsed` and every file whose
    // type references name or alias one of `names`. Returns the total number of still-unresolved
    // occurrences across the whole repository.
    private fun JdbcTransaction.relinkTypes(names: Set<String>, parsed: List<Int>): Int {
        // Each name is bound twice (name and alias), so 250 names fill 500 parameters, the same as
        // one BATCH.
        val referencing = names.chunked(250).flatMap { chunk ->
            jdbc.query(
                "SELECT DISTINCT file_id FROM type_refs " +
                    "WHERE name IN (${marks(chunk)}) OR alias IN (${marks(chunk)})",
                *chunk.toTypedArray(), *chunk.toTypedArray()
            ) { it.getInt(1) }
        }
        // The set removes files that were both parsed and found by name, so none is deleted or
        // recounted twice.
        val fileIds = (parsed + referencing).toSet()
        val files = filesById(fileIds)
        fileIds.chunked(BATCH).forEach { chunk ->
            jdbc.execute(
                "DELETE FROM type_links WHERE from_file IN (${chunk.joinToString(",")})"
            )
        }
        val refs = fileIds.chunked(BATCH).flatMap { chunk ->
            jdbc.query(
                "SELECT file_id, name, line, kind, qualifier, alias, family FROM type_refs " +
                    "WHERE file_id IN (${chunk.joinToString(",")})"
            ) { typeRef(it, files) }
        }
        // Aliases are included so that declarations reached only through an alias are loaded too.
        val touched = refs.flatMap { listOfNotNull(it.name, it.alias) }.toSet()
        val inputs = typeInputs(touched)
        val result = inputs.resolve(refs)
        insertTypeLinks(result.links, inputs.ids)
        // Recount only the re-resolved files; everything else's stored count is still true.
        setCounts("unresolved_types", files.values, result.unresolvedByPath)
        // A total over all files, because files outside `fileIds` keep their earlier counts.
        return total("unresolved_types")
    }

    // The resolver's in-memory inputs: the indexed files that are not skipped and the declarations
    // whose lower-cased names are in `names` (every declaration when `names` is null or larger
    // than FULL_SCAN_NAMES).
    private fun JdbcTransaction.typeInputs(names: Set<String>?): TypeInputs {
        val ids = HashMap<String, Int>()
        val packages = HashMap<String, String>()
        val families = linkedMapOf<String, String>()
        jdbc.query(
            "SELECT id, path, language, package FROM files WHERE skipped IS NULL"
        ) { rs ->
            typeInputRow(ids, families, packages, rs)
        }
        val from = "SELECT s.id, s.name, s.owner, f.path, s.callable, s.language, s.kind " +
            "FROM symbols s JOIN files f ON f.id = s.file_id WHERE s.kind <> 'element'"
        val declarations = if (names != null && names.size <= FULL_SCAN_NAMES) {
            // Lower-cased and deduplicated to match name_lower without binding the same value
            // twice.
            names.map { it.lowercase() }.distinct().chunked(BATCH).flatMap { chunk ->
                jdbc.query(
                    "$from AND s.name_lower IN (${marks(chunk)})", *chunk.toTypedArray()
                ) { declaration(it) }
            }
        } else {
            jdbc.query(from) { declaration(it) }
        }
        return TypeInputs(ids, families, packages, declarations)
    }

    private fun JdbcTransaction.insertTypeLinks(links: List<TypeLink>, ids: Map<String, Int>) {
        // Links are kept only when both keys are in `ids`, so `ids[tl.from]` and `ids[tl.to]` are
        // never null when written.
        insertAll(TypeLinksTable, TYPE_LINK_COLUMNS, links.filter { it.from in ids && it.to in ids }) { tl ->
            typeLinkRow(ids, tl)
        }
    }

    // Writes each path's count (0 when it has none) into `column`, as one batch.
    private fun JdbcTransaction.setCounts(column: String, paths: Collection<String>, counts: Map<String, Int>) {
        // With no paths there is nothing to batch, so no statement is prepared.
        if (paths.isEmpty()) return
        jdbc.prepareStatement("UPDATE files SET $column = ? WHERE path = ?").use { statement ->
            paths.forEach { path ->
                statement.setInt(1, counts[path] ?: 0)
                statement.setString(2, path)
                statement.addBatch()
            }
            statement.executeBatch()
        }
    }

    /** One symbols row; the lowercased name is stored beside the original for case-insensitive lookups. */
    private fun symbolRow(entry: Pair<Int, ParsedSymbol>): Array<Any?> {
        val (file, s) = entry
        return arrayOf(
            s.id,
            file,
            s.name,
            s.name.lowercase(),
            s.owner,
            s.kind,
            s.callable,
            s.language,
            s.startLine,
            s.endLine,
            s.signature,
        )
    }

    /**
     * symbols and encoded are parallel lists, so i must be a valid index in both.
     */
    private fun symbolBodyRow(symbols: List<Pair<Int, ParsedSymbol>>, encoded: List<SymbolBody>, i: Int): Array<Any?> {
        val (file, s) = symbols[i]
        val body = encoded[i]
        return arrayOf(s.id, file, s.snippet, body.parameters, body.blocks)
    }

    private fun callRow(entry: Pair<Int, ParsedCall>): Array<Any?> {
        val (file, c) = entry
        return arrayOf(c.callerId, file, c.name, c.receiver, c.receiverType, c.arguments, c.line, c.constructs, c.family)
    }

    private fun parsedTypeRefRow(entry: Pair<Int, ParsedTypeRef>): Array<Any?> {
        val (file, r) = entry
        return arrayOf(file, r.name, r.line, r.kind, r.qualifier, r.alias, r.family)
    }

    /** Empties the tables for a fresh load and records the load's id and the index statements to restore later. */
    private fun JdbcTransaction.beginLoadMeta(meta: Map<String, String>, id: String) {
        // The index statements are captured before MetaTable is cleared, so they survive as the
        // load_indexes entry.
        val indexes = emptyForLoad(LOAD_READS)
        MetaTable.deleteAll()
        (meta + ("loading" to id) + ("loaded" to "0") + ("load_indexes" to Json.write(indexes))).forEach { (k, v) ->
            MetaTable.upsert {
                it[key] = k
                it[value] = v
            }
        }
    }

    private fun JdbcTransaction.loadBatches(batches: List<LoadBatch>, searchable: () -> Unit, written: Int): LoadTimes {
        val from = System.nanoTime()
        batches.forEach { batch ->
            val ids = FileIds(this, batch.replaced)
            // Old file ids are taken before their rows are deleted, because the passes below still
            // need them.
            val replaced = ids.known.values.toList()
            deleteRows(replaced)
            (batch.parsed.map { it.first } + batch.skipped).forEach { ids.assign(it.path) }
            batch.passes.forEach { it.write(this, IndexFiles(batch.replaced, replaced, ids::assign)) }
            insert(this, ids, batch.parsed, batch.skipped, batch.bodies)
            touchFiles(batch.touched)
        }
        MetaTable.upsert {
            it[key] = "loaded"
            it[value] = written.toString()
        }
        val rows = System.nanoTime()
        searchable()
        // Nanoseconds to milliseconds: 2,500,000,000 ns / 1,000,000 = 2500 ms. The first figure
        // covers row writing, the second the searchable step.
        return LoadTimes((rows - from) / 1000000, (System.nanoTime() - rows) / 1000000)
    }

    private fun JdbcTransaction.finishLoadRows(
        removed: Collection<String>,
        passes: List<IndexPass>,
        lap: (String) -> Unit,
        meta: Map<String, String>,
    ): Int {
        // A negative SQLite cache_size is in KiB, so -131072 asks for 128 MiB of page cache during
        // the relink and index rebuild below.
        jdbc.createStatement().use { it.execute("PRAGMA cache_size = -131072") }
        val gone = FileIds(this, removed)
        val goneIds = gone.known.values.toList()
        deleteRows(goneIds)
        deleteFiles(removed)
        // The passes run only when files were removed. The resolver returns null, so no ids are
        // assigned to removed paths.
        if (removed.isNotEmpty()) {
            passes.forEach { it.write(this, IndexFiles(removed, goneIds) { null }) }
        }
        val (unresolved, unresolvedTypes) = relinkEverything(lap)
        val indexes = MetaTable.select(MetaTable.value)
            .where { MetaTable.key eq "load_indexes" }
            .firstOrNull()
            ?.get(MetaTable.value)
        // recreate the indexes that were dropped when the load began
        Json.mapper.readValue(indexes ?: "[]", STATEMENTS).forEach { exec(it) }
        lap("indexes")
        smallCache()
        // The load markers are cleared only after the indexes are recreated, so a load cut short
        // before this point still has load_indexes recorded.
        MetaTable.deleteWhere { MetaTable.key inList listOf("loading", "loaded", "load_indexes") }
        (meta + ("unresolved_calls" to unresolved.toString()) + ("unresolved_type_refs" to unresolvedTypes.toString())).forEach { (k, v) ->
            MetaTable.upsert {
                it[key] = k
                it[value] = v
            }
        }
        // Only the unresolved call count is returned. The type-ref count is stored in meta.
        return unresolved
    }

    private fun ignoreLap(it: String) = Unit

    private fun loadIndexName(it: ResultSet): String = it.getString(1)

    private fun loadIndexRow(it: ResultSet) = Triple(it.getString(1), it.getString(2), it.getString(3))

    private fun JdbcTransaction.touchRows(rows: List<FileRow>) {
        touchFiles(rows)
    }

    /**
     * For callables, keep callable declarations; otherwise keep every kind except "element".
     */
    private fun changedNameFilter(callable: Boolean, d: Declaration): Boolean =
        if (callable) d.callable else d.kind != "element"

    /**
     * Two declarations match only if every field joined here is equal.
     */
    private fun changedNameKey(d: Declaration): String =
        "${d.id}|${d.name}|${d.owner}|${d.path}|${d.callable}|${d.family}|${d.kind}"

    private fun everythingCall(files: Map<Int, String>, it: ResultSet): CallResolver.Call = call(it, files)

    private fun everythingTypeRef(files: Map<Int, String>, it: ResultSet): TypeRefRow = typeRef(it, files)

    private fun relinkCallsCount(it: ResultSet): Int = it.getInt(1)

    private fun relinkCallsRow(files: Map<Int, String>, it: ResultSet): CallResolver.Call = call(it, files)

    private fun flowEdgeRow(e: FlowEdge): Array<Any?> =
        arrayOf(e.id, e.from, e.to, e.relation, e.label, e.confidence, e.line)

    private fun relinkTypesRow(files: Map<Int, String>, it: ResultSet): TypeRefRow = typeRef(it, files)

    private fun relinkTypesCount(it: ResultSet): Int = it.getInt(1)

    private fun relinkTypesBatchRow(files: Map<Int, String>, it: ResultSet): TypeRefRow = typeRef(it, files)

    private fun typeInputRow(
        ids: HashMap<String, Int>,
        families: LinkedHashMap<String, String>,
        packages: HashMap<String, String>,
        r: ResultSet,
    ): Unit? {
        val path = r.getString(2)
        ids[path] = r.getInt(1)
        families[path] = family(r.getString(3))
        // Yields null and leaves packages untouched when the package column is null.
        return r.getString(4)?.let { packages[path] = it }
    }

    /**
     * getValue throws if either path has no id in ids.
     */
    private fun typeLinkRow(ids: Map<String, Int>, l: TypeLink): Array<Any?> =
        arrayOf(ids.getValue(l.from), l.line, l.name, l.kind, ids.getValue(l.to), l.toId, l.confidence)

    private fun totalCount(it: ResultSet): Int = it.getInt(1)

    private fun fileByIdRow(files: HashMap<Int, String>, it: ResultSet) {
        files[it.getInt(1)] = it.getString(2)
    }

    private fun fileByIdChunkRow(files: HashMap<Int, String>, it: ResultSet) {
        files[it.getInt(1)] = it.getString(2)
    }

    /** Type links whose source or target file is no longer known are skipped. */
    private fun JdbcTransaction.readTypeLinks(): List<TypeLink> {
        val files = filesById()
        // File ids are mapped to paths once, before the rows are read.
        return jdbc.query("SELECT from_file, line, name, kind, to_file, to_id, confidence FROM type_links") { r ->
            val from = files[r.getInt(1)]
            val to = files[r.getInt(5)]
            if (from != null && to != null) {
                TypeLink(from, r.getInt(2), r.getString(3), r.getString(4), to, r.getString(6), r.getString(7))
            } else {
                null
            }
        }.filterNotNull()
    }

    /*
     * Every query runs inside the transaction the caller passes in. Nothing here opens, commits or
     * rolls back a transaction.
     */

    private fun typeLinksTo(path: String, folder: Boolean, transaction: JdbcTransaction): List<TypeLink> {
        val (scope, args) = below("t", path, folder)
        // `files` appears twice: `t` is the file a link points to, `ff` the file the link lives in.
        return transaction.jdbc.query(
            "SELECT ff.path, l.line, l.name, l.kind, t.path, l.to_id, l.confidence " +
                "FROM files t JOIN type_links l ON l.to_file = t.id " +
                "JOIN files ff ON ff.id = l.from_file " +
                "WHERE $scope ORDER BY ff.path, l.line",
            *args,
        ) { r ->
            TypeLink(
                from = r.getString(1),
                line = r.getInt(2),
                name = r.getString(3),
                kind = r.getString(4),
                to = r.getString(5),
                toId = r.getString(6),
                confidence = r.getString(7),
            )
        }
    }

    /**
     * Rows are ordered by file path and then by start line, so nodes from one file stay together
     * in source order.
     */
    private fun callableNodes(transaction: JdbcTransaction): List<FlowNode> =
        transaction.jdbc.query(
            "SELECT s.id, f.path, s.name, s.owner, s.language, s.start_line, s.end_line " +
                "FROM files f JOIN symbols s ON s.file_id = f.id " +
                "WHERE s.callable = 1 ORDER BY f.path, s.start_line",
        ) { r ->
            node(
                id = r.getString(1),
                path = r.getString(2),
                name = r.getString(3),
                owner = r.getString(4),
                language = r.getString(5),
                startLine = r.getInt(6),
                endLine = r.getInt(7),
            )
        }

    private fun links(transaction: JdbcTransaction): List<FlowEdge> {
        // Positions 1 to 7 below follow LINK_COLUMNS, the order FlowEdge takes its fields in.
        // Reordering that list changes which field each value lands in.
        val columns = LINK_COLUMNS.joinToString { "\"" + it.name + "\"" }
        return transaction.jdbc.query("SELECT $columns FROM \"${LinksTable.tableName}\"") {
            FlowEdge(
                id = it.getString(1),
                from = it.getString(2),
                to = it.getString(3),
                relation = it.getString(4),
                label = it.getString(5),
                confidence = it.getString(6),
                line = it.getInt(7),
            )
        }
    }

    /**
     * The LEFT JOIN still returns symbols that have no stored body, and their missing snippet
     * becomes an empty string. An unknown id yields null.
     */
    private fun symbol(id: String, transaction: JdbcTransaction): SymbolRow? =
        transaction.jdbc.query(
            "SELECT s.id, f.path, s.name, s.owner, s.kind, s.callable, s.language, " +
                "s.start_line, s.end_line, s.signature, b.snippet " +
                "FROM symbols s JOIN files f ON f.id = s.file_id " +
                "LEFT JOIN symbol_bodies b ON b.id = s.id WHERE s.id = ?",
            id,
        ) { r ->
            symbolRow(r).copy(snippet = r.getString(11).orEmpty())
        }.firstOrNull()

    // Looks snippets up in batches of 500 ids.
    private fun snippets(ids: Collection<String>, transaction: JdbcTransaction): MutableMap<String, String> {
        val out = HashMap<String, String>()
        // Duplicate ids are dropped before chunking so they don't use up parameter slots. An empty
        // collection runs no query and returns an empty map.
        // Batches of 500 keep each statement's bound-variable count under SQLite's limit.
        for (batch in ids.distinct().chunked(500)) {
            transaction.jdbc.query(
                "SELECT id, snippet FROM symbol_bodies WHERE id IN (${marks(batch)})",
                *batch.toTypedArray(),
            ) { out[it.getString(1)] = it.getString(2) }
        }
        // Ids with no row, or whose body is null, are left out of the map rather than
        // mapped to null.
        return out
    }

    /** A body's structure: its stored parameters and blocks, read from JSON. */
    private fun structure(id: String, transaction: JdbcTransaction): Pair<List<Parameter>, List<ParsedBlock>>? =
        transaction.jdbc.query(
            "SELECT parameters, blocks FROM symbol_bodies WHERE id = ?",
            id,
        ) { r ->
            // Both columns hold JSON; text that fails to decode throws here.
            Json.mapper.readValue(r.getString(1), PARAMETERS) to
                Json.mapper.readValue(r.getString(2), BLOCKS)
        }.firstOrNull()

    /**
     * Names are compared with name_lower exactly as passed, because nothing here lowercases them.
     * Results are capped at 200 rows with no ordering.
     */
    private fun symbolsNamed(names: Collection<String>, transaction: JdbcTransaction): List<SymbolRow> =
        transaction.jdbc.query(
            "SELECT s.id, f.path, s.name, s.owner, s.kind, s.callable, s.language, " +
                "s.start_line, s.end_line, s.signature " +
                "FROM symbols s JOIN files f ON f.id = s.file_id WHERE s.name_lower IN (${marks(names)}) LIMIT 200",
            *names.toTypedArray(),
        ) { symbolRow(it) }

    private fun symbolsInFile(path: String, transaction: JdbcTransaction): List<SymbolRow> =
        transaction.jdbc.query(
            "SELECT s.id, f.path, s.name, s.owner, s.kind, s.callable, s.language, " +
                "s.start_line, s.end_line, s.signature " +
                "FROM files f JOIN symbols s ON s.file_id = f.id WHERE f.path = ? ORDER BY s.start_line",
            path,
        ) { symbolRow(it) }

    /**
     * Only non-callable symbols are returned, and 'element' rows are left out as well.
     */
    private fun typesUnder(path: String, folder: Boolean, transaction: JdbcTransaction): List<SymbolRow> {
        val (scope, args) = below("f", path, folder)
        return transaction.jdbc.query(
            "SELECT s.id, f.path, s.name, s.owner, s.kind, s.callable, s.language, " +
                "s.start_line, s.end_line, s.signature " +
                "FROM files f JOIN symbols s ON s.file_id = f.id " +
                "WHERE $scope AND s.callable = 0 AND s.kind <> 'element' " +
                "ORDER BY f.path, s.start_line",
            *args,
        ) { symbolRow(it) }
    }

    private fun mainTypeKinds(transaction: JdbcTransaction): Map<String, String> {
        // A symbol whose file id has no path gets an empty path, and the filter below drops it.
        val filePaths = transaction.filesById()
        val candidates = transaction.jdbc.query(
            "SELECT file_id, name, kind, start_line FROM symbols " +
                "WHERE callable = 0 AND kind IN (${marks(TYPE_KINDS)})",
            *TYPE_KINDS.toTypedArray(),
        ) { r ->
            MainType(
                path = filePaths[r.getInt(1)].orEmpty(),
                name = r.getString(2),
                kind = r.getString(3),
                line = r.getInt(4),
            )
        }
        // Per file, the type named after the file wins; otherwise the first one by line.
        return candidates
            .filter { it.path.isNotEmpty() }
            .groupBy { it.path }
            .toSortedMap()
            .mapValues { (path, types) ->
                val stem = path.substringAfterLast('/').substringBefore('.')
                // Sorting by line first means that if several types share the file's name, the
                // earliest one wins.
                val inOrder = types.sortedBy { it.line }
                // Groups from groupBy are never empty, so first() cannot throw. For "src/Foo.kt"
                // the stem is "Foo"; for "a/Foo.test.kt" it is also "Foo", since only the text
                // before the first dot counts.
                val type = inOrder.firstOrNull { it.name == stem } ?: inOrder.first()
                type.kind
            }
    }

    private fun callablesOwnedBy(owner: String, language: String, transaction: JdbcTransaction): List<SymbolRow> =
        // Filtering by language as well keeps same-named owners in different languages apart.
        transaction.jdbc.query(
            "SELECT s.id, f.path, s.name, s.owner, s.kind, s.callable, s.language, " +
                "s.start_line, s.end_line, s.signature " +
                "FROM symbols s JOIN files f ON f.id = s.file_id " +
                "WHERE s.owner = ? AND s.callable = 1 AND s.language = ? ORDER BY f.path, s.start_line",
            owner,
            language,
        ) { symbolRow(it) }

    private fun constructionsOfAny(names: Collection<String>, transaction: JdbcTransaction): List<Construction> {
        val out = ArrayList<Construction>()
        // As with snippets, each statement binds at most 500 names, and empty input yields an
        // empty list without touching the database.
        for (batch in names.distinct().chunked(500)) {
            out += transaction.jdbc.query(
                // Only calls flagged as constructing an instance
                "SELECT name, family, caller_id, line FROM calls WHERE name IN (${marks(batch)}) AND constructs = 1",
                *batch.toTypedArray(),
            ) { r ->
                Construction(r.getString(1), r.getString(2), r.getString(3), r.getInt(4))
            }
        }
        return out
    }

    private fun constructionsOf(name: String, family: String, transaction: JdbcTransaction): List<Pair<String, Int>> = transaction.jdbc
        .query("SELECT caller_id, line FROM calls WHERE name = ? AND constructs = 1 AND family = ?", name, family) { rs -> rs.getString(1) to rs.getInt(2) }

    private fun symbolsContaining(fragment: String, limit: Int, repository: CodeIndexRepository, transaction: JdbcTransaction): List<SymbolRow> {
        // Lowercased so the pattern is compared against name_lower.
        val needle = fragment.lowercase()
        // Escape the LIKE wildcards and the escape character itself.
        val escaped = needle.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
        // The inner query keeps only the `limit` shortest matching names through the symbols_names
        // index before the join. The outer ORDER BY then adds name, path and line so that equal
        // lengths come back in a stable order.
        return transaction.jdbc.query(
            "SELECT s.id, f.path, s.name, s.owner, s.kind, s.callable, s.language, s.start_line, s.end_line, s.signature " +
                "FROM symbols s JOIN files f ON f.id = s.file_id " +
                "WHERE s.rowid IN (SELECT rowid FROM symbols INDEXED BY symbols_names " +
                "WHERE name_lower LIKE ? ESCAPE '\\' ORDER BY length(name_lower) LIMIT ?) " +
                "ORDER BY length(s.name_lower), s.name_lower, f.path, s.start_line",
            "%$escaped%", limit,
        ) { repository.symbolRow(it) }
    }

    private fun symbolsTyped(first: String, next: String, holds: String, limit: Int, typed: String, fitting: String, languages: Collection<String>, starts: String, repository: CodeIndexRepository, transaction: JdbcTransaction): List<SymbolRow> {
        // Names in the range [first, next) that start with the typed text come first.
        val anchored = symbolsTypedRead(transaction, fitting, languages, starts, repository, "name_lower >= ? AND name_lower < ? AND name_lower LIKE ? ESCAPE '\\'", arrayOf(first, next, "$holds%"), limit)
        // The second read leaves out the [first, next) range so no row from the first read appears
        // twice, and it asks only for the remaining count.
        if (anchored.size >= limit || typed.length < 3) return anchored
        // With room left and at least three typed characters, names that only contain the text fill the rest.
        return anchored + symbolsTypedRead(transaction, fitting, languages, starts, repository, "name_lower LIKE ? ESCAPE '\\' AND NOT (name_lower >= ? AND name_lower < ?)", arrayOf("%$holds%", first, next), limit - anchored.size)
    }

    /**
     * Element symbols are excluded. In SQLite an empty languages collection gives IN (), which
     * matches no rows.
     */
    private fun symbolsOwnedBy(languages: Collection<String>, owner: String, limit: Int, repository: CodeIndexRepository, transaction: JdbcTransaction): List<SymbolRow> = transaction.jdbc.query(
        "SELECT s.id, f.path, s.name, s.owner, s.kind, s.callable, s.language, s.start_line, s.end_line, s.signature " +
            "FROM symbols s JOIN files f ON f.id = s.file_id " +
            "WHERE s.owner = ? AND s.kind <> 'element' AND s.language IN (${marks(languages)}) " +
            "ORDER BY f.path, s.start_line LIMIT ?",
        owner, *languages.toTypedArray(), limit,
    ) { repository.symbolRow(it) }

    private fun pathsLike(fragment: String, limit: Int, transaction: JdbcTransaction): List<String> {
        val escaped = fragment.replace("%", "\\%").replace("_", "\\_")
        return transaction.jdbc.query(
            "SELECT path FROM files WHERE skipped IS NULL AND lower(path) LIKE ? ESCAPE '\\' ORDER BY length(path) LIMIT ?",
            "%$escaped%", limit,
        ) { rs -> rs.getString(1) }
    }

    private fun packageOf(path: String, transaction: JdbcTransaction): String? = transaction.jdbc
        .query("SELECT package FROM files WHERE path = ?", path) { rs -> rs.getString(1) }
        .firstOrNull()

    private fun importsOf(path: String, transaction: JdbcTransaction): List<TypeRefRow> = transaction.jdbc.query(
        "SELECT t.name, t.line, t.kind, t.qualifier, t.alias, t.family " +
            "FROM type_refs t JOIN files f ON f.id = t.file_id WHERE f.path = ? AND t.kind = ?",
        path, "import",
    ) { rs ->
        TypeRefRow(
            path = path, name = rs.getString(1), line = rs.getInt(2), kind = rs.getString(3),
            qualifier = rs.getString(4), alias = rs.getString(5), family = rs.getString(6),
        )
    }

    /**
     * A path that is stored but skipped counts as not indexed.
     */
    private fun isIndexed(path: String, transaction: JdbcTransaction): Boolean = transaction.jdbc
        .query("SELECT 1 FROM files WHERE path = ? AND skipped IS NULL", path) { true }.isNotEmpty()

    /**
     * "files" and "skipped" split the files table, so together they count every row.
     */
    private fun counts(transaction: JdbcTransaction): Map<String, Int> = mapOf(
        "files" to countRows(transaction, "SELECT count(*) FROM files WHERE skipped IS NULL"),
        "skipped" to countRows(transaction, "SELECT count(*) FROM files WHERE skipped IS NOT NULL"),
        "symbols" to countRows(transaction, "SELECT count(*) FROM symbols"),
        "links" to countRows(transaction, "SELECT count(*) FROM links"),
    )

    // A count query always yields exactly one row, so single() holds.
    private fun countRows(transaction: JdbcTransaction, sql: String): Int =
        transaction.jdbc.query(sql) { it.getInt(1) }.single()

    // One read of symbolsTyped: the LIMIT sits inside the subquery, and the outer order repeats it
    // (IN does not keep the subquery's order) with path and start_line added.
    private fun symbolsTypedRead(
        transaction: JdbcTransaction,
        fitting: String,
        languages: Collection<String>,
        starts: String,
        repository: CodeIndexRepository,
        where: String,
        args: Array<Any>,
        limit: Int,
    ): List<SymbolRow> = transaction.jdbc.query(
        "SELECT s.id, f.path, s.name, s.owner, s.kind, s.callable, s.language, " +
            "s.start_line, s.end_line, s.signature FROM symbols s JOIN files f ON f.id = s.file_id " +
            "WHERE s.rowid IN (SELECT rowid FROM symbols INDEXED BY symbols_names WHERE " +
            "$where AND $fitting " +
            "ORDER BY (name_lower LIKE ? ESCAPE '\\') DESC, length(name_lower), name_lower LIMIT ?) " +
            "ORDER BY (s.name_lower LIKE ? ESCAPE '\\') DESC, length(s.name_lower), s.name_lower, f.path, s.start_line",
        *args, *languages.toTypedArray(), starts, limit, starts,
    ) { repository.symbolRow(it) }

    /** Outcome of relinking calls: the callers touched, their edges and the calls left unresolved. */
    private class Relinked(
        val callers: Set<String>,
        val edges: List<FlowEdge>,
        val unresolved: Int,
    )

    // Stored ids of the given paths are looked up in chunks of 500; new paths get ids after the highest stored one.
    internal class FileIds(transaction: JdbcTransaction, paths: Collection<String>) {
        val known: MutableMap<String, Int> = HashMap()
        private val given = HashMap<String, Int>()
        private var next: Int = 0

        init {
            // Each batch binds one parameter per path. 500 keeps a batch under SQLite's older
            // default limit of 999 host parameters.
            paths.distinct().chunked(500).forEach { batch ->
                transaction.jdbc.query(
                    "SELECT path, id FROM files WHERE path IN (${marks(batch)})",
                    *batch.toTypedArray(),
                ) { rs -> known[rs.getString(1)] = rs.getInt(2) }
            }
            // coalesce turns an empty table into 0, so the first new id is 1. If the highest
            // stored id is 41, the next new id is 42.
            next = transaction.jdbc.query("SELECT coalesce(max(id), 0) FROM files") { rs -> rs.getInt(1) }.single() + 1
        }

        fun of(path: String): Int? = known[path] ?: given[path]

        // The post-increment returns the current value and then advances. With next at 42 this
        // returns 42 and leaves 43. A path already known or assigned keeps its id.
        fun assign(path: String): Int = of(path) ?: next++.also { given[path] = it }
    }

    private class TypeInputs(
        val ids: Map<String, Int>,
        val families: Map<String, String>,
        val packages: Map<String, String>,
        val declarations: List<Declaration>,
    ) {
        fun resolve(refs: List<TypeRefRow>): TypeResolution = TypeResolver.resolve(families, packages, declarations, refs)
    }

    internal class MainType(val path: String, val name: String, val kind: String, val line: Int)

    companion object {
        const val UNRESOLVED = "unresolved_calls"
        const val LOADING = "loading"
        const val LOADED = "loaded"

        private const val LOAD_INDEXES = "load_indexes"

        private val LOAD_READS =
            setOf(FilesTable.tableName, SymbolsTable.tableName, SymbolBodiesTable.tableName)

        /**
         * The anonymous TypeReference subclass keeps the full generic type, so Jackson can
         * deserialize List<String>. PARAMETERS and BLOCKS use the same pattern.
         */
        private val STATEMENTS = object : TypeReference<List<String>>() {}

        /**
         * This includes nameLower, which SYMBOL_READ does not read back.
         */
        private val SYMBOL_COLUMNS = with(SymbolsTable) {
            listOf(id, fileId, name, nameLower, owner, kind, callable, language, startLine, endLine, signature)
        }

        private val BODY_COLUMNS = with(SymbolBodiesTable) {
            listOf(id, fileId, snippet, parameters, blocks)
        }

        private val CALL_COLUMNS = with(CallsTable) {
            listOf(callerId, fileId, name, receiver, receiverType, arguments, line, constructs, family)
        }

        private val TYPE_REF_COLUMNS = with(TypeRefsTable) {
            listOf(fileId, name, line, kind, qualifier, alias, family)
        }

        /** The columns of `links` read into a FlowEdge. */
        private val LINK_COLUMNS = with(LinksTable) {
            listOf(id, fromId, toId, type, label, confidence, line)
        }

        private val TYPE_LINK_COLUMNS = with(TypeLinksTable) {
            listOf(fromFile, line, name, kind, toFile, toId, confidence)
        }

        /**
         * 128 * 1024 = 131072 KB, which is 128 MiB expressed in kibibytes.
         */
        private const val LOAD_CACHE_KB = 128 * 1024

        const val UNRESOLVED_TYPES = "unresolved_type_refs"

        private const val FILE_COLUMNS =
            "path, language, size, mtime, hash, lines, skipped, has_error, package"

        /**
         * This reads f.path in place of s.file_id, so every query that uses it must alias symbols
         * as s and join files as f.
         */
        private const val SYMBOL_READ =
            "s.id, f.path, s.name, s.owner, s.kind, s.callable, s.language, s.start_line, s.end_line, s.signature"

        const val SYMBOLS = "SELECT $SYMBOL_READ FROM symbols s JOIN files f ON f.id = s.file_id"

        /**
         * It has the same columns as SYMBOLS, but the join starts from files.
         */
        const val SYMBOLS_OF_FILES = "SELECT $SYMBOL_READ FROM files f JOIN symbols s ON s.file_id = f.id"

        private const val CALL_READ =
            "caller_id, file_id, name, receiver, receiver_type, arguments, line, constructs, family"

        private const val TYPE_REF_READ = "file_id, name, line, kind, qualifier, alias, family"

        private const val DECLARATION_COLUMNS = "s.id, s.name, s.owner, f.path, s.callable, s.language, s.kind"

        private const val CALLABLE_COLUMNS = "id, name, owner, kind, language"

        private const val FURTHER_IN = 3

        private const val CHUNK = 500

        private const val ALL_NAMES = 2000

        /**
         * Anonymous subclasses keep the full generic type for Jackson. They are built once and
         * shared by every structure() call.
         */
        private val PARAMETERS = object : TypeReference<List<Parameter>>() {}

        private val BLOCKS = object : TypeReference<List<ParsedBlock>>() {}

        /** Declaration kinds that name a type. */
        private val TYPE_KINDS =
            listOf("class", "interface", "object", "enum", "struct", "trait", "protocol", "type", "extension", "module")

        /**
         * Caps the bound parameters per IN list; a larger set is split into several queries.
         */
        private const val BATCH = 500
        // Past this many distinct names, one full scan replaces the batched IN lists.
        private const val FULL_SCAN_NAMES = 2_000

        /**
         * `first` throws if the table has no column with that name.
         */
        private fun c(table: Table, name: String): Column<*> =
            table.columns.first { it.name == name }

        /** SQLite's `LIKE` wildcards, escaped so a typed `%` or `_` matches literally. */
        private fun escape(fragment: String) =
            fragment.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")

        /**
         * One placeholder per value, so an empty collection gives an empty string.
         */
        private fun marks(values: Collection<*>): String = values.joinToString(",") { "?" }

        /**
         * The other overload leaves the snippet empty, so it is copied over here.
         */
        fun node(s: SymbolRow): FlowNode = node(s.id, s.path, s.name, s.owner, s.language, s.startLine, s.endLine).copy(snippet = s.snippet)

        /**
         * The label is the name with "()" added, so "run" becomes "run()".
         */
        fun node(id: String, path: String, name: String, owner: String, language: String, startLine: Int, endLine: Int): FlowNode = FlowNode(
            id = id, label = "$name()", owner = owner, language = language, path = path,
            startLine = startLine, endLine = endLine, snippet = "",
        )

        // The language's family, or the id itself when it is not a known language.
        fun family(language: String): String = Language.forId(language)?.family ?: language
    }
}
