/*
 * One type reference at a file line, with an optional qualifier and alias.
 */
package com.altatix.codeindexer

data class TypeRefRow(
    val path: String,
    val name: String,
    val line: Int,
    val kind: String,
    val qualifier: String?,
    val alias: String?,
    val family: String,
)
