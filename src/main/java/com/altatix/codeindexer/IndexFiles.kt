package com.altatix.codeindexer

// What a parse pass replaced: the replaced paths, their file ids, and a live
// lookup from path to file id.
class IndexFiles(
    val replaced: Collection<String>,
    val replacedIds: Collection<Int>,
    private val ids: (String) -> Int?,
) {
    /**
     * Asks the lookup on every call rather than caching, so null means no id for that path now.
     */
    fun id(path: String): Int? = ids(path)
}
