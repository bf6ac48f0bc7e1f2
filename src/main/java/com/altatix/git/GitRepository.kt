package com.altatix.git

import java.io.Closeable
import java.nio.file.Path
import org.eclipse.jgit.diff.DiffEntry
import org.eclipse.jgit.diff.DiffFormatter
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.eclipse.jgit.treewalk.CanonicalTreeParser
import org.eclipse.jgit.treewalk.EmptyTreeIterator
import org.eclipse.jgit.util.io.DisabledOutputStream

/** The git repository that holds a folder, read through JGit. */
class GitRepository private constructor(private val repository: Repository, private val root: Path) : Closeable {

    /** The paths, relative to the root, touched by the last [commits] commits, newest first, each once. */
    fun recentlyChanged(commits: Int): List<String> {
        val head = repository.resolve("HEAD") ?: return emptyList()
        // The root's place in the work tree, so paths outside it are left out and the rest made relative.
        val prefix = repository.workTree.toPath().toRealPath().relativize(root.toRealPath()).toString()
            .replace('\\', '/').let { if (it.isEmpty()) "" else "$it/" }
        val paths = LinkedHashSet<String>()
        RevWalk(repository).use { walk ->
            DiffFormatter(DisabledOutputStream.INSTANCE).use { diff ->
                diff.setRepository(repository)
                walk.markStart(walk.parseCommit(head))
                for (commit in walk.take(commits)) {
                    val parent = commit.parents.firstOrNull()?.let { walk.parseCommit(it).tree }
                    val entries = if (parent == null) {
                        diff.scan(EmptyTreeIterator(), CanonicalTreeParser(null, walk.objectReader, commit.tree))
                    } else {
                        diff.scan(parent, commit.tree)
                    }
                    for (entry in entries) {
                        val path = if (entry.changeType == DiffEntry.ChangeType.DELETE) entry.oldPath else entry.newPath
                        if (path.startsWith(prefix)) paths.add(path.removePrefix(prefix))
                    }
                }
            }
        }
        return paths.toList()
    }

    override fun close() = repository.close()

    companion object {
        /** The repository that holds [root], or null when it is in none. */
        fun find(root: Path): GitRepository? {
            val builder = FileRepositoryBuilder().findGitDir(root.toFile())
            if (builder.gitDir == null) return null
            return GitRepository(builder.setMustExist(true).build(), root)
        }
    }
}
