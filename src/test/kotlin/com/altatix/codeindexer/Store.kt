/*
 * Test fixtures wire the indexer the way a caller would: one directory holds sources under src,
 * the SQLite index file, a chunk folder and a ReadFirst queue, all handed to one Indexer. Tests
 * add sources with write, index them synchronously with run and query with rows; close shuts the
 * chunk index before the database. NamesExtension records each read file's syntax root type and
 * inserts those rows when its pass writes. javaTree lays out a small Java project in package app
 * with a subpackage app.model.
 */
package com.altatix.codeindexer

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SyntaxTree
import com.altatix.sqlite.SqliteDatabase
import com.altatix.sqlite.insertAll
import com.altatix.sqlite.jdbc
import com.altatix.sqlite.query
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

/** A source tree under [dir]/src and the index of it, as a caller joins the library's classes. */
class Store(
    val dir: Path,
    val extensions: List<IndexExtension> = emptyList(),
    slice: Int = Indexer.SLICE,
    ahead: Int = 8,
) : AutoCloseable {
    val root: Path = Files.createDirectories(dir.resolve("src"))
    /**
     * The extensions list shapes the schema here and is also passed to Indexer, so their tables
     * exist before their passes write.
     */
    val db = SqliteDatabase(dir.resolve("index.db"), IndexSchema.schema(extensions))
    val repository = CodeIndexRepository(db)
    val chunks = ChunkIndex(dir.resolve("chunks"))
    val first = ReadFirst()
    val indexer = Indexer(repository, chunks, extensions, slice, first, ahead)

    fun write(path: String, text: String) {
        val file = root.resolve(path)
        Files.createDirectories(file.parent)
        // trimIndent strips the shared indentation of the raw strings, and a final newline is
        // added.
        Files.writeString(file, text.trimIndent() + "\n")
    }

    /**
     * runBlocking returns only when the suspending Indexer.run ends; the default progress callback
     * ignores its three arguments.
     */
    fun run(full: Boolean = false, changed: Collection<String>? = null, progress: IndexProgress = IndexProgress { _, _, _ -> }) =
        runBlocking { indexer.run(root, full, changed, progress) }

    fun <T> rows(sql: String, vararg args: Any?, row: (java.sql.ResultSet) -> T) = db.read { jdbc.query(sql, *args, row = row) }

    override fun close() {
        chunks.close()
        db.close()
    }
}

/** An extension whose pass records the files it reads and writes one row per file into its own table. */
class NamesExtension(private val onRead: (String) -> Unit = {}) : IndexExtension {
    object NamesTable : Table("test_names") {
        val fileId = integer("file_id")
        val root = varchar("root", 100)
    }

    // A synchronized list, with roots a ConcurrentHashMap, so concurrent read calls lose no
    // entries.
    val read = java.util.Collections.synchronizedList(ArrayList<String>())
    override val tables: List<Table> = listOf(NamesTable)
    override val version = 1

    // Each pass gets a fresh roots map, so its rows cover that pass alone, while read keeps
    // growing across passes.
    override fun pass(): IndexPass = object : IndexPass {
        val roots = java.util.concurrent.ConcurrentHashMap<String, String>()

        override fun read(path: String, language: Language, tree: SyntaxTree) {
            read.add(path)
            // A path read twice keeps only its last root type.
            roots[path] = tree.root.type
            onRead(path)
        }

        override fun write(transaction: JdbcTransaction, files: IndexFiles) {
            // One row per path, pairing the file id from files.id with the root node type.
            transaction.insertAll(NamesTable, listOf(NamesTable.fileId, NamesTable.root), roots.entries.toList()) {
                arrayOf(files.id(it.key), it.value)
            }
        }
    }
}

/** Java sources: a shape hierarchy in package app, calls, a construction and a type use across files. */
fun Store.javaTree() {
    write("app/Shape.java", """
        package app;

        public interface Shape {
            double area();
        }
    """)
    write("app/Circle.java", """
        package app;

        public class Circle implements Shape {
            private final double radius;

            public Circle(double radius) {
                this.radius = radius;
            }

            public double area() {
                return square(radius) * 3.14159;
            }

            private double square(double value) {
                if (value < 0) {
                    return 0;
                }
                return value * value;
            }
        }
    """)
    // Main imports Point from app.model, constructs Circle and Point, and calls area through
    // Shape.
    write("app/Main.java", """
        package app;

        import app.model.Point;

        public class Main {
            public static void main(String[] args) {
                Shape shape = new Circle(2.0);
                Point origin = new Point(0, 0);
                System.out.println(shape.area() + origin.distance());
            }
        }
    """)
    write("app/model/Point.java", """
        package app.model;

        public class Point {
            private final int x;
            private final int y;

            public Point(int x, int y) {
                this.x = x;
                this.y = y;
            }

            public double distance() {
                return Math.sqrt(x * x + y * y);
            }
        }
    """)
    // Labels takes Circle as a parameter type and calls area on it, giving a type use across
    // files.
    write("app/Labels.java", """
        package app;

        public class Labels {
            public String label(Circle circle) {
                return "circle of area " + circle.area();
            }
        }
    """)
}
