/*
 * Unit tests pin the matching rules of the index: how CallResolver turns calls into call and data
 * edges with a confidence label, how TypeResolver links type references for jvm, go, js and python
 * families, how ReadFirst orders files, how ChunkIndex splits text into terms, how SearchBehind
 * encodes, and how IndexSchema treats a reopened database. Small private builders fill in defaults
 * so each test states only the fields it checks. Two renderers, shown and uses, flatten results
 * into strings, so one assertEquals compares a whole outcome. Every call resolution prepends MAIN,
 * so the default caller A.main is always a known callable.
 */
package com.altatix.codeindexer

import com.altatix.sourceparser.Language
import com.altatix.sqlite.SqliteDatabase
import com.altatix.sqlite.jdbc
import com.altatix.sqlite.query
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.jetbrains.exposed.v1.core.Table
import org.junit.jupiter.api.io.TempDir

// --- builders ---

private fun fn(owner: String, name: String, kind: String = "method", family: String = "jvm") =
    CallResolver.Callable("$owner.$name", name, owner, kind, family)

private fun call(
    name: String, line: Int = 1, receiver: String? = null, type: String? = null, args: String = "",
    constructs: Boolean = false, caller: String = "A.main", family: String = "jvm", path: String = "A.kt",
) = CallResolver.Call(caller, name, receiver, type, args, line, constructs, family, path)

/**
 * The default caller's own callable; calls from a caller absent from the callables are left out of
 * the unresolved tally, as the per-path test shows.
 */
private val MAIN = fn("A", "main")

/**
 * Resolves without a pieces argument, after putting MAIN ahead of the test's callables.
 */
private fun calls(callables: List<CallResolver.Callable>, vararg cs: CallResolver.Call) =
    CallResolver.resolve(listOf(MAIN) + callables, cs.toList())

/** "relation:line:to:confidence" for every edge. */
private fun CallResolver.Result.shown() = edges.map { "${it.relation}:${it.line}:${it.to}:${it.confidence}" }

/**
 * The declaration id is path#name, which is why expected links read path#path#name: for example
 * src/data/Repo.java followed by the id src/data/Repo.java#Repo.
 */
private fun decl(name: String, path: String, owner: String = "", callable: Boolean = false) =
    Declaration("$path#$name", name, owner, path, callable, "")

/**
 * kind type marks an ordinary use; qualifier is the prefix written before the name (package, outer
 * type, import alias or module) and alias is the local name an import binds.
 */
private fun ref(path: String, name: String, line: Int, kind: String = "type", qualifier: String? = null, alias: String? = null) =
    TypeRefRow(path, name, line, kind, qualifier, alias, "")

/**
 * An import is a ref of kind import: name is the imported symbol, or * for wildcard, namespace and
 * module imports, and qualifier is the package or module path.
 */
private fun imp(path: String, name: String, line: Int, qualifier: String?, alias: String? = null) =
    ref(path, name, line, "import", qualifier, alias)

/**
 * Every listed file gets the same family; packages may be empty for families the tests resolve by
 * path.
 */
private fun types(family: String, files: List<String>, packages: Map<String, String>, decls: List<Declaration>, vararg refs: TypeRefRow) =
    TypeResolver.resolve(files.associateWith { family }, packages, decls, refs.toList())

/** "line:name->to#toId:confidence" for every non-import link. */
private fun TypeResolution.uses() =
    links.filter { it.kind != "import" }.map { "${it.line}:${it.name}->${it.to}#${it.toId}:${it.confidence}" }

/**
 * Only the path matters to these ordering tests; the numeric fields are zero and the language is
 * fixed.
 */
private fun entry(path: String) = InventoryEntry(path, Path.of(path), 0, 0, Language.JAVA)

/**
 * Entries are built in the given order, so the tests can check that paths with no match keep that
 * order.
 */
private fun ReadFirst.ordered(vararg paths: String) = order(paths.map(::entry), take()).map { it.path }

class RulesTest {

    // --- CallResolver ---

    @Test fun `constructor resolves by owner only when the owner has a single one`() {
        val r = calls(
            listOf(fn("Foo", "Foo", "constructor"), fn("Bar", "Bar", "constructor"), fn("Bar", "Bar2", "constructor")),
            call("Foo", 1, constructs = true), call("Bar", 2, constructs = true),
        )
        assertEquals(listOf("call:1:Foo.Foo:constructor"), r.shown())
        assertEquals(1, r.unresolved)
    }

    @Test fun `receiver type picks the callable of that exact owner`() {
        // Both owners declare save; the type hint Repo selects Repo.save, labelled receiver-type.
        val r = calls(listOf(fn("Repo", "save"), fn("Other", "save")), call("save", receiver = "r", type = "Repo"))
        assertEquals(listOf("call:1:Repo.save:receiver-type"), r.shown())
    }

    @Test fun `a dotted hint matches an owner ending with it at a dot`() {
        // The hint a.Foo must match whole dotted segments: x.a.Foo ends with .a.Foo, xa.Foo only
        // shares a.Foo inside a segment, and b.Foo lacks the a segment.
        val r = calls(
            listOf(fn("x.a.Foo", "run"), fn("b.Foo", "run"), fn("xa.Foo", "run")),
            call("run", receiver = "f", type = "a.Foo"),
        )
        assertEquals(listOf("call:1:x.a.Foo.run:receiver-type"), r.shown())
    }

    @Test fun `a declared receiver type matching no owner emits nothing`() {
        // A declared type that matches nothing stops resolution; the unique B.run is not taken as
        // a fallback.
        val r = calls(listOf(fn("B", "run")), call("run", receiver = "z", type = "Zed"))
        assertEquals(emptyList(), r.shown())
        assertEquals(1, r.unresolved)
    }

    @Test fun `a textual receiver matching no owner falls through to the unique name`() {
        // Without a type, receiver repo matches no owner by text, so the only save in the project
        // is taken as unique-name.
        val r = calls(listOf(fn("Repository", "save")), call("save", receiver = "repo"))
        assertEquals(listOf("call:1:Repository.save:unique-name"), r.shown())
    }

    @Test fun `no receiver or this resolves to the caller's owner, another receiver does not`() {
        val r = calls(
            listOf(fn("A", "save"), fn("B", "save")),
            call("save", 1), call("save", 2, receiver = "this"), call("save", 3, receiver = "other"),
        )
        assertEquals(listOf("call:1:A.save:same-owner", "call:2:A.save:same-owner"), r.shown())
        assertEquals(1, r.unresolved)
    }

    @Test fun `a name unique only across families resolves within the caller's family`() {
        // parse exists once in python and once in jvm, and the jvm caller picks Q.parse; load
        // exists only in python, so from a jvm caller it has no candidate.
        val r = calls(
            listOf(fn("py", "parse", family = "python"), fn("Q", "parse"), fn("py", "load", family = "python")),
            call("parse", 1), call("load", 2),
        )
        assertEquals(listOf("call:1:Q.parse:unique-name"), r.shown())
        assertEquals(1, r.unresolved)
    }

    @Test fun `a call whose only candidate is the caller itself resolves to nothing`() {
        // The sole candidate A.walk is the caller itself, so no edge is made and the call counts
        // as unresolved.
        val r = calls(listOf(fn("A", "walk")), call("walk", caller = "A.walk"))
        assertEquals(emptyList(), r.shown())
        assertEquals(1, r.unresolved)
    }

    @Test fun `a data edge follows only non-blank arguments`() {
        val r = calls(listOf(fn("B", "save")), call("save", 1, args = " user, 1 "), call("save", 2, args = "  "))
        assertEquals(listOf("call:1:B.save:unique-name", "data:1:B.save:direct-arguments", "call:2:B.save:unique-name"), r.shown())
        assertEquals("user, 1", r.edges[1].label)
    }

    @Test fun `unresolved calls are counted per path, unknown callers not at all`() {
        // nope and gone in a.kt and miss in b.kt find no candidate; save resolves; the call from
        // Ghost.x has no known caller, so it is neither an edge nor counted, giving 3.
        val r = calls(
            listOf(fn("B", "save")),
            call("nope", path = "a.kt"), call("gone", path = "a.kt"), call("miss", path = "b.kt"),
            call("save", path = "b.kt"), call("nope", caller = "Ghost.x", path = "c.kt"),
        )
        assertEquals(3, r.unresolved)
        assertEquals(mapOf("a.kt" to 2, "b.kt" to 1), r.unresolvedByPath)
    }

    @Test fun `pieces sum their per-path tallies and keep one edge per id`() {
        // Calls alternate nope and save on path p(i mod 4): even i fall only on p0 and p2, 600
        // nope calls each, while all 1200 save calls share line, caller and target and collapse to
        // one edge across the 4 pieces.
        val cs = (0 until 2400).map { call(if (it % 2 == 0) "nope" else "save", 7, path = "p${it % 4}") }
        val r = CallResolver.resolve(listOf(MAIN, fn("B", "save")), cs, pieces = 4)
        assertEquals(listOf("call:7:B.save:unique-name"), r.shown())
        assertEquals(mapOf("p0" to 600, "p2" to 600), r.unresolvedByPath)
    }

    // --- TypeResolver: jvm ---

    @Test fun `jvm explicit import wins over a same-package type`() {
        val main = "src/app/Main.java"
        val r = types(
            "java", listOf(main, "src/app/Repo.java", "src/data/Repo.java"),
            mapOf(main to "app", "src/app/Repo.java" to "app", "src/data/Repo.java" to "data"),
            listOf(decl("Repo", "src/app/Repo.java"), decl("Repo", "src/data/Repo.java")),
            imp(main, "Repo", 1, "data"), ref(main, "Repo", 5),
        )
        assertEquals(listOf("5:Repo->src/data/Repo.java#src/data/Repo.java#Repo:import"), r.uses())
        assertEquals(listOf(1 to "src/data/Repo.java"), r.links.filter { it.kind == "import" }.map { it.line to it.to })
    }

    @Test fun `jvm same-package type wins over another package`() {
        val main = "src/app/Main.java"
        // The ui Widget is declared first, so the app Widget is chosen for sharing Main's package,
        // not for its place in the list.
        val r = types(
            "java", listOf(main, "src/app/Widget.java", "src/ui/Widget.java"),
            mapOf(main to "app", "src/app/Widget.java" to "app", "src/ui/Widget.java" to "ui"),
            listOf(decl("Widget", "src/ui/Widget.java"), decl("Widget", "src/app/Widget.java")),
            ref(main, "Widget", 3),
        )
        assertEquals(listOf("3:Widget->src/app/Widget.java#src/app/Widget.java#Widget:same-package"), r.uses())
    }

    @Test fun `jvm wildcard import resolves a type of that package`() {
        val main = "src/app/Main.java"
        // The wildcard import of lib picks lib's Tool even though zzz's Tool is declared first.
        val r = types(
            "kotlin", listOf(main, "src/lib/Tool.kt", "src/zzz/Tool.kt"),
            mapOf(main to "app", "src/lib/Tool.kt" to "lib", "src/zzz/Tool.kt" to "zzz"),
            listOf(decl("Tool", "src/zzz/Tool.kt"), decl("Tool", "src/lib/Tool.kt")),
            imp(main, "*", 1, "lib"), ref(main, "Tool", 4),
        )
        assertEquals(listOf("4:Tool->src/lib/Tool.kt#src/lib/Tool.kt#Tool:import"), r.uses())
    }

    @Test fun `jvm qualified names resolve by package or by package and owner`() {
        val main = "src/app/Main.java"
        val files = listOf(main, "src/lib/util/Tool.java", "src/other/util/Tool.java", "src/lib/Outer.java", "src/zz/Outer.java")
        // Qualifier lib.util matches a package; lib.Outer matches package lib with owner Outer,
        // which picks lib's Inner over zz's Inner of the same owner.
        val r = types(
            "java", files,
            mapOf(main to "app", files[1] to "lib.util", files[2] to "other.util", files[3] to "lib", files[4] to "zz"),
            listOf(decl("Tool", files[2]), decl("Tool", files[1]), decl("Inner", files[4], "Outer"), decl("Inner", files[3], "Outer")),
            ref(main, "Tool", 2, qualifier = "lib.util"), ref(main, "Inner", 3, qualifier = "lib.Outer"),
        )
        assertEquals(
            listOf("2:Tool->${files[1]}#${files[1]}#Tool:qualified", "3:Inner->${files[3]}#${files[3]}#Inner:qualified"),
            r.uses(),
        )
    }

    @Test fun `jvm uniqueness never resolves a common name`() {
        // With no packages or imports only the unique-name rule applies: Gadget resolves, but
        // Config, though declared once, is held to be a common name and counts one unresolved in
        // Main.java.
        val r = types(
            "java", listOf("Main.java", "conf/Config.java", "gad/Gadget.java"), emptyMap(),
            listOf(decl("Config", "conf/Config.java"), decl("Gadget", "gad/Gadget.java")),
            ref("Main.java", "Config", 1), ref("Main.java", "Gadget", 2),
        )
        assertEquals(listOf("2:Gadget->gad/Gadget.java#gad/Gadget.java#Gadget:unique-name"), r.uses())
        assertEquals(mapOf("Main.java" to 1), r.unresolvedByPath)
    }

    @Test fun `an unresolved import shadows the project-wide guess`() {
        // The import from ext binds Gizmo though ext declares none, so the one Gizmo in gz is not
        // guessed; no link is made, not even for the import line.
        val r = types(
            "java", listOf("Main.java", "gz/Gizmo.java"), emptyMap(), listOf(decl("Gizmo", "gz/Gizmo.java")),
            imp("Main.java", "Gizmo", 1, "ext"), ref("Main.java", "Gizmo", 3),
        )
        assertEquals(emptyList(), r.links)
        assertEquals(1, r.unresolved)
    }

    @Test fun `a type declared in the referring file draws no link and is not unresolved`() {
        val main = "src/app/Main.java"
        val r = types("java", listOf(main), mapOf(main to "app"), listOf(decl("Helper", main)), ref(main, "Helper", 9))
        assertEquals(emptyList(), r.links)
        assertEquals(0, r.unresolved)
    }

    // --- TypeResolver: go ---

    @Test fun `go imports are keyed by alias or last segment and matched by path suffix`() {
        val main = "cmd/app/main.go"
        val files = listOf(main, "pkg/store/db.go", "vendor/x/store/db.go", "internal/cache/cache.go")
        // The import path ending pkg/store binds store, its last segment, and matches
        // pkg/store/db.go by suffix rather than vendor/x/store; the cache import binds its alias c
        // instead.
        val r = types(
            "go", files, emptyMap(),
            listOf(decl("DB", files[2]), decl("DB", files[1]), decl("Cache", files[3])),
            imp(main, "store", 1, "example.com/proj/pkg/store"), imp(main, "cache", 2, "example.com/proj/internal/cache", "c"),
            ref(main, "DB", 10, qualifier = "store"), ref(main, "Cache", 11, qualifier = "c"),
        )
        assertEquals(
            listOf("10:DB->pkg/store/db.go#pkg/store/db.go#DB:import", "11:Cache->internal/cache/cache.go#internal/cache/cache.go#Cache:import"),
            r.uses(),
        )
    }

    @Test fun `go unqualified names resolve in the same directory`() {
        val r = types(
            "go", listOf("pkg/web/handler.go", "pkg/web/server.go", "pkg/api/server.go"), emptyMap(),
            listOf(decl("Server", "pkg/api/server.go"), decl("Server", "pkg/web/server.go")),
            ref("pkg/web/handler.go", "Server", 4),
        )
        assertEquals(listOf("4:Server->pkg/web/server.go#pkg/web/server.go#Server:same-package"), r.uses())
    }

    // --- TypeResolver: js/ts ---

    @Test fun `js relative named and default imports resolve to the module's declarations`() {
        val app = "src/ui/App.tsx"
        // ./Button resolves against src/ui, where both Button.d.ts and Button.tsx declare Button
        // and the link goes to the .tsx; the default import binds Modal from ../common/Modal, that
        // is src/common/Modal.ts.
        val r = types(
            "js", listOf(app, "src/ui/Button.d.ts", "src/ui/Button.tsx", "src/common/Modal.ts"), emptyMap(),
            listOf(decl("Button", "src/ui/Button.d.ts"), decl("Button", "src/ui/Button.tsx"), decl("Modal", "src/common/Modal.ts")),
            imp(app, "Button", 1, "./Button"), imp(app, "default", 2, "../common/Modal", "Modal"),
            ref(app, "Button", 5), ref(app, "Modal", 6),
        )
        assertEquals(
            listOf("5:Button->src/ui/Button.tsx#src/ui/Button.tsx#Button:import", "6:Modal->src/common/Modal.ts#src/common/Modal.ts#Modal:import"),
            r.uses(),
        )
    }

    @Test fun `js namespace import serves as a qualifier`() {
        val app = "src/ui/App.tsx"
        // A namespace import of ./api with alias api makes api a qualifier for src/ui/api.ts.
        val r = types(
            "js", listOf(app, "src/ui/api.ts"), emptyMap(), listOf(decl("User", "src/ui/api.ts")),
            imp(app, "*", 1, "./api", "api"), ref(app, "User", 3, qualifier = "api"),
        )
        assertEquals(listOf("3:User->src/ui/api.ts#src/ui/api.ts#User:import"), r.uses())
    }

    // --- TypeResolver: python ---

    @Test fun `python from-import names a declaration of the module`() {
        // Module a.b matches a file ending a/b.py, here lib/a/b.py, though the importer sits under
        // app.
        val r = types(
            "python", listOf("app/main.py", "lib/a/b.py"), emptyMap(), listOf(decl("T", "lib/a/b.py")),
            imp("app/main.py", "T", 1, "a.b"), ref("app/main.py", "T", 4),
        )
        assertEquals(listOf("4:T->lib/a/b.py#lib/a/b.py#T:import"), r.uses())
    }

    @Test fun `python module import qualifies a dotted use`() {
        // Importing the module a.b as * lets the use qualified a.b find T in lib/a/b.py.
        val r = types(
            "python", listOf("app/main.py", "lib/a/b.py"), emptyMap(), listOf(decl("T", "lib/a/b.py")),
            imp("app/main.py", "*", 1, "a.b"), ref("app/main.py", "T", 4, qualifier = "a.b"),
        )
        assertEquals(listOf("4:T->lib/a/b.py#lib/a/b.py#T:import"), r.uses())
    }

    @Test fun `python relative imports climb one level per extra dot`() {
        val views = "pkg/sub/views.py"
        // From pkg/sub/views.py, two dots climb to pkg, so ..models is pkg/models.py and not
        // pkg/sub/models.py; a single dot stays in pkg/sub, so utils names pkg/sub/utils.py.
        val r = types(
            "python", listOf(views, "pkg/models.py", "pkg/sub/models.py", "pkg/sub/utils.py"), emptyMap(),
            listOf(decl("User", "pkg/sub/models.py"), decl("User", "pkg/models.py"), decl("Helper", "pkg/sub/utils.py")),
            imp(views, "User", 1, "..models"), imp(views, "utils", 2, "."),
            ref(views, "User", 5), ref(views, "Helper", 6, qualifier = "utils"),
        )
        assertEquals(
            listOf("5:User->pkg/models.py#pkg/models.py#User:import", "6:Helper->pkg/sub/utils.py#pkg/sub/utils.py#Helper:import"),
            r.uses(),
        )
    }

    // --- ReadFirst ---

    @Test fun `the asked file comes first, then its folder, the rest in order`() {
        val first = ReadFirst().apply { listen(true); file("src/Main.kt") }
        assertEquals(
            listOf("src/Main.kt", "src/Near.kt", "lib/Other.kt", "zz/Last.kt"),
            first.ordered("lib/Other.kt", "src/Near.kt", "src/Main.kt", "zz/Last.kt"),
        )
    }

    @Test fun `a file name holding a searched word of three or more letters comes first`() {
        // b/JsonParser.kt moves to the front; c/Io.kt is not raised because io has only two
        // letters, and the remaining paths keep input order.
        val first = ReadFirst().apply { listen(true); search("Parser io") }
        assertEquals(
            listOf("b/JsonParser.kt", "parser/Zed.kt", "a/Zed.kt", "c/Io.kt"),
            first.ordered("parser/Zed.kt", "a/Zed.kt", "b/JsonParser.kt", "c/Io.kt"),
        )
    }

    @Test fun `nothing is queued while not listening`() {
        // file and search called before listen(true) are dropped, not held until listening starts.
        val first = ReadFirst().apply { file("src/Main.kt"); search("parser") }
        first.listen(true)
        assertTrue(first.take().isEmpty)
    }

    @Test fun `switching listening off clears what was queued`() {
        // listen(false) discards the queued file and search, so turning listening back on starts
        // empty.
        val first = ReadFirst().apply { listen(true); file("src/Main.kt"); search("parser"); listen(false); listen(true) }
        assertTrue(first.take().isEmpty)
    }

    // --- chunk analyzers ---

    @Test fun `camel case and acronyms split with the original kept`() {
        // selectId splits at the case change and HTMLParser at the acronym boundary; terms are
        // lowercased and the whole word selectid is kept as well.
        val terms = ChunkIndex.lineTerms("selectId HTMLParser")
        assertTrue(terms.containsAll(listOf("selectid", "select", "id", "html", "parser")), "$terms")
    }

    @Test fun `stemmed forms are kept alongside the originals`() {
        assertTrue(ChunkIndex.lineTerms("handlers").containsAll(listOf("handlers", "handler")))
    }

    @Test fun `stop and question words leave queries only`() {
        // The same sentence keeps how, does and the as line terms, so stop words are removed on
        // the query side only.
        assertEquals(listOf("parser"), ChunkIndex.queryTerms("how does the parser work"))
        assertTrue(ChunkIndex.lineTerms("how does the parser work").containsAll(listOf("how", "does", "the")))
    }

    @Test fun `queries drop one-letter tokens and keep at most 24 terms`() {
        // x and y are dropped for having one letter; of the 26 words zqaa to zqzz, the first 24
        // are kept in order.
        assertEquals(listOf("xy"), ChunkIndex.queryTerms("x y xy"))
        val words = ('a'..'z').map { "zq$it$it" }
        assertEquals(words.take(24), ChunkIndex.queryTerms(words.joinToString(" ")))
    }

    // --- SearchBehind ---

    @Test fun `search-behind round trips and blank or malformed text decode to null`() {
        // Whitespace and truncated JSON decode to null instead of throwing.
        val behind = SearchBehind("abc", setOf("a.kt", "b/c.kt"))
        assertEquals(behind, SearchBehind.decode(behind.encode()))
        assertNull(SearchBehind.decode("  "))
        assertNull(SearchBehind.decode("{\"base\": "))
    }

    // --- schema ---

    private object Extra : IndexExtension {
        /**
         * Extra adds table extra_rows at version 1; its pass is never run, and only its tables and
         * version shape the schema.
         */
        object ExtraTable : Table("extra_rows") { val n = integer("n") }
        override val tables = listOf<Table>(ExtraTable)
        override val version = 1
        override fun pass(): IndexPass = error("not used")
    }

    /**
     * Other delegates to Extra and so shares version 1, but replaces its tables with other_rows.
     */
    private object Other : IndexExtension by Extra {
        object OtherTable : Table("other_rows") { val n = integer("n") }
        override val tables = listOf<Table>(OtherTable)
    }

    /**
     * Collects the names of one sqlite_master type, table or index, into a set.
     */
    private fun names(db: SqliteDatabase, type: String) =
        db.read { jdbc.query("SELECT name FROM sqlite_master WHERE type = ?", type) { it.getString(1) } }.toSet()

    @Test fun `a new file gets every core table and index`(@TempDir dir: Path) {
        SqliteDatabase(dir.resolve("i.db"), IndexSchema.schema).use { db ->
            assertTrue(names(db, "table").containsAll(listOf("files", "symbols", "symbol_bodies", "calls", "links", "type_refs", "type_links", "meta")))
            val indexes = names(db, "index")
            assertTrue(indexes.containsAll(listOf("symbols_names", "symbols_owner", "calls_name", "type_refs_name", "type_refs_alias")), "$indexes")
        }
    }

    @Test fun `reopening with the same schema keeps rows`(@TempDir dir: Path) {
        SqliteDatabase(dir.resolve("i.db"), IndexSchema.schema).use { CodeIndexRepository(it).putMeta(mapOf("k" to "v")) }
        SqliteDatabase(dir.resolve("i.db"), IndexSchema.schema).use { assertEquals("v", CodeIndexRepository(it).meta("k")) }
    }

    @Test fun `reopening with another schema version empties the index`(@TempDir dir: Path) {
        SqliteDatabase(dir.resolve("i.db"), IndexSchema.schema).use { CodeIndexRepository(it).putMeta(mapOf("k" to "v")) }
        // Meta written under the core schema is gone once Extra is added, and extra_rows now
        // exists.
        SqliteDatabase(dir.resolve("i.db"), IndexSchema.schema(listOf(Extra))).use { db ->
            assertNull(CodeIndexRepository(db).meta("k"))
            assertTrue("extra_rows" in names(db, "table"))
            CodeIndexRepository(db).putMeta(mapOf("k" to "v"))
        }
        // Another extension of the same version: its tables differ, so the index is emptied too.
        SqliteDatabase(dir.resolve("i.db"), IndexSchema.schema(listOf(Other))).use { db ->
            assertNull(CodeIndexRepository(db).meta("k"))
            // extra_rows is dropped once Other replaces Extra.
            assertFalse("extra_rows" in names(db, "table"))
        }
    }
}
