package com.altatix.sqlite

import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

/** The plain JDBC connection under this transaction. */
val JdbcTransaction.jdbc: Connection
    get() = connection.connection as Connection

/** Runs [sql] with [args] bound in order and maps each row. */
fun <T> Connection.query(sql: String, vararg args: Any?, row: (ResultSet) -> T): List<T> =
    prepareStatement(sql).use { statement ->
        statement.bind(args)
        statement.executeQuery().use { rs ->
            val out = ArrayList<T>()
            while (rs.next()) out.add(row(rs))
            out
        }
    }

/** Runs [sql] with [args] bound in order. */
fun Connection.execute(sql: String, vararg args: Any?) {
    prepareStatement(sql).use { statement ->
        statement.bind(args)
        statement.execute()
    }
}

/** Inserts [rows] into [columns] of [table] as one batched prepared statement. */
fun <T> JdbcTransaction.insertAll(
    table: Table,
    columns: List<Column<*>>,
    rows: List<T>,
    ignore: Boolean = false,
    values: (T) -> Array<Any?>,
) {
    if (rows.isEmpty()) return
    val names = columns.joinToString(", ") { "\"${it.name}\"" }
    val marks = columns.joinToString(", ") { "?" }
    val verb = if (ignore) "INSERT OR IGNORE" else "INSERT"
    jdbc.prepareStatement("$verb INTO \"${table.tableName}\" ($names) VALUES ($marks)").use { statement ->
        for (row in rows) {
            statement.bind(values(row))
            statement.addBatch()
        }
        statement.executeBatch()
    }
}

private fun PreparedStatement.bind(args: Array<out Any?>) {
    args.forEachIndexed { i, value -> setObject(i + 1, value) }
}
