/*
 * Resolves type references found in source files to the files, and where possible the
 * declarations, that define them, and labels each link with how it was found. The public resolve
 * builds one shared Index of lookup maps, groups references by source file and hands those groups
 * to Pieces.map. For each file a FileScope first reads that file's import rows into its named,
 * module, package and wildcard tables, and later lookups for plain and qualified names consult
 * those tables. The strategy depends on the source file's language group (jvm, go, js, python or
 * other). Batch results are merged into one TypeResolution.
 */
package com.altatix.codeindexer

import com.altatix.client.response.TypeLink

object TypeResolver {

    /**
     * The id is null when only a file or module matched. The confidence is one of "import",
     * "same-package", "qualified" or "unique-name".
     */
    private class Target(val path: String, val id: String?, val confidence: String)

    fun resolve(
        paths: Map<String, String>,
        packages: Map<String, String>,
        declarations: List<Declaration>,
        refs: List<TypeRefRow>,
        pieces: Int = Pieces.DEFAULT,
    ): TypeResolution {
        /**
         * Built once and read by every piece; FileScope caches are per file and are not shared.
         */
        val index = Index(paths, packages, declarations)
        /**
         * Grouping by path keeps all of a file's rows in one piece, so its FileScope sees every
         * import of that file.
         */
        val parts = Pieces.map(refs.groupBy { it.path }.entries.toList(), pieces) { resolve(index, it) }
        /**
         * Each path falls in exactly one piece, so putAll never overwrites another piece's
         * per-path count.
         */
        return TypeResolution(
            parts.flatMap { it.links },
            parts.sumOf { it.unresolved },
            parts.fold(HashMap<String, Int>()) { map, part -> map.putAll(part.unresolvedByPath); map },
        )
    }

    private fun resolve(index: Index, files: List<Map.Entry<String, List<TypeRefRow>>>): TypeResolution {
        val links = ArrayList<TypeLink>()
        var unresolved = 0
        val byPath = HashMap<String, Int>()
        for ((from, own) in files) {
            // Only import rows shape the scope. The loop below resolves those same rows again
            // through importTarget, which answers from the resolvedImports cache.
            val scope = FileScope(from, own.filter { it.kind == "import" }, index)
            val drawn = HashSet<String>()
            for (ref in own) {
                val target = if (ref.kind == "import") scope.importTarget(ref) else scope.resolve(ref)
                if (target == null) {
                    // Failed imports are dropped silently; only non-import references count as
                    // unresolved.
                    if (ref.kind != "import") {
                        unresolved += 1
                        byPath.merge(from, 1) { a, b -> a + b }
                    }
                    continue
                }
                // A reference that resolves into its own file yields no link and is not counted as
                // unresolved.
                if (target.path == from) continue
                // The key leaves out the declaration id, so repeats of one name and kind on one
                // line that point at the same file give one link.
                if (!drawn.add("${ref.line}|${ref.name}|${ref.kind}|${target.path}")) continue
                links.add(TypeLink(from, ref.line, ref.name, ref.kind, target.path, target.id, target.confidence))
            }
        }
        return TypeResolution(links, unresolved, byPath)
    }

    /**
     * unique() will not guess these names by project-wide uniqueness, because a single match is
     * likely to be a coincidence.
     */
    private val COMMON = setOf(
        "Config", "Options", "Props", "State", "Context", "Result", "Response", "Request", "Event",
        "Error", "Item", "Data", "Node", "Type", "Value", "Entry", "Key", "Model", "Builder",
        "Factory", "Handler", "Listener", "Callback", "Service", "Client", "Provider", "Manager",
        "Status", "Info", "Settings", "Params", "Args", "Message", "Base", "Default", "Impl",
        "Util", "Utils", "Helper", "Constants", "Main", "App", "Module", "Component", "View",
        "Page", "Store", "Action", "Mode", "Kind", "Id", "Name", "Text", "Label", "File", "Path",
        "Size", "Range", "Point", "Line", "Row", "Column", "Table", "Field", "Record", "Schema",
        "Token", "User", "Session", "Job", "Task", "Command", "Query", "Filter",
    )

    /**
     * scriptFile ranks candidates by position here, and a lower index wins. It uses indexOfLast,
     * so "a.d.ts" ranks as ".d.ts" (2), not ".ts" (0).
     */
    private val SCRIPT_EXTENSIONS = listOf(
        ".ts", ".tsx", ".d.ts", ".js", ".jsx", ".mjs", ".cjs", ".mts", ".cts", ".vue", ".svelte",
    )

    /**
     * Matches .js, .jsx, .mjs, .cjs, .mjsx and .cjsx at the end, so a written "./util.js" is
     * looked up as "./util".
     */
    private val SCRIPT_WRITTEN = Regex("""\.(m|c)?jsx?$""")

    /**
     * For example, "kotlin" maps to "jvm", "html" maps to "js", and "go" is returned unchanged.
     */
    fun group(family: String): String =
        when (family) {
            "js", "svelte", "vue", "html" -> "js"
            "java", "kotlin", "groovy", "scala" -> "jvm"
            else -> family
        }

    private class FileScope(
        val from: String,
        imports: List<TypeRefRow>,
        val index: Index,
    ) {
        val group = index.group(from)
        val pkg = index.pkg(from)
        /**
         * The empty string means a top-level file. It is the base for relative imports and the Go
         * same-package test.
         */
        val dir = from.substringBeforeLast('/', "")
        /**
         * A key mapped to null still counts. resolve checks containsKey, so a failed named import
         * blocks other fallbacks.
         */
        val named = HashMap<String, Target?>()
        val packagesByName = HashMap<String, String?>()
        val modules = HashMap<String, String?>()
        val wildcards = HashSet<String>()
        private val resolvedImports = HashMap<TypeRefRow, Target?>()

        /**
         * The constructor must finish before resolve or qualified are called, since both read the
         * tables filled here.
         */
        init {
            for (imp in imports) {
                val target = importTarget(imp)
                val alias = imp.alias ?: imp.name
                when {
                    // Go import keys are always the package's local name — the alias, or, when
                    // there is none, the final path segment.
                    group == "go" -> packagesByName[imp.alias ?: (imp.qualifier ?: "").substringAfterLast('/')] =
                        goPackage(imp.qualifier ?: "")
                    // JVM wildcards produce no target here. Only the qualifier is kept, and
                    // resolve uses it per reference.
                    imp.name == "*" && group == "jvm" -> imp.qualifier?.let { wildcards.add(it) }
                    // Namespace or star imports from other languages are keyed by alias, or by the
                    // module spec when there is no alias.
                    imp.name == "*" -> modules[imp.alias ?: imp.qualifier ?: ""] = target?.path
                    else -> {
                        named[alias] = target
                        // If the import hit a file but no declaration, such as Python "from pkg
                        // import mod", the alias also works as a qualifier in "mod.Foo".
                        if (target != null && target.id == null) modules[alias] = target.path
                    }
                }
            }
        }

        fun importTarget(imp: TypeRefRow): Target? =
            resolvedImports.getOrPut(imp) {
                val module = imp.qualifier ?: ""
                when (group) {
                    "js" -> scriptModule(module)?.let { file ->
                        val decl = inFile(file, if (imp.name == "default") imp.alias else imp.name, false)
                        Target(file, decl?.id, "import")
                    }
                    "python" -> pythonImport(imp)
                    "jvm" -> {
                        // Wildcards are handled through the wildcards set, never as a direct
                        // target.
                        if (imp.name == "*") {
                            null
                        } else {
                            // Both plain and nested imports match. For "a.b.Outer.Inner" (name
                            // Inner, qualifier a.b.Outer), a declaration matches when its package
                            // is a.b and its owner is Outer. Non-callables are preferred, then the
                            // nearest path wins.
                            index.byName[imp.name].orEmpty()
                                .filter {
                                    index.group(it.path) == "jvm" && (
                                        index.pkg(it.path) == module || "${index.pkg(it.path)}.${it.owner}" == module
                                        )
                                }
                                .let { all -> nearest(all.filter { !it.callable }.ifEmpty { all }) }
                                ?.let { Target(it.path, it.id, "import") }
                        }
                    }
                    else -> null
                }
            }

        /**
         * The order is: an explicit qualifier, then named imports, then the group-specific
         * fallback below.
         */
        fun resolve(ref: TypeRefRow): Target? {
            val qualifier = ref.qualifier
            if (qualifier != null) return qualified(ref, qualifier)
            if (named.containsKey(ref.name)) return named[ref.name]

            return when (group) {
                "jvm" -> {
                    val candidates = types(ref.name).filter { index.group(it.path) == "jvm" }
                    // With a known package, the same package is tried first, then wildcard
                    // imports. A project-wide guess is never made in that case.
                    if (pkg != null) {
                        nearest(candidates.filter { index.pkg(it.path) == pkg })
                            ?.let { Target(it.path, it.id, "same-package") }
                            ?: nearest(
                                candidates.filter {
                                    // A wildcard can name a package ("a.b.*") or an owning type
                                    // ("a.b.Outer.*"). The second case is matched through
                                    // "$p.${it.owner}".
                                    wildcards.isNotEmpty() &&
                                        (index.pkg(it.path).let { p -> (p != null && p in wildcards) || "$p.${it.owner}" in wildcards })
                                },
                            )?.let { Target(it.path, it.id, "import") }
                    } else {
                        // With no package recorded for the file, the name is accepted only if
                        // exactly one JVM type declares it.
                        unique(ref, candidates)
                    }
                }
                "go" -> nearest(
                    types(ref.name).filter { index.group(it.path) == "go" && it.path.substringBeforeLast('/', "") == dir },
                )?.let { Target(it.path, it.id, "same-package") }
                "js", "python" -> null
                else -> unique(ref, types(ref.name).filter { index.group(it.path) == group })
            }
        }

        /**
         * For JVM, the qualifier is either a package ("a.b" plus Foo), a bare owner ("Outer", any
         * package), or a package plus owner ("a.b.Outer" needs owner Outer in a.b). For Go, the
         * qualifier is the package's local name, mapped to a directory whose files are searched.
         */
        private fun qualified(ref: TypeRefRow, qualifier: String): Target? =
            when (group) {
                "jvm" -> nearest(
                    types(ref.name).filter {
                        index.group(it.path) == "jvm" && (
                            index.pkg(it.path) == qualifier || (
                                it.owner == qualifier.substringAfterLast('.') &&
                                    (!qualifier.contains('.') || index.pkg(it.path) == qualifier.substringBeforeLast('.'))
                                )
                            )
                    },
                )?.let { Target(it.path, it.id, "qualified") }
                "go" -> packagesByName[qualifier]
                    ?.let { index.dirs[it].orEmpty() }
                    ?.flatMap { inFiles(it, ref.name) }
                    ?.let(::nearest)
                    ?.let { Target(it.path, it.id, "import") }
                "js", "python" -> modules[qualifier]?.let { file -> Target(file, inFile(file, ref.name, false)?.id, "import") }
                else -> null
            }

        // Unqualified, project-wide: the single candidate declaring the name, unless the name
        // is a common one.
        private fun unique(ref: TypeRefRow, candidates: List<Declaration>): Target? {
            // This applies even when exactly one candidate exists.
            if (ref.name in COMMON) return null
            return candidates.singleOrNull()?.let { Target(it.path, it.id, "unique-name") }
        }

        // --- lookups ---

        private fun types(name: String): List<Declaration> = index.typesByName[name].orEmpty()

        /**
         * Only type-like declarations count. It is used for Go, where a package spans every file
         * in its directory.
         */
        private fun inFiles(path: String, name: String): List<Declaration> =
            index.byPath[path].orEmpty().filter { it.name == name && !it.callable }

        /**
         * A non-callable match is preferred. With types false, the first callable of that name is
         * the fallback.
         */
        private fun inFile(file: String, name: String?, types: Boolean): Declaration? {
            name ?: return null
            val matches = index.byPath[file].orEmpty().filter { it.name == name }
            return matches.firstOrNull { !it.callable } ?: if (types) null else matches.firstOrNull()
        }

        private fun nearest(candidates: List<Declaration>): Declaration? = nearestBy(candidates) { it.path }

        /**
         * Candidates are grouped by how many leading directories they share with the source file,
         * and the deepest group is kept. A tie between different paths returns null. For example,
         * from "src/a/x.kt", "src/a/y.kt" (2) beats "src/b/z.kt" (1).
         */
        private fun <T> nearestBy(candidates: List<T>, pathOf: (T) -> String): T? {
            if (candidates.size <= 1) return candidates.firstOrNull()
            val best = candidates.groupBy { shared(pathOf(it), from) }.entries.maxBy { it.key }.value
            // Several winners in the same path are allowed, and the first is taken.
            return best.singleOrNull() ?: best.takeIf { it.map(pathOf).distinct().size == 1 }?.first()
        }

        // --- resolution utilities ---

        private fun scriptModule(spec: String): String? {
            // A relative spec is joined to the file's directory. Climbing above the root gives
            // null.
            if (spec.startsWith(".")) return join(dir, spec)?.let(::scriptFile)
            val bare = when {
                spec.startsWith("@/") || spec.startsWith("~/") -> spec.drop(2)
                spec.startsWith("/") -> spec.drop(1)
                // Scoped (`@scope/pkg`) and bare package names are not looked up.
                spec.startsWith("@") || !spec.contains('/') -> return null
                else -> spec
            }
            // Aliased specs are matched by path suffix. For example, "@/lib/api" becomes "lib/api"
            // and is looked up among stems whose last segment is "api" and that end in "/lib/api".
            val stem = bare.replace(SCRIPT_WRITTEN, "")
            return index.stemsByLast[stem.substringAfterLast('/')]
                .orEmpty()
                .filter { it == stem || it.endsWith("/$stem") }
                .let { nearestBy(it) { s -> s } }
                ?.let(::scriptFile)
        }

        private fun scriptFile(base: String): String? {
            // A spec that already names an existing script file is used as written.
            if (base in index.families && index.group(base) == "js") return base
            val stem = base.replace(SCRIPT_WRITTEN, "")
            return index.stems[stem].orEmpty().filter { index.group(it) == "js" }.minByOrNull { path ->
                val extension = SCRIPT_EXTENSIONS.indexOfLast { path.endsWith(it) }
                (if (extension < 0) SCRIPT_EXTENSIONS.size else extension) + ("/$path".removePrefix("/$stem").contains("/index.").let { if (it) 100 else 0 })
            }
        }

        private fun pythonImport(imp: TypeRefRow): Target? {
            val module = imp.qualifier ?: ""
            val path = pythonBase(module) ?: return null
            val file = pythonFile(path)
            // A named import tries these in turn: a declaration in the module file, then a
            // submodule file "path/name", then the module file alone with no id.
            return when {
                imp.name == "*" -> file?.let { Target(it, null, "import") }
                else -> file?.let { inFile(it, imp.name, false) }?.let { Target(file, it.id, "import") }
                    ?: pythonFile("$path/${imp.name}".trimStart('/'))?.let { Target(it, null, "import") }
                    ?: file?.let { Target(it, null, "import") }
            }
        }

        private fun pythonBase(module: String): String? =
            if (module.startsWith(".")) {
                // One dot is the current directory, and each further dot climbs one level. From
                // "pkg/sub", "..models" gives "pkg/models". Climbing past the root gives null.
                val dots = module.takeWhile { it == '.' }.length
                var base = dir
                repeat(dots - 1) {
                    if (base.isEmpty()) return null
                    base = base.substringBeforeLast('/', "")
                }
                listOf(base, module.drop(dots).replace('.', '/')).filter { it.isNotEmpty() }.joinToString("/")
            } else {
                val ending = module.replace('.', '/')
                // An absolute module must match a stem by suffix, and some file under that stem
                // must end in ".py".
                val matches = index.stemsByLast[ending.substringAfterLast('/')].orEmpty().filter { candidate ->
                    (candidate == ending || candidate.endsWith("/$ending")) &&
                        index.stems[candidate].orEmpty().any { it.endsWith(".py") }
                }
                matches.let { nearestBy(it) { s -> s } }
            }

        private fun pythonFile(base: String): String? =
            index.stems[base].orEmpty().filter { it.endsWith(".py") || it.endsWith(".pyi") }.minByOrNull { it.length }

        private fun goPackage(importPath: String): String? {
            val parts = importPath.split('/').filter { it.isNotEmpty() }
            if (parts.isEmpty()) return null
            val suffixes = index.dirsByLast[parts.last()].orEmpty().filter { dir ->
                index.dirs[dir].orEmpty().any { index.group(it) == "go" }
            }
            // Longer tails are tried first, stopping at two segments unless the path has only one.
            // "mod/internal/util" tries three segments, then two, among Go directories ending in
            // "util".
            for (tail in parts.size downTo if (parts.size >= 2) 2 else 1) {
                val key = parts.takeLast(tail).joinToString("/")
                val matches = suffixes.filter { it == key || it.endsWith("/$key") }
                if (matches.isNotEmpty()) return nearestBy(matches) { it }
            }
            return null
        }

        private fun join(dir: String, relative: String): String? {
            val parts = dir.split('/').filter(String::isNotEmpty).toMutableList()
            // Empty and "." segments are ignored. ".." pops a directory, and popping past the root
            // returns null.
            for (part in relative.split('/')) when (part) {
                "", "." -> Unit
                ".." -> if (parts.isEmpty()) return null else parts.removeAt(parts.lastIndex)
                else -> parts.add(part)
            }
            return parts.joinToString("/")
        }

        private fun shared(a: String, b: String): Int {
            val x = a.split('/')
            val y = b.split('/')
            var i = 0
            // The last segment is excluded, so only directories are compared. "src/a/x.kt" and
            // "src/a/y.kt" give 2.
            while (i < x.size - 1 && i < y.size - 1 && x[i] == y[i]) i += 1
            return i
        }
    }

    // --- index maps ---

    private class Index(
        val families: Map<String, String>,
        val packages: Map<String, String>,
        declarations: List<Declaration>,
    ) {
        val byName = declarations.groupBy { it.name }
        val typesByName = declarations.filter { !it.callable }.groupBy { it.name }
        val byPath = declarations.groupBy { it.path }
        val stems: Map<String, List<String>>
        val stemsByLast: Map<String, List<String>>
        val dirs: Map<String, List<String>>
        val dirsByLast: Map<String, List<String>>

        init {
            val stemMap = HashMap<String, MutableList<String>>()
            for (path in families.keys) {
                val file = path.substringAfterLast('/')
                val dir = path.substringBeforeLast('/', "")
                // The stem is the path without its extension, with ".d.ts" removed whole. For
                // example, "src/a.d.ts" becomes "src/a".
                val noExt = file.removeSuffix(".d.ts").substringBeforeLast('.')
                stemMap.getOrPut("${if (dir.isEmpty()) "" else "$dir/"}$noExt") { mutableListOf() }.add(path)
                // Index and __init__.py files are also registered under their directory, so
                // importing "pkg" can reach "pkg/__init__.py" or "pkg/index.ts".
                if (file.startsWith("index.") || file == "__init__.py") stemMap.getOrPut(dir) { mutableListOf() }.add(path)
            }
            stems = stemMap
            // These last-segment maps limit suffix searches to stems or directories whose final
            // name matches.
            stemsByLast = stems.keys.groupBy { it.substringAfterLast('/') }
            dirs = families.keys.groupBy { it.substringBeforeLast('/', "") }
            dirsByLast = dirs.keys.groupBy { it.substringAfterLast('/') }
        }

        fun pkg(path: String) = packages[path]
        /**
         * A path with no recorded family falls into the "" group, which matches no special case.
         */
        fun group(path: String) = TypeResolver.group(families[path] ?: "")
    }
}
