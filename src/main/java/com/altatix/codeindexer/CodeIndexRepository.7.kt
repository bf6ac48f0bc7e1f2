package com.altatix.codeindexer

import com.altatix.client.Json
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.TypeLink
import com.altatix.sourceparser.ParsedCall
import com.altatix.sourceparser.ParsedSymbol
import com.altatix.sourceparser.ParsedTypeRef
import com.altatix.sqlite.jdbc
import com.altatix.sqlite.query
import java.sql.ResultSet

import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.deleteAll
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.upsert

class CodeIndexRepository {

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
        arrayOf(e.id, e.from, e.to, e.type, e.label, e.confidence, e.line)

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
}
