package com.altatix.sqlite

import java.nio.file.Files
import java.nio.file.Path
import java.sql.DriverManager
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.jetbrains.exposed.v1.core.DatabaseConfig
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.transactions.TransactionManager
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

/**
 * A SQLite file opened through Exposed: WAL journal, a busy timeout, the [Schema]'s tables and
 * indexes created, and the schema version kept in `PRAGMA user_version`. Writes are serialized,
 * one transaction each.
 */
class SqliteDatabase(file: Path, schema: Schema) : AutoCloseable {
    /** The tables of a store and the version of their layout. */
    class Schema(val version: Int, val tables: List<Table>, val resetOnVersionChange: Boolean)

    private val writes = ReentrantLock()

    private val url = "jdbc:sqlite:${file.toAbsolutePath()}"

    private val database: Database = run {
        file.toAbsolutePath().parent?.let { Files.createDirectories(it) }
        Database.connect(
            url,
            driver = "org.sqlite.JDBC",
            setupConnection = {
                // Outside a transaction, where the journal mode can still change.
                it.execute("PRAGMA journal_mode = WAL")
                it.execute("PRAGMA busy_timeout = $BUSY_TIMEOUT_MS")
            },
            // A failed write is rolled back and thrown, never run again.
            databaseConfig = DatabaseConfig { defaultMaxAttempts = 1 },
        )
    }

    init {
        write {
            val stored = jdbc.query("PRAGMA user_version") { it.getInt(1) }.single()
            if (stored != schema.version && schema.resetOnVersionChange) {
                jdbc.query("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%'") { it.getString(1) }
                    .forEach { jdbc.execute("DROP TABLE IF EXISTS \"$it\"") }
            }
            SchemaUtils.create(*schema.tables.toTypedArray())
            // PRAGMA takes no bound parameters; the version is an Int.
            jdbc.execute("PRAGMA user_version = ${schema.version}")
        }
    }

    fun <T> read(block: JdbcTransaction.() -> T): T = transaction(database) { block() }

    fun <T> write(block: JdbcTransaction.() -> T): T = writes.withLock { transaction(database) { block() } }

    /** Moves the WAL's pages into the database file and truncates the WAL. */
    fun checkpoint() {
        // Outside any transaction, on a connection of its own.
        writes.withLock { DriverManager.getConnection(url).use { it.execute("PRAGMA wal_checkpoint(TRUNCATE)") } }
    }

    override fun close() {
        TransactionManager.closeAndUnregister(database)
    }

    private companion object {
        const val BUSY_TIMEOUT_MS = 30_000
    }
}
