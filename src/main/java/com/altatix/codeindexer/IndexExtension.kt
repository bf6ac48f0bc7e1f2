package com.altatix.codeindexer

import org.jetbrains.exposed.v1.core.Table

// Something a plugin hands the indexer: the tables it writes to and the pass
// that keeps them correct.
interface IndexExtension {
    val tables: List<Table>

    // Version of the extension's table layout.
    val version: Int

    /**
     * A function, so each call may build a fresh pass.
     */
    fun pass(): IndexPass
}
