/*
 * One symbol found in a source file, with its path and line span.
 */
package com.altatix.codeindexer

data class SymbolRow(
    val id: String,
    val path: String,
    val name: String,
    val owner: String,
    val kind: String,
    val callable: Boolean,
    val language: String,
    val startLine: Int,
    val endLine: Int,
    val signature: String,
    val snippet: String = "",
) {
    /**
     * A blank owner gives the bare name, so owner Foo with name bar gives Foo.bar.
     */
    val qualified: String get() = if (owner.isBlank()) name else "$owner.$name"
}
