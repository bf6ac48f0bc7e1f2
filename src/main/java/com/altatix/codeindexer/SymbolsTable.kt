/*
 * Defines the Exposed "symbols" table, which stores one row per symbol keyed by a 32-character id
 * and tied to a file by an integer id.
 */
package com.altatix.codeindexer

import org.jetbrains.exposed.v1.core.Table

object SymbolsTable : Table("symbols") {
    val id = varchar("id", 32)
    val fileId = integer("file_id").index()
    val name = varchar("name", 300)
    val nameLower = varchar("name_lower", 300)
    val owner = varchar("owner", 300)
    val kind = varchar("kind", 20)
    val callable = bool("callable")
    val language = varchar("language", 20)
    val startLine = integer("start_line")
    val endLine = integer("end_line")
    val signature = text("signature")

    override val primaryKey = PrimaryKey(id)

    const val NAMES = "symbols_names"
    init {
        // This index is not unique, and its column order lets lookups filter on name_lower alone,
        // on name_lower with language, or on all three columns.
        index(NAMES, false, nameLower, language, kind)
        index("symbols_owner", false, owner)
    }
}
