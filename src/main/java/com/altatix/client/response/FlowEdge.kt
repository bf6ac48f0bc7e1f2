package com.altatix.client.response

/** A link of the call graph: a call, or the data a call passes. */
data class FlowEdge(
    val id: String,
    val from: String,
    val to: String,
    val relation: String,
    val label: String,
    val confidence: String,
    val line: Int,
)
