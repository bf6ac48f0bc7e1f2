package com.altatix.codeindexer

// A call that constructs an instance of [name]: its language family, the calling callable and the line.
data class Construction(
    val name: String,
    val family: String,
    val callerId: String,
    val line: Int,
)
