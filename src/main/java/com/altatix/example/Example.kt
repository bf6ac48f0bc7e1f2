/*
 * Indexes a folder into a fresh temporary store, made of an SQLite database and a chunk index,
 * printing progress as it goes. It then prints the run's counts, each unavailable language with
 * its reason, and the ten best chunk matches for the query. The nested use blocks close the chunk
 * index before the database.
 */
package com.altatix.example

import com.altatix.codeindexer.ChunkIndex
import com.altatix.codeindexer.CodeIndexRepository
import com.altatix.codeindexer.IndexSchema
import com.altatix.codeindexer.Indexer
import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking

/** Indexes the folder given first on the command line, then searches it for the words that follow. */
fun main(args: Array<String>) = runBlocking {
    // With no arguments the current folder is indexed with an empty query, while `src foo bar`
    // indexes src and searches for "foo bar".
    val folder = Path.of(args.getOrElse(0) { "." })
    val query = args.drop(1).joinToString(" ")
    val store = Files.createTempDirectory("codeindex")
    SqliteDatabase(store.resolve("index.db"), IndexSchema.schema).use { db ->
        ChunkIndex(store.resolve("chunks")).use { chunks ->
            val indexer = Indexer(CodeIndexRepository(db), chunks)
            val outcome = indexer.run(folder, true) { phase, done, total -> println("$phase $done/$total") }
            println(outcome.stats)
            outcome.unavailable.forEach { (language, reason) -> println("unavailable: $language: $reason") }
            for ((chunk, score) in chunks.search(query, 10)) {
                println("${chunk.path}:${chunk.startLine}-${chunk.endLine} ${chunk.symbolName.orEmpty()} ($score)")
            }
        }
    }
}
