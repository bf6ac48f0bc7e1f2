package com.altatix.git

import java.nio.file.Files
import java.nio.file.Path
import org.eclipse.jgit.ignore.IgnoreNode

/**
 * The .gitignore rules under [root], with `.git/info/exclude`, answering for paths relative to
 * [root]. Each folder's rules are read once, when first asked.
 */
class GitIgnores(private val root: Path) {
    private val nodes = HashMap<String, IgnoreNode?>()

    /** Whether [path] ('/' separated, relative to the root), or a folder above it, is ignored. */
    fun ignored(path: String, directory: Boolean = false): Boolean {
        val parts = path.split('/').filter { it.isNotEmpty() }
        // Git does not look into an ignored folder, so a folder above the path decides first.
        for (end in 1 until parts.size) {
            if (matches(parts.subList(0, end), true)) return true
        }
        return parts.isNotEmpty() && matches(parts, directory)
    }

    /** The rules of the nearest folder that has an opinion on [parts], from the deepest up. */
    @Synchronized
    private fun matches(parts: List<String>, directory: Boolean): Boolean {
        for (depth in parts.size - 1 downTo 0) {
            val folder = parts.subList(0, depth).joinToString("/")
            val relative = parts.subList(depth, parts.size).joinToString("/")
            val node = nodes.getOrPut(folder) { read(root.resolve(folder).resolve(".gitignore")) }
            when (node?.isIgnored(relative, directory)) {
                IgnoreNode.MatchResult.IGNORED -> return true
                IgnoreNode.MatchResult.NOT_IGNORED -> return false
                else -> {}
            }
        }
        val exclude = nodes.getOrPut(EXCLUDE) { read(root.resolve(".git/info/exclude")) }
        return exclude?.isIgnored(parts.joinToString("/"), directory) == IgnoreNode.MatchResult.IGNORED
    }

    private fun read(file: Path): IgnoreNode? {
        if (!Files.isRegularFile(file)) return null
        return IgnoreNode().apply { Files.newInputStream(file).use { parse(it) } }
    }

    private companion object {
        const val EXCLUDE = "\u0000exclude"
    }
}
