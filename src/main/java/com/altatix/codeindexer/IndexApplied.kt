package com.altatix.codeindexer

// The result of applying changes to the index: the unresolved count and the
// graph change, if any.
class IndexApplied(
    val unresolved: Int,
    val graph: GraphChange?,
)
