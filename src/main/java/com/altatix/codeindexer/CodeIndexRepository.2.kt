package com.altatix.codeindexer

import com.altatix.sourceparser.ParsedSource
import com.altatix.sqlite.SqliteDatabase
import com.altatix.sqlite.execute
import com.altatix.sqlite.insertAll
import com.altatix.sqlite.jdbc
import com.altatix.sqlite.query

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

class CodeIndexRepository(private val db: SqliteDatabase) {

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
    tx.insertAll(SymbolsTable, SYMBOL_COLUMNS, symbols) { (fid, s) ->
      arrayOf(fid, s.kind.dbName, s.name, s.fqn, s.parentFqn, s.signature, s.modifiers, s.annotations, s.supertypes, 0, s.startLine, s.endLine, s.pkg, s.visibility)
    }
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
      val (fid, s) = symbols[i]
      val b = encoded[i]
      arrayOf(fid, s.fqn, b.schemaVersion, b.outlineYaml, b.code, b.codeText, b.depsJson, b.docComment, b.noise, b.classKind, b.generics)
    }
    tx.insertAll(CallsTable, CALL_COLUMNS, parsed.flatMap { (f, src) -> val fid = ids.assign(f.path); src.calls.map { fid to it } }) { (fid, c) ->
      arrayOf(fid, c.callerFqn, c.calleeName, c.calleePath, c.receiver, c.line, c.kind.dbName)
    }
    tx.insertAll(TypeRefsTable, TYPE_REF_COLUMNS, parsed.flatMap { (f, src) -> val fid = ids.assign(f.path); src.typeRefs.map { fid to it } }) { (fid, r) ->
      arrayOf(fid, r.fromFqn, r.toName, r.toPath, r.useKind.dbName, r.line)
    }
  }

  fun beginLoad(id: String, meta: Map<String, String>) = db.write {
    exec("DROP TABLE IF EXISTS $FTS_CODE_BODIES")
    exec("DROP TABLE IF EXISTS $FTS_SYMBOLS")
    FTS_TABLES.forEachIndexed { gi, def ->
      exec("CREATE TABLE ${def.tables[gi]} (dummy INTEGER PRIMARY KEY)")
      exec(def.ddl(gi))
    }
    // The FTS state stays "building" until `load` sets it to 'fts'.
    setMeta(this, META_GENERATION, id); setMeta(this, META_FTS_STATE, "building")
    // Caller meta is written last, so it overrides the keys set above.
    meta.forEach { (k, v) -> setMeta(this, k, v) }
  }

  /** Runs the load of [batches] in one write transaction and returns its timings. */
  fun load(batches: List<LoadBatch>, written: Int, searchable: () -> Unit = {}): LoadTimes = db.write {
    record(batches)
    ftsRebuildStem(FTS_TABLES[2], FTS_SOURCE_TABLES[2], written, removeStopwords = false)
    val modulesMs = timed { ftsRebuild(FTS_TABLES[3], FTS_SOURCE_TABLES[3], written) }
    val symbolsMs = timed { ftsSymbolRebuild(written) }
    val codebodiesMs = timed { ftsRebuildStem(FTS_TABLES[1], FTS_SOURCE_TABLES[1], written, removeStopwords = false) }
    // The `searchable` callback runs after all FTS rebuilds but before the state becomes 'fts'.
    searchable()
    exec("UPDATE $META_TABLE SET value = 'fts' WHERE key = '$META_FTS_STATE'")
    // The drop happens only after the state has moved to 'fts'.
    val dropMs = timed { ftsDrop() }
    LoadTimes(modulesMs, symbolsMs, codebodiesMs, dropMs)
  }

  /** Finishes the load in one write transaction and returns the count that transaction yields. */
  fun finishLoad(removed: Collection<String>, passes: List<IndexPass>, meta: Map<String, String>, lap: (String) -> Unit = {}): Int =
    db.write {
      // Removals are applied first, and all steps share one transaction. The removal count is
      // returned once the rest has finished.
      val filesRemoved = applyRemovals(removed)
      finalizeModulesInTx(this)
      lap("modules")
      finalizeVisibilityInTx(this)
      lap("visibility")
      finalizeResolveAndLinkInTx(this)
      lap("resolve+link")
      finalizeDeadCodeInTx(this)
      lap("dead-code")
      setMeta(this, META_SCHEMA_VERSION, SCHEMA_VERSION)
      setMeta(this, META_INDEXED_AT, timestamp())
      // Passes are stored lowercase and comma-joined. For example, passes named A and B give
      // "a,b".
      setMeta(this, META_PASSES, passes.joinToString(",") { it.name.lowercase() })
      setMeta(this, META_INDEXER_VERSION, Version.id)
      // Caller meta goes last and overrides any key set above.
      meta.forEach { (k, v) -> setMeta(this, k, v) }
      filesRemoved
    }

  private fun JdbcTransaction.emptyForLoad(keepIndexTables: Set<String> = emptySet()): List<String> {
    // A 128 MB page cache for the bulk wipe and reload.
    jdbc.createStatement().use { it.execute("PRAGMA cache_size = -131072") }
    // Every table except the meta table gets emptied.
    val tables = query(
      jdbc,
      "SELECT name FROM sqlite_master WHERE type = 'table' AND name <> ? AND name NOT LIKE 'sqlite_%'",
      MetaTable.tableName,
    ) { rs -> rs.getString(1) }
    // Every index except those on a kept table (or the meta table) gets dropped; its SQL is returned for recreation.
    val removedIndexSql = query(
      jdbc,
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

  /** Checkpoints the database. */
  fun settle() {
    db.checkpoint()
  }

  /** Updates the stored metadata of [rows]. */
  fun touch(rows: List<FileRow>) {
    if (rows.isEmpty()) return
    db.write { touchFiles(rows) }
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
        execute(jdbc, "DELETE FROM \"${t.tableName}\" WHERE file_id IN ($list)")
      }
    }
  }

  companion object {
    /**
     * `first` throws if the table has no column with that name. The lists below are resolved when
     * the companion object initialises.
     */
    private fun c(table: Table, name: String): Column<*> =
        table.columns.first { it.name == name }

    private val SYMBOL_COLUMNS = listOf(
      SymbolsTable.fileId, SymbolsTable.kind, SymbolsTable.name, SymbolsTable.fqn, SymbolsTable.parentFqn,
      SymbolsTable.signature, SymbolsTable.modifiers, SymbolsTable.annotations, SymbolsTable.supertypes,
      SymbolsTable.isTest, SymbolsTable.startLine, SymbolsTable.endLine, SymbolsTable.pkg, SymbolsTable.visibility,
    )
    private val BODY_COLUMNS = listOf(
      c(SymbolBodiesTable, "file_id"), c(SymbolBodiesTable, "fqn"), c(SymbolBodiesTable, "schema_version"),
      c(SymbolBodiesTable, "outline_yaml"), c(SymbolBodiesTable, "code"), c(SymbolBodiesTable, "code_text"),
      c(SymbolBodiesTable, "deps_json"), c(SymbolBodiesTable, "doc_comment"), c(SymbolBodiesTable, "is_noise"),
      c(SymbolBodiesTable, "class_kind"), c(SymbolBodiesTable, "generics"),
    )
    private val CALL_COLUMNS = listOf(
      c(CallsTable, "file_id"), c(CallsTable, "caller_fqn"), c(CallsTable, "callee_name"),
      c(CallsTable, "callee_path"), c(CallsTable, "receiver"), c(CallsTable, "line"), c(CallsTable, "kind"),
    )
    private val TYPE_REF_COLUMNS = listOf(
      c(TypeRefsTable, "file_id"), c(TypeRefsTable, "from_fqn"), c(TypeRefsTable, "to_name"),
      c(TypeRefsTable, "to_path"), c(TypeRefsTable, "use_kind"), c(TypeRefsTable, "line"),
    )
  }
}
