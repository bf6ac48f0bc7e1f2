package com.altatix.codeindexer

/** Receives progress callbacks during an indexing run. */
fun interface IndexProgress {
    /** Reports that [phase] has reached item [done] of [total]. */
    fun report(phase: String, done: Int, total: Int)
}
