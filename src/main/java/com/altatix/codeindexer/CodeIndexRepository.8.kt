package com.altatix.codeindexer

import com.altatix.client.Json
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.client.response.TypeLink
import com.altatix.sqlite.jdbc
import com.altatix.sqlite.query
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import tools.jackson.core.type.TypeReference

/**
 * Every query runs inside the transaction the caller passes in. Nothing here opens, commits or
 * rolls back a transaction.
 */
class CodeIndexRepository {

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
                targetFile = r.getString(5),
                targetType = r.getString(6),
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
                filePath = r.getString(2),
                name = r.getString(3),
                owner = r.getString(4),
                language = r.getString(5),
                startLine = r.getInt(6),
                endLine = r.getInt(7),
            )
        }

    private fun links(transaction: JdbcTransaction): List<FlowEdge> {
        // LINK_COLUMNS leaves out the id, so positions 1 to 7 below follow the remaining
        // LinksTable columns in declared order. Reordering that table changes which field each
        // value lands in.
        val columns = LINK_COLUMNS.joinToString { "\"" + it.name + "\"" }
        return transaction.jdbc.query("SELECT $columns FROM \"${LinksTable.tableName}\"") {
            FlowEdge(
                caller = it.getString(1),
                callee = it.getString(2),
                site = it.getString(3),
                qualifier = it.getString(4),
                source = it.getString(5),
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
        for (batch in ids.distinct().chunked(500)) {
            transaction.jdbc.query(
                "SELECT id, snippet FROM symbol_bodies WHERE id IN (${marks(batch)})",
                *batch.toTypedArray(),
            ) { out[it.getString(1)] = it.getString(2) }
        }
        return out
    }

    /** A body's structure: its stored parameters and blocks, read from JSON. */
    private fun structure(id: String, transaction: JdbcTransaction): Pair<ParametersTree?, BlockTree?>? =
        transaction.jdbc.query(
            "SELECT parameters, blocks FROM symbol_bodies WHERE id = ?",
            id,
        ) { r ->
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
        val filePaths = filesById(transaction)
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

    private class MainType(val path: String, val name: String, val kind: String, val line: Int)

    companion object {
        /** The columns of `links` read into a FlowEdge. */
        private val LINK_COLUMNS = LinksTable.columns.filter { it !== LinksTable.id }

        // Kinds of class-like symbols considered when picking a file's main type.
        private val TYPE_KINDS = listOf(
            "class", "interface", "struct", "enum", "object", "protocol", "actor", "extension",
        )
        /**
         * Anonymous subclasses keep the full generic type for Jackson. They are built once and
         * shared by every structure() call.
         */
        private val PARAMETERS = object : TypeReference<ParametersTree>() {}
        private val BLOCKS = object : TypeReference<BlockTree>() {}
    }
}
