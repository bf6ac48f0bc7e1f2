package com.altatix.codeindexer

import com.altatix.client.response.TypeLink

/** Result of type resolution. */
data class TypeResolution(
    val links: List<TypeLink>,
    val unresolved: Int,
    /**
     * Unresolved counts keyed by file path.
     */
    val unresolvedByPath: Map<String, Int> = emptyMap(),
)
