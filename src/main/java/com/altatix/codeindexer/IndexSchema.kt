package com.altatix.codeindexer

import com.altatix.sqlite.SqliteDatabase
import org.jetbrains.exposed.v1.core.Table

/**
 * The index's schema.
 *
 * - [VERSION] is the version of the core index schema (files, symbols, calls, links, etc.).
 * - [schema] is the core schema without extensions.
 */
object IndexSchema {
    /**
     * Only the extension-free schema reports this value; builds with extensions derive theirs from
     * 6000 plus extension versions, so bumping it leaves them unchanged.
     */
    const val VERSION = 6

    /** The default schema: the core index tables only. */
    val schema: SqliteDatabase.Schema = schema(emptyList())

    /**
     * The schema for a build that enables [extensions]: the core index tables plus each extension's
     * tables. With extensions, the version is 6000 plus the sum of the extensions' versions.
     */
    fun schema(extensions: List<IndexExtension>): SqliteDatabase.Schema {
        // Extensions at versions 1 and 2 give 6003, while the core alone stays at VERSION.
        val version = if (extensions.isEmpty()) VERSION else 6000 + extensions.sumOf { it.version }
        val tables: List<Table> = listOf(
            FilesTable,
            SymbolsTable,
            SymbolBodiesTable,
            CallsTable,
            LinksTable,
            TypeRefsTable,
            TypeLinksTable,
            MetaTable,
        ) + extensions.flatMap { it.tables }
        return SqliteDatabase.Schema(version, tables, resetOnVersionChange = true)
    }
}
