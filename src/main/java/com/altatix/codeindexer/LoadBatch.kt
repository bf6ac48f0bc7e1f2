/*
 * Bundles file rows paired with their parse results, other row lists, replaced strings and index
 * passes; bodies default to an empty map when not passed.
 */
package com.altatix.codeindexer

import com.altatix.sourceparser.ParsedSource

class LoadBatch(
    val parsed: List<Pair<FileRow, ParsedSource>>,
    val skipped: List<FileRow>,
    val touched: List<FileRow>,
    val replaced: List<String>,
    val passes: List<IndexPass>,
    /** body text per parsed source */
    val bodies: Map<ParsedSource, List<SymbolBody>> = emptyMap(),
)
