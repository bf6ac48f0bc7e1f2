/*
 * Sorts entries newest first; modification times within one whole minute compare equal.
 */
package com.altatix.codeindexer

/** Newest modification minute first. */
internal class MinuteDescending : Comparator<InventoryEntry> {
    override fun compare(a: InventoryEntry, b: InventoryEntry) =
        compareValues(b.mtime / 60_000L, a.mtime / 60_000L)
}
