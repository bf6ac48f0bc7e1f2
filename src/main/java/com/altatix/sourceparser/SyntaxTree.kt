package com.altatix.sourceparser

import org.treesitter.TSNode
import org.treesitter.TSTree

/** A parsed file: the tree-sitter tree and the text it was parsed from. Valid only during the parse. */
class SyntaxTree internal constructor(val tree: TSTree, val source: String, private val bytes: ByteArray) {
    val root: TSNode get() = tree.rootNode

    /** The source text of [node]. */
    fun text(node: TSNode): String = text(node.startByte, node.endByte)

    // tree-sitter offsets count UTF-8 bytes.
    internal fun text(from: Int, to: Int): String = String(bytes, from, to - from, Charsets.UTF_8)
}
