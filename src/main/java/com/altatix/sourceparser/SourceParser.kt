package com.altatix.sourceparser

import java.security.MessageDigest
import java.util.HexFormat
import org.treesitter.TSInputEncoding
import org.treesitter.TSParser
import org.treesitter.TSReader

object SourceParser {
    /** Parses [source], hands the tree to [read], then extracts what the index stores. */
    fun parse(path: String, language: Language, source: String, read: (Language, SyntaxTree) -> Unit): ParsedSource {
        val grammar = Grammars.grammar(language)
        val bytes = source.toByteArray(Charsets.UTF_8)
        // One parser per call: parsers are not thread-safe, and a tree outlives its parser.
        val tree = TSParser().use { parser ->
            parser.setLanguage(grammar)
            // The first argument is the buffer the reader fills.
            parser.parse(ByteArray(64 * 1024), null, TSReader { buffer, offset, _ ->
                val n = (bytes.size - offset).coerceIn(0, buffer.size)
                System.arraycopy(bytes, offset, buffer, 0, n)
                n
            }, TSInputEncoding.TSInputEncodingUTF8)
        } ?: error("tree-sitter gave no tree")
        return tree.use {
            val syntax = SyntaxTree(tree, source, bytes)
            read(language, syntax)
            try {
                Extractor(path, language, syntax).extract()
            } catch (e: StackOverflowError) {
                // Type names are read recursively; callers keep a file that fails with an Exception as a skipped row.
                throw IllegalStateException("Nested too deeply to extract", e)
            }
        }
    }

    /** 32 hex characters of the text's SHA-256. */
    fun stableId(text: String): String =
        HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)), 0, 16)
}
