package com.altatix.codeindexer

import com.altatix.client.response.FlowEdge
import com.altatix.client.response.TypeLink
import com.altatix.sqlite.execute
import com.altatix.sqlite.getJdbc
import com.altatix.sqlite.insertAll
import com.altatix.sqlite.query
import java.sql.ResultSet
import java.util.HashMap
import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.deleteAll

// Reads rows from the database into callables, calls and type references, inserts call
// links and relinks the type links of the indexed files.
//
// Members of the class used here but declared elsewhere in it:
//   private fun total(transaction: JdbcTransaction, column: String): Int
//   private fun filesById(transaction: JdbcTransaction, ids: Collection<Int>? = null): Map<Int, String>
//   private fun declaredType(r: ResultSet): DeclaredType
//   fun family(language: String): String (in the companion object)
//   class TypeInputs
class CodeIndexRepository {
    companion object {
        /**
         * Caps the bound parameters per IN list; a larger set is split into several queries.
         */
        private const val BATCH = 500
        // Past this many distinct names, one full scan replaces the batched IN lists.
        private const val FULL_SCAN_NAMES = 2_000

        private val LINK_COLUMNS = listOf<Column<*>>(
            LinksTable.kind, LinksTable.fromFile, LinksTable.fromName, LinksTable.fromOwner, LinksTable.fromFamily,
            LinksTable.toFile, LinksTable.toName, LinksTable.toOwner, LinksTable.toFamily, LinksTable.confidence
        )

        private val TYPE_LINK_COLUMNS = listOf<Column<*>>(
            TypeLinksTable.fromName, TypeLinksTable.fromFile, TypeLinksTable.toName, TypeLinksTable.toFile,
            TypeLinksTable.kind, TypeLinksTable.line, TypeLinksTable.confidence
        )

        /**
         * One "?" per item, e.g. three items give "?,?,?". Callers pass chunked lists, and chunked
         * never yields an empty chunk, so no empty IN list is built.
         */
        fun marks(items: Collection<*>) = items.joinToString(",") { "?" }
    }

    // Callable candidates that could answer one of `calls`: plain calls match by name
    // (case-insensitively), constructor calls by owner; `own` comes first and ids are deduplicated.
    private fun callablesFor(
        t: JdbcTransaction,
        calls: List<CallResolver.Call>,
        own: List<CallResolver.Callable>
    ): List<CallResolver.Callable> {
        // Lower-cased to match the name_lower column; constructor owners below are matched exactly
        // as written.
        val names = calls.filter { !it.constructs }.map { it.name.lowercase() }.toSet()
        val constructed = calls.filter { it.constructs }.map { it.name }.toSet()
        // Large runs: one sequential scan over every callable symbol.
        if (names.size + constructed.size > FULL_SCAN_NAMES) {
            return getJdbc(t).query(
                "SELECT id, name, owner, kind, language FROM symbols WHERE callable = 1"
            ) { callable(it) }
        }
        val named = names.chunked(BATCH).flatMap { chunk ->
            getJdbc(t).query(
                "SELECT id, name, owner, kind, language FROM symbols " +
                    "WHERE name_lower IN (${marks(chunk)}) AND callable = 1",
                *chunk.toTypedArray()
            ) { callable(it) }
        }
        val constructors = constructed.chunked(BATCH).flatMap { chunk ->
            getJdbc(t).query(
                "SELECT id, name, owner, kind, language FROM symbols " +
                    "WHERE owner IN (${marks(chunk)}) AND kind = 'constructor' AND callable = 1",
                *chunk.toTypedArray()
            ) { callable(it) }
        }
        // `own` comes first, so distinctBy keeps its entry when the same id also came back from
        // the database.
        return (own + named + constructors).distinctBy { it.id }
    }

    private fun callable(r: ResultSet) = CallResolver.Callable(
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
        fromFile = files[r.getInt(1)].orEmpty(),
        name = r.getString(2),
        line = r.getInt(3),
        kind = r.getString(4),
        qualifier = r.getString(5),
        alias = r.getString(6),
        family = r.getString(7)
    )

    private fun insertLinks(t: JdbcTransaction, edges: List<FlowEdge>) {
        insertAll(t, LinksTable, LINK_COLUMNS, edges, true) { e ->
            arrayOf(
                typeEnumFromValue<CodeLinkKind>(e.kind), e.fromFile, e.fromName, e.fromOwner, e.fromFamily,
                e.toFile, e.toName, e.toOwner, e.toFamily, typeEnumFromValue<Confidence>(e.confidence)
            )
        }
    }

    // Re-resolves every file's recorded type references against current declarations and rewrites
    // the resolved edges. Returns how many references are still unresolved (across all files).
    private fun relinkTypes(t: JdbcTransaction): Int {
        val files = filesById(t)
        val inputs = typeInputs(t, null)
        val refs = getJdbc(t).query(
            "SELECT file_id, name, line, kind, qualifier, alias, family FROM type_refs"
        ) { typeRef(it, files) }
        val result = inputs.resolve(refs)
        // Every link is rebuilt from `result`, so all old rows go before the insert.
        TypeLinksTable.deleteAll()
        insertTypeLinks(t, result.links, inputs.ids)
        // The full refresh zeroes every file's count before rewriting the files that still
        // have unresolved references.
        getJdbc(t).execute("UPDATE files SET unresolved_types = 0")
        setCounts(t, "unresolved_types", result.unresolvedByPath.keys, result.unresolvedByPath)
        return result.unresolved
    }

    // Re-resolves only the files that could change: every file in `parsed` and every file whose
    // type references name or alias one of `names`. Returns the total number of still-unresolved
    // occurrences across the whole repository.
    private fun relinkTypes(t: JdbcTransaction, names: Set<String>, parsed: List<Int>): Int {
        // Each name is bound twice (name and alias), so 250 names fill 500 parameters, the same as
        // one BATCH.
        val referencing = names.chunked(250).flatMap { chunk ->
            getJdbc(t).query(
                "SELECT DISTINCT file_id FROM type_refs " +
                    "WHERE name IN (${marks(chunk)}) OR alias IN (${marks(chunk)})",
                *chunk.toTypedArray(), *chunk.toTypedArray()
            ) { it.getInt(1) }
        }
        // The set removes files that were both parsed and found by name, so none is deleted or
        // recounted twice.
        val fileIds = (parsed + referencing).toSet()
        val files = filesById(t, fileIds)
        fileIds.chunked(BATCH).forEach { chunk ->
            getJdbc(t).execute(
                "DELETE FROM type_links WHERE from_file IN (${chunk.joinToString(",")})"
            )
        }
        val refs = fileIds.chunked(BATCH).flatMap { chunk ->
            getJdbc(t).query(
                "SELECT file_id, name, line, kind, qualifier, alias, family FROM type_refs " +
                    "WHERE file_id IN (${chunk.joinToString(",")})"
            ) { typeRef(it, files) }
        }
        // Aliases are included so that declarations reached only through an alias are loaded too.
        val touched = refs.flatMap { listOfNotNull(it.name, it.alias) }.toSet()
        val inputs = typeInputs(t, touched)
        val result = inputs.resolve(refs)
        insertTypeLinks(t, result.links, inputs.ids)
        // Recount only the re-resolved files; everything else's stored count is still true.
        setCounts(t, "unresolved_types", files.values, result.unresolvedByPath)
        // A total over all files, because files outside `fileIds` keep their earlier counts.
        return total(t, "unresolved_types")
    }

    // The resolver's in-memory inputs: the indexed files that are not skipped and the declarations
    // whose lower-cased names are in `names` (every declaration when `names` is null or larger
    // than FULL_SCAN_NAMES).
    private fun typeInputs(t: JdbcTransaction, names: Set<String>?): TypeInputs {
        val ids = HashMap<String, Int>()
        val packages = HashMap<String, String>()
        val families = linkedMapOf<String, String?>()
        getJdbc(t).query(
            "SELECT id, path, language, package FROM files WHERE skipped IS NULL"
        ) { rs ->
            val path = rs.getString(2)
            val rowFamily = family(rs.getString(3))
            rs.getString(4)?.let { packages[path] = it }
            // Ids are keyed by family and path, so one path indexed under two families keeps a
            // separate id for each.
            ids["$rowFamily:$path"] = rs.getInt(1)
            // getOrPut stores the first family seen for a path; a later row for the same path with
            // a different family sets it to null, so null marks a path shared by files of more
            // than one family.
            if (families.getOrPut(path) { rowFamily } != rowFamily) families[path] = null
        }
        val from = "SELECT s.id, s.name, s.owner, f.path, s.callable, s.language, s.kind " +
            "FROM symbols s JOIN files f ON f.id = s.file_id WHERE s.kind <> 'element'"
        val declarations = if (names != null && names.size <= FULL_SCAN_NAMES) {
            // Lower-cased and deduplicated to match name_lower without binding the same value
            // twice.
            names.map { it.lowercase() }.distinct().chunked(BATCH).flatMap { chunk ->
                getJdbc(t).query(
                    "$from AND s.name_lower IN (${marks(chunk)})", *chunk.toTypedArray()
                ) { declaredType(it) }
            }
        } else {
            getJdbc(t).query(from) { declaredType(it) }
        }
        return TypeInputs(ids, families, packages, declarations)
    }

    private fun insertTypeLinks(t: JdbcTransaction, links: List<TypeLink>, ids: Map<String, Int>) {
        // Links are kept only when both keys are in `ids`, so `ids[tl.from]` and `ids[tl.to]` are
        // never null when written.
        insertAll(t, TypeLinksTable, TYPE_LINK_COLUMNS, links.filter { it.from in ids && it.to in ids }) { tl ->
            arrayOf(tl.from, ids[tl.from], tl.to, ids[tl.to], typeEnumFromValue<TypeRefKind>(tl.kind), tl.line, tl.confidence)
        }
    }

    // Writes each path's count (0 when it has none) into `column`, as one batch.
    private fun setCounts(t: JdbcTransaction, column: String, paths: Collection<String>, counts: Map<String, Int>) {
        // With no paths there is nothing to batch, so no statement is prepared.
        if (paths.isEmpty()) return
        getJdbc(t).prepareStatement("UPDATE files SET $column = ? WHERE path = ?").use { statement ->
            paths.forEach { path ->
                statement.setInt(1, counts[path] ?: 0)
                statement.setString(2, path)
                statement.addBatch()
            }
            statement.executeBatch()
        }
    }
}
