/*
 * Holds one chunk of a file's text with its path, line range, kind, language and optional symbol
 * id and name.
 */
package com.altatix.codeindexer

data class ChunkRow(
    val id: String,
    val path: String,
    val startLine: Int,
    val endLine: Int,
    val symbolId: String?,
    val symbolName: String?,
    val kind: String,
    val language: String,
    val text: String,
)
