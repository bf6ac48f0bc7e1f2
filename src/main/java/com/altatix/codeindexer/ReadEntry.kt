package com.altatix.codeindexer

import java.nio.file.Files

/** Read one file for incremental indexing (size cap, unchanged-hash reuse,
 *  binary skip, else parse). Returns null when the file can't be read. */
internal fun Indexer.readEntry(
    e: InventoryEntry, manifest: Map<String, FileRow>, unavailable: Map<String, String>,
    passes: List<IndexPass>,
): Indexer.Read? {
    val known = manifest[e.path]
    // The size is checked before reading, so oversized files are never loaded, get an empty hash
    // and are not parsed.
    if (e.size > Indexer.MAX_BYTES) {
        return Indexer.Read(
            FileRow(e.path, e.language.id, e.size, e.mtime, "", 0, "Larger than 1 MB"))
    }
    // An unreadable file yields null, not a row.
    val bytes = runCatching { Files.readAllBytes(e.absolute) }.getOrNull() ?: return null
    val hash = Indexer.sha256(bytes)
    // Reuse only when the content matches and the old row wasn't skipped.
    if (known != null && known.hash == hash && known.skipped == null) {
        return Indexer.Read(known.copy(size = e.size, mtime = e.mtime), null, true)
    }
    if (Indexer.isBinary(bytes)) {
        return Indexer.Read(
            FileRow(e.path, e.language.id, e.size, e.mtime, hash, 0, "Binary"))
    }
    val (row, parsed) = parseOne(e, bytes, hash, unavailable, passes)
    val bodies = parsed?.symbols?.map { s -> SymbolBody.of(s) } ?: emptyList()
    return Indexer.Read(row, parsed, false, bodies)
}
