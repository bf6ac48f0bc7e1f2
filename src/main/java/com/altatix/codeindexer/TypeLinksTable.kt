/*
 * Defines the Exposed "type_links" table, where each row ties a named reference on one line of a
 * file to a target file and, optionally, a symbol id.
 */
package com.altatix.codeindexer

import org.jetbrains.exposed.v1.core.Table

object TypeLinksTable : Table("type_links") {
    val fromFile = integer("from_file").index()
    val line = integer("line")
    val name = varchar("name", 300)
    val kind = varchar("kind", 20)
    val toFile = integer("to_file").index()
    val toId = varchar("to_id", 32).nullable()
    val confidence = varchar("confidence", 30)
}
