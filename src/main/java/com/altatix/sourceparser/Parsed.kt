package com.altatix.sourceparser

import com.altatix.client.response.Parameter

/** What one file yields for the index. */
data class ParsedSource(
    val path: String,
    val language: Language,
    val pkg: String?,
    val hasError: Boolean,
    val symbols: List<ParsedSymbol>,
    val calls: List<ParsedCall>,
    val typeRefs: List<ParsedTypeRef>,
    val chunks: List<ParsedChunk>,
)

data class ParsedSymbol(
    val id: String,
    val path: String,
    val name: String,
    val owner: String,
    val kind: String,
    val callable: Boolean,
    val language: String,
    val startLine: Int,
    val endLine: Int,
    val signature: String,
    val snippet: String,
    val parameters: List<Parameter>,
    val blocks: List<ParsedBlock>,
)

/** A control block (if, for, while, switch/when, try ...) inside a callable. */
data class ParsedBlock(
    val kind: String,
    val startLine: Int,
    val endLine: Int,
)

data class ParsedCall(
    val callerId: String,
    val name: String,
    val receiver: String?,
    val receiverType: String?,
    val arguments: String,
    val line: Int,
    val constructs: Boolean,
    val family: String,
)

/** An import (kind `import`) or a use of a type name. */
data class ParsedTypeRef(
    val name: String,
    val line: Int,
    val kind: String,
    val qualifier: String?,
    val alias: String?,
    val family: String,
)

/** What search indexes: a callable, a type's head, or (symbolId null, kind `file`) lines outside every symbol. */
data class ParsedChunk(
    val id: String,
    val path: String,
    val symbolId: String?,
    val symbolName: String?,
    val kind: String,
    val startLine: Int,
    val endLine: Int,
    val text: String,
)
