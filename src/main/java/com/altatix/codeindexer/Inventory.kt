package com.altatix.codeindexer

import com.altatix.git.GitIgnores
import com.altatix.sourceparser.Language
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

/** A file the index may read: [path] is relative to the root and '/' separated; [mtime] in milliseconds. */
data class InventoryEntry(
    val path: String,
    val absolute: Path,
    val size: Long,
    val mtime: Long,
    val language: Language,
)

/** The files of a tree, sorted by path; [truncated] when more than [Inventory.MAX_FILES] were found. */
class InventoryResult(
    val entries: List<InventoryEntry>,
    val truncated: Boolean,
)

/** Lists the files of a tree that the parser knows, leaving out `.git` and what .gitignore ignores. */
object Inventory {
    const val MAX_FILES = 50_000

    fun list(root: Path): InventoryResult {
        val ignores = GitIgnores(root)
        val found = ArrayList<InventoryEntry>()
        Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                if (dir == root) return FileVisitResult.CONTINUE
                val path = relative(root, dir)
                return if (dir.fileName.toString() == ".git" || ignores.ignored(path, true)) {
                    FileVisitResult.SKIP_SUBTREE
                } else {
                    FileVisitResult.CONTINUE
                }
            }

            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                if (attrs.isRegularFile) {
                    val path = relative(root, file)
                    if (!ignores.ignored(path)) entry(path, file, attrs)?.let(found::add)
                }
                return FileVisitResult.CONTINUE
            }

            // A folder or file that cannot be read is passed over.
            override fun visitFileFailed(file: Path, exc: IOException) = FileVisitResult.CONTINUE
        })
        found.sortBy { it.path }
        return InventoryResult(found.take(MAX_FILES), found.size > MAX_FILES)
    }

    /** The entry for one named [path], or null when it is gone, not a regular file, ignored or of no known language. */
    fun entry(root: Path, path: String, ignores: GitIgnores): InventoryEntry? {
        val file = root.resolve(path)
        val attrs = runCatching {
            Files.readAttributes(file, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        }.getOrNull() ?: return null
        val relative = relative(root, file)
        if (!attrs.isRegularFile || relative.split('/').contains(".git") || ignores.ignored(relative)) return null
        return entry(relative, file, attrs)
    }

    private fun entry(path: String, file: Path, attrs: BasicFileAttributes): InventoryEntry? {
        val language = Language.forPath(path) ?: return null
        return InventoryEntry(path, file, attrs.size(), attrs.lastModifiedTime().toMillis(), language)
    }

    private fun relative(root: Path, file: Path): String = root.relativize(file).joinToString("/")
}
