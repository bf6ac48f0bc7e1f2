/*
 * Records file paths and search words only while listening, then uses them in a batch to reorder
 * inventory entries. file and search add to two concurrent queues after listen(true);
 * listen(false) stops recording and empties both queues. take drains the queues into an Asked
 * snapshot with duplicates removed, and order ranks entries against that snapshot.
 */
package com.altatix.codeindexer

import java.util.concurrent.ConcurrentLinkedQueue

class ReadFirst {
    class Asked(val files: Set<String>, val words: Set<String>) {
        val isEmpty get() = files.isEmpty() && words.isEmpty()
    }

    @Volatile
    private var listening = false

    private val files = ConcurrentLinkedQueue<String>()
    private val words = ConcurrentLinkedQueue<String>()

    fun file(path: String) {
        if (listening && path.isNotBlank()) files.add(path)
    }

    fun search(query: String) {
        if (!listening) return
        // Splits the query into runs of letters, digits and underscores: "io.Json" gives "io" and
        // "json", and only "json" is kept because it has at least 3 characters.
        WORDS.findAll(query)
            .map { it.value.lowercase() }.filter { it.length >= SHORTEST_WORD }
            .forEach { words.add(it) }
    }

    internal fun listen(on: Boolean) {
        listening = on
        if (!on) {
            files.clear()
            words.clear()
        }
    }

    internal fun take(): Asked {
        val f = LinkedHashSet<String>()
        val w = LinkedHashSet<String>()
        // Polls until the queue returns null, so items added during the drain fall into this batch
        // or the next.
        while (true) f.add(files.poll() ?: break)
        while (true) w.add(words.poll() ?: break)
        return Asked(f, w)
    }

    internal fun order(rest: List<InventoryEntry>, asked: Asked): List<InventoryEntry> {
        if (asked.isEmpty || rest.isEmpty()) return rest
        // A folder is the text before the last slash, or empty without one, so a top-level asked
        // file puts every top-level entry at rank 1.
        val folders = asked.files.map { it.substringBeforeLast('/', "") }.toSet()
        val ranked = rest.map { (rank(asked, folders, it) to it) }
        // When nothing matched, the list comes back unchanged.
        if (ranked.all { it.first == 3 }) return rest
        // sortedBy is stable, so entries keep their input order within each rank.
        return ranked.sortedBy { it.first }.map { it.second }
    }

    // Lower ranks come first: asked file, its folder, a name holding a searched word, the rest.
    private fun rank(asked: Asked, folders: Set<String>, e: InventoryEntry): Int = when {
        e.path in asked.files -> 0
        e.path.substringBeforeLast('/', "") in folders -> 1
        asked.words.isNotEmpty() -> {
            val name = e.path.substringAfterLast('/').lowercase()
            if (asked.words.any { name.contains(it) }) 2 else 3
        }
        else -> 3
    }

    private companion object {
        const val SHORTEST_WORD = 3
        val WORDS = Regex("[A-Za-z0-9_]+")
    }
}
