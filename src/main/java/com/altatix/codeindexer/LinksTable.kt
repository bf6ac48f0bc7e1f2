package com.altatix.codeindexer

import org.jetbrains.exposed.v1.core.Table

/** The call graph's links: one row per call or data edge between two callables. */
object LinksTable : Table("links") {
    val id = varchar("id", 40)
    /**
     * Indexed so a caller's outgoing links can be found and deleted by its id.
     */
    val fromId = varchar("from_id", 32).index()
    val toId = varchar("to_id", 32)
    val type = varchar("type", 20)
    val label = varchar("label", 300)
    val confidence = varchar("confidence", 30)
    val line = integer("line")

    override val primaryKey = PrimaryKey(id)
}
