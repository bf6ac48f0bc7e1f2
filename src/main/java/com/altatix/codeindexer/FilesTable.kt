package com.altatix.codeindexer

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table

/**
 * One row per indexed file.
 *
 * `has_error` marks a file the parser couldn't read fully, so it isn't
 * mistaken for a clean one.
 */
object FilesTable : Table("files") {
    val id = integer("id").autoIncrement()
    /**
     * Unique, so each path has at most one row; inserting a path that is already indexed fails
     * rather than adding a second row.
     */
    val path = varchar("path", 1024).uniqueIndex()
    val language = varchar("language", 20)
    val size = long("size")
    val mtime = long("mtime")
    val hash = varchar("hash", 64)
    val lines = integer("lines")
    val skipped = varchar("skipped", 200).nullable()
    /**
     * Defaults to false, so a row written without it reads as fully parsed.
     */
    val hasError = bool("has_error").default(false)
    // The file's declared package; null when the file has no package line.
    val pkg = varchar("package", 500).nullable()
    // Counts of names this file referenced that could not be resolved.
    val unresolvedCalls = integer("unresolved_calls").default(0)
    val unresolvedTypes = integer("unresolved_types").default(0)
    override val primaryKey = PrimaryKey(id)
}
