package com.altatix.sourceparser

/** A source language the index knows: its id, the family calls and types resolve within, and its file endings. */
enum class Language(val id: String, val family: String, vararg val extensions: String) {
    JAVA("java", "java", ".java"),
    KOTLIN("kotlin", "kotlin", ".kt", ".kts"),
    PYTHON("python", "python", ".py"),
    GO("go", "go", ".go"),
    JAVASCRIPT("javascript", "js", ".js", ".jsx", ".mjs", ".cjs"),
    TYPESCRIPT("typescript", "js", ".ts", ".tsx"),
    HTML("html", "html", ".html", ".htm");

    companion object {
        private val byId = entries.associateBy { it.id }
        private val byExtension = entries.flatMap { l -> l.extensions.map { it to l } }.toMap()

        fun forId(id: String): Language? = byId[id]

        /** The language of a file, by its name's ending (case-insensitive), or null when none is known. */
        fun forPath(path: String): Language? {
            val name = path.substringAfterLast('/').lowercase()
            val dot = name.lastIndexOf('.')
            return if (dot < 0) null else byExtension[name.substring(dot)]
        }
    }
}
