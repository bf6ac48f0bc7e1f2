/*
 * Defines the Exposed "type_refs" table, which holds type references per file id and has separate
 * non-unique indexes on name and on alias, so either column can drive a lookup.
 */
package com.altatix.codeindexer

import org.jetbrains.exposed.v1.core.Table

object TypeRefsTable : Table("type_refs") {
    val fileId = integer("file_id").index()
    val name = varchar("name", 300)
    val line = integer("line")
    val kind = varchar("kind", 20)
    val qualifier = varchar("qualifier", 1024).nullable()
    val alias = varchar("alias", 300).nullable()
    val family = varchar("family", 20)

    init {
        index("type_refs_name", false, name)
        index("type_refs_alias", false, alias)
    }
}
