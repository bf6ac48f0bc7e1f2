package com.altatix.client.response

/** A callable in the call graph. */
data class FlowNode(
    val id: String,
    val label: String,
    val owner: String,
    val language: String,
    val path: String,
    val startLine: Int,
    val endLine: Int,
    val snippet: String,
)
