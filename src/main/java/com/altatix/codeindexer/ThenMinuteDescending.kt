package com.altatix.codeindexer

/** Applies [previous], then breaks ties by newest modification minute first. */
internal class ThenMinuteDescending(private val previous: Comparator<InventoryEntry>) :
    Comparator<InventoryEntry> {
    override fun compare(a: InventoryEntry, b: InventoryEntry): Int {
        val byPrevious = previous.compare(a, b)
        if (byPrevious != 0) return byPrevious
        // Same minute buckets as MinuteDescending; files within one minute still tie.
        return compareValues(b.mtime / 60_000L, a.mtime / 60_000L)
    }
}
