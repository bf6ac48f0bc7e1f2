package com.altatix.codeindexer

// One declaration the callgraph can link a reference against by name.
data class Declaration(
    val id: String,
    val name: String,
    val owner: String,
    val path: String,
    val callable: Boolean,
    val family: String,
    // The declaration's kind; empty when none was given.
    val kind: String = "",
)
