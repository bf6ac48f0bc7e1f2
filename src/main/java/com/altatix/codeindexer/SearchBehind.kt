/*
 * Holds an optional base and a set of paths, and converts them to and from JSON text.
 */
package com.altatix.codeindexer

import com.altatix.client.Json

data class SearchBehind(
    val base: String? = null,
    val paths: Set<String> = emptySet(),
) {
    fun encode(): String = Json.write(this)

    companion object {
        fun decode(text: String?): SearchBehind? {
            if (text.isNullOrBlank()) return null
            // Blank or malformed text gives null instead of an exception.
            return runCatching { Json.mapper.readValue(text, SearchBehind::class.java) }.getOrNull()
        }
    }
}
