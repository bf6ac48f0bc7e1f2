package com.altatix.codeindexer

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SyntaxTree
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

/**
 * A pluggable indexing pass: it reads parsed files with [read] and persists its rows with [write].
 */
interface IndexPass {
    /** Extract this pass's slice from one parsed file. */
    fun read(path: String, language: Language, tree: SyntaxTree)

    /** Persist this pass's rows. */
    fun write(transaction: JdbcTransaction, files: IndexFiles)
}
