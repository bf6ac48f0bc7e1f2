package com.altatix.client.response

/** A callable's parameter and its declared type, if any. */
data class Parameter(
    val name: String,
    val type: String?,
)
