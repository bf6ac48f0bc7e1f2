package com.altatix.sourceparser

import java.util.concurrent.ConcurrentHashMap
import org.treesitter.TSLanguage
import org.treesitter.TreeSitterGo
import org.treesitter.TreeSitterJava
import org.treesitter.TreeSitterJavascript
import org.treesitter.TreeSitterKotlin
import org.treesitter.TreeSitterPython
import org.treesitter.TreeSitterTypescript

/** The tree-sitter grammars bundled with the library, loaded once each. */
object Grammars {
    private val loaded = ConcurrentHashMap<String, Result<TSLanguage>>()

    /** Loads the grammar of each asked language; returns, for each one that has none or fails to load, why. */
    fun ensure(languages: Set<String>): Map<String, String> =
        languages.mapNotNull { id -> load(id).exceptionOrNull()?.let { id to (it.message ?: it::class.java.simpleName) } }.toMap()

    internal fun grammar(language: Language): TSLanguage = load(language.id).getOrThrow()

    private fun load(id: String): Result<TSLanguage> = loaded.computeIfAbsent(id) {
        val make: (() -> TSLanguage)? = when (id) {
            "java" -> ::TreeSitterJava
            "kotlin" -> ::TreeSitterKotlin
            "python" -> ::TreeSitterPython
            "go" -> ::TreeSitterGo
            "javascript" -> ::TreeSitterJavascript
            "typescript" -> ::TreeSitterTypescript
            else -> null
        }
        if (make == null) {
            Result.failure(IllegalStateException("No grammar for $id"))
        } else {
            // A missing native library is an Error, not an Exception.
            try {
                Result.success(make())
            } catch (e: Throwable) {
                Result.failure(IllegalStateException("The $id grammar did not load: ${e.message ?: e::class.java.simpleName}"))
            }
        }
    }
}
