package com.altatix.codeindexer

import com.altatix.client.response.FlowEdge
import com.altatix.sqlite.jdbc
import com.altatix.sqlite.query
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.upsert

class CodeIndexRepository {

  /** Outcome of relinking calls: the callers touched, their edges and the calls left unresolved. */
  private class Relinked(
    val callers: Set<String>,
    val edges: List<FlowEdge>,
    val unresolved: Int,
  )

  // --- Meta ---------------------------------------------------------------------------------

  fun metaAll(): Map<String, String> = read {
    MetaTable.selectAll().associate { it[MetaTable.key] to it[MetaTable.value] }
  }

  /** Upserts [values] into the key/value meta table. */
  fun putMeta(values: Map<String, String>) = write {
    values.forEach { (key, value) ->
      MetaTable.upsert {
        it[MetaTable.key] = key
        it[MetaTable.value] = value
      }
    }
  }

  // --- Apply changes ------------------------------------------------------------------------

  /** Turns a batch of file changes into index rows and relinks the edges they could affect. */
  fun apply(
    changes: IndexChanges,
    passes: List<IndexPass>,
    lap: (String) -> Unit = {},
  ): IndexApplied = write {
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
}
