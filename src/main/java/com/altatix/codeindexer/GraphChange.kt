package com.altatix.codeindexer

import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode

// What one parse pass changed in the graph: the files, the nodes, the relinked
// set and the edges.
class GraphChange(
    val files: Set<String>,
    val nodes: List<FlowNode>,
    val relinked: Set<String>,
    val edges: List<FlowEdge>,
)
