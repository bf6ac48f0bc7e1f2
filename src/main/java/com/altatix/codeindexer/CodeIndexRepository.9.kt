package com.altatix.codeindexer

import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.sourceparser.Language
import com.altatix.sqlite.jdbc
import com.altatix.sqlite.query
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

class CodeIndexRepository {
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
            file = path, name = rs.getString(1), line = rs.getInt(2), kind = rs.getString(3),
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

    // Stored ids of the given paths are looked up in chunks of 500; new paths get ids after the highest stored one.
    private class FileIds(transaction: JdbcTransaction, paths: Collection<String>) {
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

    private class MainType(val path: String, val name: String, val kind: String, val line: Int)

    private class Relinked(val callers: Set<String>, val edges: List<FlowEdge>, val unresolved: Int)

    companion object {
        val TYPE_KINDS = emptyList<String>()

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
