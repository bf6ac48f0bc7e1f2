package com.altatix.client.response

/** A type reference in file [from] resolved to the file [to] and, where known, the symbol [toId]. */
data class TypeLink(
    val from: String,
    val line: Int,
    val name: String,
    val kind: String,
    val to: String,
    val toId: String?,
    val confidence: String,
)
