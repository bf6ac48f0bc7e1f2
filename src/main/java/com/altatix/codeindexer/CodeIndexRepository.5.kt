package com.altatix.codeindexer

import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.client.response.Parameter
import com.altatix.client.response.TypeLink
import com.altatix.sourceparser.ParsedBlock
import com.altatix.sqlite.SqliteDatabase
import com.altatix.sqlite.jdbc
import com.altatix.sqlite.query
import java.sql.ResultSet
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.select

class CodeIndexRepository(private val db: SqliteDatabase) {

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

    /** Every type-to-type reference, collapsed to one link per (from, to, kind) with a weight. */
    fun typeLinks(): List<TypeLink> = db.read {
        // All files are loaded to turn ids into paths; an id with no file row gives an empty path.
        val files = filesById()
        jdbc.query(
            "SELECT from_file_id, to_file_id, kind, count(*) FROM type_refs GROUP BY from_file_id, to_file_id, kind"
        ) { TypeLink(files[it.getInt(1)].orEmpty(), files[it.getInt(2)].orEmpty(), it.getString(3), it.getInt(4)) }
    }

    /** The type links onto [path], or onto every file under it when [folder]. */
    fun typeLinksTo(path: String, folder: Boolean): List<TypeLink> = db.read {
        val (condition, args) = below("f", path, folder)
        // Paths are looked up for every file, since links may come from files outside the matched
        // folder.
        val files = filesById()
        jdbc.query(
            "SELECT r.from_file_id, r.to_file_id, r.kind, count(*) FROM type_refs r JOIN files f ON f.id = r.to_file_id " +
                "WHERE $condition GROUP BY r.from_file_id, r.to_file_id, r.kind",
            *args,
        ) { TypeLink(files[it.getInt(1)].orEmpty(), files[it.getInt(2)].orEmpty(), it.getString(3), it.getInt(4)) }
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
        jdbc.query(
            "SELECT s.id, s.name, s.owner, s.kind, s.start_line, s.end_line, f.path " +
                "FROM symbols s JOIN files f ON f.id = s.file_id " +
                "WHERE s.callable = 1 AND s.kind <> 'element'"
        ) {
            FlowNode(it.getString(1), it.getString(2), it.getString(3), it.getString(4), it.getInt(5), it.getInt(6), it.getString(7))
        }
    }

    /** Every edge between indexed symbols, one per site. */
    fun links(): List<FlowEdge> = db.read {
        jdbc.query("SELECT caller_id, callee_id, kind, line FROM links") { row ->
            FlowEdge(row.getString(1), row.getString(2), row.getString(3), row.getInt(4))
        }
    }

    /**
     * Null when no symbol has this id.
     */
    fun symbol(id: String): SymbolRow? = db.read {
        jdbc.query(
            "SELECT s.id, f.path, s.name, s.owner, s.kind, s.callable, s.language, " +
                "s.start_line, s.end_line, s.signature " +
                "FROM symbols s JOIN files f ON f.id = s.file_id WHERE s.id = ?",
            id,
        ) { symbolRow(it) }.firstOrNull()
    }

    /** Each symbol's source text, by id. */
    fun snippets(ids: Collection<String>): Map<String, String> {
        if (ids.isEmpty()) return emptyMap()
        return db.read {
            val bodies = HashMap<String, String>(ids.size)
            // Batches of 500 keep each statement's bound-variable count under SQLite's limit.
            ids.chunked(500).forEach { batch ->
                val byId = jdbc.query("SELECT id, body FROM symbols WHERE id IN (${marks(batch)})", *batch.toTypedArray()) {
                    it.getString(1) to it.getString(2)
                }.toMap()
                // Ids with no row, or whose body is null, are left out of the map rather than
                // mapped to null.
                batch.forEach { id -> bodies[id] = byId[id] ?: return@forEach }
            }
            bodies
        }
    }

    /**
     * Null when the symbol is missing or has no stored parameters.
     */
    fun structure(id: String): Pair<List<Parameter>, List<ParsedBlock>>? = db.read {
        val raw = jdbc.query(
            "SELECT parameters, blocks FROM symbols WHERE id = ? AND parameters IS NOT NULL",
            id,
        ) { it.getString(1) to it.getString(2) }.firstOrNull()
            ?: return@read null
        // Both columns hold JSON; text that fails to decode throws here.
        Json.decodeFromString<List<Parameter>>(raw.first) to Json.decodeFromString<List<ParsedBlock>>(raw.second)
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
        val (condition, args) = below("f", path, folder)
        jdbc.query(
            "SELECT s.id, f.path, s.name, s.owner, s.kind, s.callable, s.language, " +
                "s.start_line, s.end_line, s.signature " +
                "FROM symbols s JOIN files f ON f.id = s.file_id " +
                "WHERE s.is_type = 1 AND s.kind <> 'element' AND s.name <> '<anonymous>' " +
                "AND $condition ORDER BY s.is_interface, s.name",
            *args,
        ) { symbolRow(it) }
    }

    /** Each indexed file's main type --> its kind; the first type in the ordering stands for the file. */
    fun mainTypeKinds(): Map<String, String> = db.read {
        // Rows come ordered by height, then start line, so putIfAbsent keeps each file's lowest,
        // earliest type.
        jdbc.query(
            "SELECT f.path, s.kind FROM symbols s JOIN files f ON f.id = s.file_id " +
                "WHERE s.is_type = 1 AND s.kind <> 'element' ORDER BY s.height, s.start_line"
        ) { it.getString(1) to it.getString(2) }
            .fold(HashMap<String, String>()) { kinds, (path, kind) -> kinds.putIfAbsent(path, kind); kinds }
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
        jdbc.query(
            "SELECT ref, line, caller_id FROM links WHERE kind = 'construct' AND ref IN (${marks(names)})",
            *names.toTypedArray(),
        ) { Construction(it.getString(1), it.getInt(2), it.getString(3)) }
    }

    /** Where a simple name is constructed as `Name(...)`, as (caller, line) per site. */
    fun constructionsOf(name: String, family: String): List<Pair<String, Int>> = db.read {
        // Columns are swapped into the pair, giving (caller name, line).
        jdbc.query(
            "SELECT l.line, s.name FROM links l JOIN symbols s ON s.id = l.caller_id " +
                "WHERE l.kind = 'construct' AND l.ref = ? AND s.family = ?",
            name,
            family,
        ) { it.getString(2) to it.getInt(1) }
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
        jdbc.query(
            "SELECT ref, line FROM refs WHERE kind = 'import' AND owner_id IN (SELECT id FROM files WHERE path = ?) " +
                "ORDER BY line",
            path,
        ) { TypeRefRow(it.getString(1), it.getInt(2)) }
    }

    /** `true` once the index has recorded [path]. */
    fun isIndexed(path: String): Boolean = db.read {
        jdbc.query("SELECT 1 FROM files WHERE path = ?", path) { 1 }.isNotEmpty()
    }

    fun counts(): Map<String, Int> = db.read {
        // A count query always yields exactly one row, so single() holds.
        fun count(sql: String): Int = jdbc.query(sql) { it.getInt(1) }.single()

        mapOf(
            "files" to count("SELECT count(*) FROM files"),
            "symbols" to count("SELECT count(*) FROM symbols"),
            "links" to count("SELECT count(*) FROM links"),
        )
    }

    /** Every indexed file's row, by path. */
    fun manifest(): Map<String, FileRow> = db.read {
        jdbc.query("SELECT path, language, size, mtime, hash, lines, skipped, has_error, package FROM files") {
            fileRow(it)
        }.associateBy { it.path }
    }

    /** The rows of the indexed files among [paths], by path. */
    fun fileRows(paths: Collection<String>): Map<String, FileRow> = db.read {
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

    /** The stored value for [key], or null when none is stored. */
    fun meta(key: String): String? = db.read {
        MetaTable.select(MetaTable.value).where { MetaTable.key eq key }.firstOrNull()?.get(MetaTable.value)
    }

    /**
     * Reads by position, so every caller must select path, language, size, mtime, hash, lines,
     * skipped, has_error, package in that order; has_error is stored as an integer.
     */
    private fun fileRow(r: ResultSet) = FileRow(
        r.getString(1), r.getString(2), r.getLong(3), r.getLong(4),
        r.getString(5), r.getInt(6), r.getString(7), r.getInt(8) != 0, r.getString(9),
    )

    /**
     * Reads by position: callers must select id, path, name, owner, kind, callable, language,
     * start_line, end_line, signature in that order; callable is an integer flag.
     */
    private fun symbolRow(r: ResultSet) = SymbolRow(
        r.getString(1), r.getString(2), r.getString(3), r.getString(4), r.getString(5),
        r.getInt(6) != 0, r.getString(7), r.getInt(8), r.getInt(9), r.getString(10),
    )

    companion object {
        /** One `?` placeholder per value, comma-separated. */
        fun marks(values: Collection<*>) = values.joinToString(",") { "?" }

        /** SQLite's `LIKE` wildcards, escaped so a typed `%` or `_` matches literally. */
        private fun escape(fragment: String) =
            fragment.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
    }
}
