package com.altatix.codeindexer

/** Orders entries by path. */
internal class PathComparator : Comparator<InventoryEntry> {
    /**
     * Plain string compareTo order, which is case-sensitive: "Z" sorts before "a".
     */
    override fun compare(a: InventoryEntry, b: InventoryEntry) = compareValues(a.path, b.path)
}
