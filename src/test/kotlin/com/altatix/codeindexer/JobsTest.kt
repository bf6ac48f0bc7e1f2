/*
 * Runs each indexing job end to end on a temporary tree through a Store: tests write files into
 * it, run the indexer, and query its repository and chunk index. Most tests build the Java fixture
 * from javaTree, run once, and then check stats, manifest rows, symbols, links and search.
 * indexed() adds an HTML page and a git-ignored build file to that fixture. NamesExtension exposes
 * read, the paths in the order they were read, which the ordering tests assert on.
 */
package com.altatix.codeindexer

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import org.eclipse.jgit.api.Git
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** One test a job, through the library's classes as a caller joins them. */
class JobsTest {
    /**
     * JUnit gives each test a fresh directory. Stores opened one after another in the same test
     * share it, so a later one sees what an earlier one left on disk.
     */
    @TempDir
    lateinit var dir: Path

    /**
     * Fixture for the query tests. Generated.java lies under build/, which .gitignore excludes.
     * page.html has no grammar, so it is the one file counts() reports as skipped.
     */
    private fun indexed(): Store = Store(dir).apply {
        javaTree()
        write("page.html", "<html><body>hi</body></html>")
        write("build/Generated.java", "class Generated {}")
        write(".gitignore", "build/")
        run(full = true)
    }

    /**
     * Broken.java has an unclosed parameter list, so its manifest row has hasError set, yet
     * kept(), declared before the error, is still extracted. html appears in unavailable, which
     * accounts for the single skipped file. build/Generated.java is never indexed because
     * .gitignore lists build/.
     */
    @Test
    fun `builds the index of a tree`() = Store(dir).use { store ->
        store.javaTree()
        store.write("page.html", "<html><body>hi</body></html>")
        store.write("build/Generated.java", "class Generated {}")
        store.write(".gitignore", "build/")
        store.write("Broken.java", "class Broken {\n    void kept() {}\n    void broken( {\n}")
        val outcome = store.run()
        assertEquals(6, outcome.stats.files)
        assertTrue(store.repository.manifest().getValue("Broken.java").hasError)
        assertTrue(store.repository.symbolsNamed(listOf("kept")).isNotEmpty())
        assertEquals(1, outcome.stats.skipped)
        assertTrue(outcome.stats.symbols >= 12)
        assertTrue(outcome.stats.chunks > 0)
        assertTrue(outcome.stats.links > 0)
        assertContains(outcome.unavailable.keys, "html")
        assertFalse(store.repository.isIndexed("build/Generated.java"))
        assertTrue(store.repository.typeLinks().any { it.from == "app/Circle.java" && it.to == "app/Shape.java" })
        // The chunk index is committed at the same scan id that this run returned.
        assertEquals(outcome.scanId, store.chunks.scanId)
    }

    /**
     * Three kinds of run follow. An unchanged rerun parses nothing. An edit, an add and a delete
     * give parsed 2 (Circle, Square) and removed 1 (Labels), and the graph covers exactly those
     * three paths. A run given an explicit changed list looks only at the paths it names.
     */
    @Test
    fun `refreshes what was edited, added and deleted`() = Store(dir).use { store ->
        store.javaTree()
        // Enough files that a change of three is not relinked as a whole.
        for (i in 0 until 10) store.write("more/Extra$i.java", "class Extra$i { void run() {} }")
        store.run()
        // Records the search commit from before any edits, to show that the next changed run
        // leaves it alone until flush.
        val before = store.chunks.committed
        val same = store.run()
        assertFalse(same.changed)
        assertEquals(0, same.stats.parsed)

        store.write("app/Circle.java", Files.readString(store.root.resolve("app/Circle.java")).replace("3.14159", "Math.PI"))
        store.write("app/Square.java", "package app;\n\npublic class Square implements Shape {\n    public double area() { return 1; }\n}")
        Files.delete(store.root.resolve("app/Labels.java"))
        val listed = store.run()
        assertTrue(listed.changed)
        assertEquals(2, listed.stats.parsed)
        assertEquals(1, listed.stats.removed)
        assertEquals(setOf("app/Circle.java", "app/Square.java", "app/Labels.java"), listed.graph!!.files)
        // The changed run marks search as behind instead of committing chunks. committed still
        // equals before, and a SearchBehind record sits in meta. flush() then moves committed to
        // the new scan id.
        assertTrue(listed.searchPending)
        assertEquals(before, store.chunks.committed)
        assertNotNull(SearchBehind.decode(store.repository.meta(Indexer.SEARCH_BEHIND)))
        assertTrue(runBlocking { store.chunks.flush() })
        assertEquals(listed.scanId, store.chunks.committed)
        assertFalse(store.repository.isIndexed("app/Labels.java"))
        assertTrue(store.repository.symbolsNamed(listOf("Square")).isNotEmpty())

        store.write("app/Square.java", "package app;\n\npublic class Square implements Shape {\n    public double area() { return 4; }\n}")
        Files.delete(store.root.resolve("app/model/Point.java"))
        store.write("more/Extra0.java", "class Extra0 { void go() {} }")
        // Square is reparsed and Point removed. Extra0.java was edited too but is not in the list,
        // so it is not parsed, and parsed stays 1.
        val named = store.run(changed = listOf("app/Square.java", "app/model/Point.java"))
        assertEquals(1, named.stats.parsed)
        assertEquals(1, named.stats.removed)
        assertEquals(setOf("app/Square.java", "app/model/Point.java"), named.graph!!.files)
        assertFalse(store.repository.isIndexed("app/model/Point.java"))
    }

    /**
     * Stops the first run by throwing CancellationException from the progress callback once four
     * files are parsed. A second Store on the same directory then finishes the load.
     */
    @Test
    fun `resumes a load that was cancelled`() {
        var written = 0
        val scan = Store(dir, slice = 2, ahead = 1).use { store ->
            store.javaTree()
            for (i in 0 until 10) store.write("more/Extra$i.java", "class Extra$i { void run() {} }")
            // runCatching absorbs the cancellation, so the first Store can still be checked and
            // closed.
            runCatching {
                store.run { phase, done, _ -> if (phase == "Parsing" && done >= 4) throw CancellationException("stop") }
            }
            // Stopped mid-load, there is no SCAN_ID yet, but LOADING holds the scan id that the
            // resumed run must reuse.
            assertNull(store.repository.meta(Indexer.SCAN_ID))
            written = store.repository.manifest().size
            store.repository.meta(CodeIndexRepository.LOADING)!!
        }
        Store(dir, slice = 2, ahead = 1).use { store ->
            val outcome = store.run()
            assertEquals(scan, outcome.scanId)
            // There are 15 files: the ten extras plus those javaTree writes. Between 4 and 14 rows
            // were written before the stop, and the rerun parses only the remaining 15 - written.
            // For example, 6 written leaves 9 to parse.
            assertTrue(written in 4..14)
            assertEquals(15 - written, outcome.stats.parsed)
            assertEquals(15, outcome.stats.files)
            assertEquals(15, store.repository.manifest().size)
        }
    }

    /**
     * While a0.java is being read, the extension asks for z.java, the last of ten waiting files.
     * With slice 2 and ahead 1, z.java must be read third or fourth, ahead of the files still
     * queued.
     */
    @Test
    fun `reads a file asked for ahead of those still waiting`() {
        // lateinit so that the extension's callback can reach the Store it is passed into.
        lateinit var store: Store
        val names = NamesExtension { path -> if (path == "a0.java") store.first.file("z.java") }
        store = Store(dir, listOf(names), slice = 2, ahead = 1)
        store.use {
            for (i in 0 until 9) it.write("a$i.java", "class A$i {}")
            it.write("z.java", "class Z {}")
            it.run()
            assertTrue(names.read.indexOf("z.java") in 2..3, names.read.toString())
        }
    }

    /**
     * All files get the same modification time. c.java, changed by the newer commit, is read
     * first, then a, b and d from the first commit, and last b0.java, which no commit holds.
     */
    @Test
    fun `reads the files of the latest commits first after a checkout`() {
        val names = NamesExtension()
        Store(dir, listOf(names), slice = 1, ahead = 1).use { store ->
            for (name in listOf("a", "b", "c", "d")) store.write("$name.java", "class $name {}")
            // setSign(false) keeps JGit from signing the commits, whatever the machine's git
            // configuration asks for.
            Git.init().setDirectory(store.root.toFile()).call().use { git ->
                git.add().addFilepattern(".").call()
                git.commit().setMessage("first").setAuthor("a", "a@b").setSign(false).call()
                store.write("c.java", "class c { void run() {} }")
                git.add().addFilepattern("c.java").call()
                git.commit().setMessage("second").setAuthor("a", "a@b").setSign(false).call()
            }
            store.write("b0.java", "class b0 {}")
            // As after a checkout: every file has the same modification time.
            Files.walk(store.root).filter { Files.isRegularFile(it) }.forEach { Files.setLastModifiedTime(it, FileTime.fromMillis(60_000)) }
            store.run()
            assertEquals(listOf("c.java", "a.java", "b.java", "d.java", "b0.java"), names.read.toList())
        }
    }

    /**
     * The top hit for "circle area" is a chunk of app/Circle.java. byId returns the same chunk,
     * primary gives the chunk of a callable by symbol id, and ofFile gives a file's chunk. A query
     * made only of common words is expected to return nothing.
     */
    @Test
    fun `searches chunks`() = indexed().use { store ->
        val (hit, _) = store.chunks.search("circle area", 5).first()
        assertEquals("app/Circle.java", hit.path)
        assertEquals(hit, store.chunks.byId(hit.id))
        val area = store.repository.symbolsNamed(listOf("area")).single { it.path == "app/Circle.java" }
        assertEquals("area", store.chunks.primary(area.id)!!.symbolName)
        assertEquals("app/Main.java", store.chunks.ofFile("app/Main.java")!!.path)
        assertTrue(store.chunks.search("what is the", 5).isEmpty())
    }

    /**
     * Circle.java yields Circle twice, the class and its constructor, plus area and square. square
     * has one parameter, value, and one if block. symbolsTyped with "are" matches area twice and
     * square. fileCount is 6: the five javaTree files plus page.html, without the ignored build
     * file.
     */
    @Test
    fun `looks up symbols and files`() = indexed().use { store ->
        val repository = store.repository
        val square = repository.symbolsNamed(listOf("square")).single()
        assertEquals("Circle", square.owner)
        assertContains(repository.symbol(square.id)!!.snippet, "value * value")
        assertContains(repository.snippets(listOf(square.id)).getValue(square.id), "value * value")
        val (parameters, blocks) = repository.structure(square.id)!!
        assertEquals("value", parameters.single().name)
        assertEquals("if", blocks.single().kind)
        assertEquals(listOf("Circle", "Circle", "area", "square"), repository.symbolsInFile("app/Circle.java").map { it.name }.sorted())
        assertEquals(setOf("Circle", "area", "square"), repository.callablesOwnedBy("Circle", "java").map { it.name }.toSet())
        assertEquals("app", repository.packageOf("app/Circle.java"))
        assertEquals("app.model", repository.importsOf("app/Main.java").single().qualifier)
        assertEquals(listOf("app/model/Point.java"), repository.pathsLike("model"))
        assertTrue(repository.symbolsContaining("irc", 10).any { it.name == "Circle" })
        assertTrue(repository.typesUnder("app/model", true).any { it.name == "Point" })
        assertEquals("class", repository.mainTypeKinds()["app/Circle.java"])
        assertEquals(6, repository.fileCount())
        // fileRows leaves out paths that have no row, such as gone.java.
        assertEquals(setOf("app/Main.java"), repository.fileRows(listOf("app/Main.java", "gone.java")).keys)
        assertEquals(listOf("area", "area", "square"), repository.symbolsTyped("are", listOf("java"), 5).map { it.name })
        assertEquals(listOf("area", "square"), repository.symbolsOwnedBy("Circle", listOf("java"), 5).map { it.name }.filter { it != "Circle" })
        // TRUNCATED is stored as the text "false".
        assertEquals("false", repository.metaAll().getValue(Indexer.TRUNCATED))
        assertEquals(1, repository.counts().getValue("skipped"))
    }

    /**
     * Call links are turned into caller and callee labels through callableNodes. main()
     * constructing a Circle links to the constructor Circle(). A data link labelled radius is also
     * expected.
     */
    @Test
    fun `draws the call graph`() = indexed().use { store ->
        val nodes = store.repository.callableNodes().associateBy { it.id }
        val calls = store.repository.links().filter { it.relation == "call" }
            .map { nodes.getValue(it.from).label to nodes.getValue(it.to).label }
        assertContains(calls, "area()" to "square()")
        assertContains(calls, "main()" to "Circle()")
        assertContains(calls, "label()" to "area()")
        assertTrue(store.repository.links().any { it.relation == "data" && it.label == "radius" })
        assertEquals(1, store.repository.constructionsOf("Circle", "java").size)
        assertEquals(setOf("Circle", "Point"), store.repository.constructionsOfAny(listOf("Circle", "Point")).map { it.name }.toSet())
    }

    /**
     * Builds one small project per language, each importing a type from a sibling file. Each
     * importer must get a type link to that file, and every call pair listed in the loop below
     * must appear.
     */
    @Test
    fun `links calls and types in java, kotlin, go, js, ts and python`() = Store(dir).use { store ->
        store.javaTree()
        store.write("kt/Engine.kt", """
            package kt

            import app.Shape

            class Engine(val shape: Shape) {
                fun start(): Double = measure()
                fun measure(): Double = shape.area()
            }
        """)
        store.write("go/util/util.go", "package util\n\ntype Helper struct{}\n\nfunc (h Helper) Help() int { return 1 }")
        // The Go import names the module path example.com/go/util, and the type link must still
        // reach go/util/util.go.
        store.write("go/main.go", """
            package main

            import "example.com/go/util"

            func run(h util.Helper) int {
            	return h.Help() + twice()
            }

            func twice() int { return 2 }
        """)
        store.write("web/model.ts", "export class Model {\n    size(): number { return 1; }\n}")
        store.write("web/app.ts", """
            import { Model } from "./model";

            export function make(m: Model): number {
                return m.size() + helper();
            }

            function helper(): number { return 2; }
        """)
        store.write("web/util.js", "export class Util {\n    go() { return 1; }\n}")
        store.write("web/main.js", "import { Util } from \"./util.js\";\n\nexport function main() {\n    return new Util().go();\n}")
        store.write("py/pkg/models.py", "class User:\n    def name(self):\n        return 'u'")
        store.write("py/app.py", """
            from pkg.models import User


            def load(u: User) -> str:
                return u.name() + suffix()


            def suffix():
                return "!"
        """)
        store.run()
        val types = store.repository.typeLinks().map { it.from to it.to }.toSet()
        assertContains(types, "kt/Engine.kt" to "app/Shape.java")
        assertContains(types, "go/main.go" to "go/util/util.go")
        assertContains(types, "web/app.ts" to "web/model.ts")
        assertContains(types, "web/main.js" to "web/util.js")
        assertContains(types, "py/app.py" to "py/pkg/models.py")
        // Every type link into web/model.ts comes from web/app.ts.
        assertTrue(store.repository.typeLinksTo("web/model.ts", false).all { it.from == "web/app.ts" })
        val nodes = store.repository.callableNodes().associateBy { it.id }
        val calls = store.repository.links().filter { it.relation == "call" }
            .map { nodes.getValue(it.from).label to nodes.getValue(it.to).label }.toSet()
        for (call in listOf("start()" to "measure()", "run()" to "twice()", "make()" to "size()", "make()" to "helper()", "main()" to "go()", "load()" to "name()", "load()" to "suffix()")) {
            assertContains(calls, call)
        }
    }

    /**
     * The extension's table test_names gets one row per javaTree file, joined to files by file_id.
     * Every root is program, the root node type of tree-sitter's Java grammar. The set of paths
     * matches the files the extension read.
     */
    @Test
    fun `runs an extension's pass and writes its tables`() {
        val names = NamesExtension()
        Store(dir, listOf(names)).use { store ->
            store.javaTree()
            store.run()
            val rows = store.rows("SELECT f.path, n.root FROM test_names n JOIN files f ON f.id = n.file_id") { it.getString(1) to it.getString(2) }
            assertEquals(5, rows.size)
            assertTrue(rows.all { it.second == "program" })
            assertEquals(rows.map { it.first }.toSet(), names.read.toSet())
        }
    }
}
