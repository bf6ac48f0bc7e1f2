package com.altatix.codeindexer

// A row from the `files` table.
data class FileRow(
    val path: String,
    val language: String,
    val size: Long,
    val mtime: Long,
    val hash: String,
    val lines: Int,
    val skipped: String?,
    val hasError: Boolean = false,
    val pkg: String? = null,
)
