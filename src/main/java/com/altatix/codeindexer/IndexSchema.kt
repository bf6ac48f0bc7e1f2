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
     * it and each extension's tables and version, so bumping it changes them too.
     */
    const val VERSION = 6

    /** The default schema: the core index tables only. */
    val schema: SqliteDatabase.Schema = schema(emptyList())

    /**
     * The schema for a build that enables [extensions]: the core index tables plus each extension's
     * tables. With extensions, the version is a hash of [VERSION] and each extension's tables and version.
     */
    fun schema(extensions: List<IndexExtension>): SqliteDatabase.Schema {
        // Extension sets with the same version total still differ, while the core alone stays at VERSION.
        val version = if (extensions.isEmpty()) VERSION else listOf(VERSION, extensions.map { it.tables.map(Table::tableName) to it.version }).hashCode()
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
