package com.altatix.codeindexer

import com.altatix.client.response.Parameter
import com.altatix.sourceparser.ParsedBlock
import com.altatix.sqlite.SqliteDatabase
import tools.jackson.core.type.TypeReference

class CodeIndexRepository(private val db: SqliteDatabase) {
    // --- reads ---

    fun manifest(): Map<String, FileRow> = db.read { manifestRead(this@CodeIndexRepository, this) }

    /**
     * An empty path collection returns an empty map without opening a read at all.
     */
    fun fileRows(paths: Collection<String>): Map<String, FileRow> =
        if (paths.isEmpty()) emptyMap() else db.read {
            fileRowsRead(paths, this@CodeIndexRepository, this)
        }

    fun fileCount(): Int = db.read { fileCountRead(this) }
    fun meta(key: String): String? = db.read { metaRead(key, this) }
    fun metaAll(): Map<String, String> = db.read { metaAllRead(this) }

    // --- writes ---

    fun putMeta(values: Map<String, String>) = db.write { putMetaWrite(values, this) }

    /**
     * The changes and every pass go through one db.write call. With the defaults, no passes run
     * and lap messages are discarded.
     */
    fun apply(
        changes: IndexChanges,
        passes: List<IndexPass> = emptyList(),
        lap: (String) -> Unit = {},
    ): IndexApplied = db.write { applyWrite(changes, this@CodeIndexRepository, lap, passes, this) }

    companion object {
        const val UNRESOLVED = "unresolved_calls"
        const val LOADING = "loading"
        const val LOADED = "loaded"

        private const val LOAD_INDEXES = "load_indexes"

        private val LOAD_READS =
            setOf(FilesTable.tableName, SymbolsTable.tableName, SymbolBodiesTable.tableName)

        /**
         * The anonymous TypeReference subclass keeps the full generic type, so Jackson can
         * deserialize List<String>. PARAMETERS and BLOCKS use the same pattern.
         */
        private val STATEMENTS = object : TypeReference<List<String>>() {}

        /**
         * This includes nameLower, which SYMBOL_READ does not read back.
         */
        private val SYMBOL_COLUMNS = with(SymbolsTable) {
            listOf(id, fileId, name, nameLower, owner, kind, callable, language, startLine, endLine, signature)
        }

        private val BODY_COLUMNS = with(SymbolBodiesTable) {
            listOf(id, fileId, snippet, parameters, blocks)
        }

        private val CALL_COLUMNS = with(CallsTable) {
            listOf(callerId, fileId, name, receiver, receiverType, arguments, line, constructs, family)
        }

        private val TYPE_REF_COLUMNS = with(TypeRefsTable) {
            listOf(fileId, name, line, kind, qualifier, alias, family)
        }

        private val LINK_COLUMNS = with(LinksTable) {
            listOf(id, fromId, toId, type, label, confidence, line)
        }

        private val TYPE_LINK_COLUMNS = with(TypeLinksTable) {
            listOf(fromFile, line, name, kind, toFile, toId, confidence)
        }

        /**
         * 128 * 1024 = 131072 KB, which is 128 MiB expressed in kibibytes.
         */
        private const val LOAD_CACHE_KB = 128 * 1024

        const val UNRESOLVED_TYPES = "unresolved_type_refs"

        private const val FILE_COLUMNS =
            "path, language, size, mtime, hash, lines, skipped, has_error, package"

        /**
         * This reads f.path in place of s.file_id, so every query that uses it must alias symbols
         * as s and join files as f.
         */
        private const val SYMBOL_READ =
            "s.id, f.path, s.name, s.owner, s.kind, s.callable, s.language, s.start_line, s.end_line, s.signature"

        const val SYMBOLS = "SELECT $SYMBOL_READ FROM symbols s JOIN files f ON f.id = s.file_id"

        /**
         * It has the same columns as SYMBOLS, but the join starts from files.
         */
        const val SYMBOLS_OF_FILES = "SELECT $SYMBOL_READ FROM files f JOIN symbols s ON s.file_id = f.id"

        private const val CALL_READ =
            "caller_id, file_id, name, receiver, receiver_type, arguments, line, constructs, family"

        private const val TYPE_REF_READ = "file_id, name, line, kind, qualifier, alias, family"

        private const val DECLARATION_COLUMNS = "s.id, s.name, s.owner, f.path, s.callable, s.language, s.kind"

        private const val CALLABLE_COLUMNS = "id, name, owner, kind, language"

        private const val FURTHER_IN = 3

        private const val CHUNK = 500

        private const val ALL_NAMES = 2000

        private val PARAMETERS = object : TypeReference<List<Parameter>>() {}

        private val BLOCKS = object : TypeReference<List<ParsedBlock>>() {}

        /** Declaration kinds that name a type. */
        private val TYPE_KINDS =
            listOf("class", "interface", "object", "enum", "struct", "trait", "protocol", "type", "extension", "module")
    }
}
