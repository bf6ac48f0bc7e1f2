package com.altatix.codeindexer

/** Time spent loading: [rowsMs] reading the rows, then [waitedMs] waiting. */
class LoadTimes(
    val rowsMs: Long,
    val waitedMs: Long,
)
