/*
 * Declares the meta table, which holds one text value per unique key.
 */
package com.altatix.codeindexer

import org.jetbrains.exposed.v1.core.Table

/* ---------------- tables ---------------- */

/** Key/value bookkeeping. */
object MetaTable : Table("meta") {
    /**
     * Keys are limited to 100 characters.
     */
    val key = varchar("key", 100)
    val value = text("value")
    override val primaryKey = PrimaryKey(key)
}
