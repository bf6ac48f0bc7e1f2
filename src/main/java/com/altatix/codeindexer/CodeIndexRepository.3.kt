package com.altatix.codeindexer

import com.altatix.client.response.FlowEdge
import com.altatix.sqlite.execute
import com.altatix.sqlite.jdbc
import com.altatix.sqlite.query
import java.sql.ResultSet
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.deleteAll

class CodeIndexRepository {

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
  private fun declaration(r: ResultSet): Declaration =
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
    val kept = { d: Declaration -> d.callable == callable }
    // A declaration moved to another file, owner, kind or language gets a new key, so it counts as
    // both removed and added. Declarations sharing one key collapse to the last in the list.
    val key = { d: Declaration -> "${d.path}|${d.owner}|${d.name}|${d.kind}|${d.language}" }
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
    ) { callableRow(it) }
    val calls = jdbc.query(
      "SELECT caller_id, file_id, name, receiver, receiver_type, arguments, line, constructs, family " +
        "FROM calls",
    ) { callRow(files, it) }
    val types = typeInputs(null)
    val refs = jdbc.query(
      "SELECT file_id, name, line, kind, qualifier, alias, family FROM type_refs",
    ) { typeRefRow(files, it) }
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
      ) { ownCallableRow(it) }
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
      ) { callRow(files, it) }
    }
    val result = CallResolver.resolve(callablesFor(calls, own), calls)
    insertLinks(result.edges)
    // All relinked files are passed, not only those with unresolved calls, because no blanket
    // zeroing happens on this path.
    setCounts("unresolved_calls", files.values, result.unresolvedByPath)
    // The total is summed over all files, not just the relinked ones.
    return Relinked(callers, result.edges, total("unresolved_calls"))
  }

  private class Relinked(val callers: Set<String>, val edges: List<FlowEdge>, val unresolved: Int)
}
