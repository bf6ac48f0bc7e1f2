package com.altatix.codeindexer

/** Orders entries by rank; entries without a rank go last. */
internal class RankComparator(private val rank: Map<String, Int>) : Comparator<InventoryEntry> {
    /**
     * Unranked paths use Int.MAX_VALUE, so they tie with each other and with that rank.
     */
    override fun compare(a: InventoryEntry, b: InventoryEntry) =
        compareValues(rank[a.path] ?: Int.MAX_VALUE, rank[b.path] ?: Int.MAX_VALUE)
}
