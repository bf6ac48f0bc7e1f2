package com.altatix.codeindexer

import com.altatix.sourceparser.ParsedSource

// A set of changes handed to the index.
//
// `parsed` holds the file rows ready to insert together with their parse results;
// `touched` is the subset edited since it was last read.
data class IndexChanges(
    val parsed: List<Pair<FileRow, ParsedSource>>,
    val touched: List<FileRow>,
    val skipped: List<FileRow>,
    val removed: Collection<String>,
    val meta: Map<String, String>,
    // True when `parsed` covers every source file, not just a subset.
    val everything: Boolean = false
)
