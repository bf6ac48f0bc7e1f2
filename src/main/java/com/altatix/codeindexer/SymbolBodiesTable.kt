/*
 * Table of symbol bodies keyed by an id of at most 32 characters, with the file id indexed for
 * per-file lookups.
 */
package com.altatix.codeindexer

import org.jetbrains.exposed.v1.core.Table

object SymbolBodiesTable : Table("symbol_bodies") {
    val id = varchar("id", 32)
    val fileId = integer("file_id").index()
    val snippet = text("snippet")
    val parameters = text("parameters")
    val blocks = text("blocks")

    override val primaryKey = PrimaryKey(id)
}
