package com.altatix.sourceparser

import com.altatix.client.response.Parameter
import org.treesitter.TSNode

/** One walk over a parsed file that collects its symbols, calls and type refs, then cuts its chunks. */
internal class Extractor(private val path: String, private val language: Language, private val tree: SyntaxTree) {
    private val rules = Rules.of(language)

    private class Sym(
        val id: String, val name: String, val owner: String, val kind: String, val callable: Boolean,
        val startLine: Int, val endLine: Int, val signature: String, val snippet: String, val parameters: List<Parameter>,
    ) {
        val blocks = ArrayList<ParsedBlock>()
        var firstMember = Int.MAX_VALUE
    }

    /** Where the walk is: the enclosing types' names, the innermost type and the innermost callable. */
    private class Scope(val owner: List<String>, val type: Sym?, val callable: Sym?)

    private class Call(
        val caller: Sym, val owner: List<String>, val name: String, val receiver: String?, val arguments: String,
        val line: Int, val constructs: Boolean,
    )

    /** A type name found in a declaration or a supertype list. */
    private class TypeName(val qualifier: String?, val name: String, val line: Int, val kind: String)

    private val symbols = ArrayList<Sym>()
    private val calls = ArrayList<Call>()
    private val typeRefs = LinkedHashSet<ParsedTypeRef>()
    private val ids = HashMap<String, Int>()
    // Declared types of the locals and parameters of each callable, and of the fields of each owner.
    private val locals = HashMap<Sym, HashMap<String, String>>()
    private val fields = HashMap<String, HashMap<String, String>>()
    // Imported names by their local alias (`import a.B as C`), so a construction or a receiver type names the type.
    private val aliases = HashMap<String, String>()
    private var pkg: String? = null

    fun extract(): ParsedSource {
        val root = tree.root
        // Depth first, in source order, without recursion: expressions nest thousands deep in generated code.
        val pending = ArrayDeque<Pair<TSNode, Scope>>()
        pending.add(root to Scope(emptyList(), null, null))
        while (pending.isNotEmpty()) {
            val (n, scope) = pending.removeLast()
            val inner = visit(n, n.type, scope) ?: continue
            for (i in n.namedChildCount - 1 downTo 0) pending.add(n.getNamedChild(i) to inner)
        }
        return ParsedSource(
            path, language, pkg, hasError(root),
            symbols.map {
                ParsedSymbol(
                    it.id, path, it.name, it.owner, it.kind, it.callable, language.id, it.startLine, it.endLine,
                    it.signature, it.snippet, it.parameters, it.blocks,
                )
            },
            calls.map {
                val name = if (it.constructs) aliases[it.name] ?: it.name else it.name
                val receiverType = receiverType(it)?.let { type -> aliases[type] ?: type }
                ParsedCall(it.caller.id, name, it.receiver, receiverType, it.arguments, it.line, it.constructs, language.family)
            },
            typeRefs.toList(),
            chunks(),
        )
    }

    /** Takes what [n] holds and returns the scope for its children, or null when they hold nothing. */
    private fun visit(n: TSNode, t: String, scope: Scope): Scope? {
        val inner = if (t in rules.types || t in rules.callables) symbol(n, t, scope) ?: scope else scope
        scope.callable?.let { caller ->
            if (t in rules.calls) call(n, caller, scope.owner)
            if (t in rules.blocks) caller.blocks.add(ParsedBlock(blockKind(t), line(n), endLine(n)))
        }
        if (t in rules.declared) declaration(n, inner, inner !== scope)
        rules.supers[t]?.let { kind ->
            // A Kotlin supertype without a constructor call is an interface.
            val implements = t == "delegation_specifier" && children(n).none { it.type == "constructor_invocation" }
            typeNames(n, if (implements) "implements" else kind, true).forEach(::typeRef)
        }
        if (t in PACKAGES) pkg = children(n).lastOrNull()?.let(::text)
        if (t in IMPORTS) imports(n)
        // Every call into tree-sitter is slow: identifiers and comments hold nothing to walk.
        return if (t.endsWith("identifier") || "comment" in t) null else inner
    }

    /** Records a declaration and returns the scope inside it, or null when it has no name (an anonymous function). */
    private fun symbol(n: TSNode, t: String, scope: Scope): Scope? {
        val isType = t in rules.types
        var kind = rules.types[t] ?: rules.callables.getValue(t)
        var node = n
        var name = field(n, "name")?.let(::text)
        if (language == Language.KOTLIN) {
            name = if (kind == "constructor") scope.type?.name else children(n).firstOrNull { it.type in rules.names }?.let(::text)
        }
        if (name == null && t in ANONYMOUS) {
            // `const f = () => ...`: named by the variable, which the symbol spans.
            val parent = n.parent
            if (parent.type in NAMING) {
                name = (field(parent, "name") ?: field(parent, "property"))?.let(::text)
                node = parent
            }
        }
        name ?: return null
        kind = when {
            language == Language.KOTLIN && t == "class_declaration" -> {
                val keywords = (0 until n.childCount).map { n.getChild(it).type }
                if ("interface" in keywords) "interface" else if ("enum" in keywords) "enum" else "class"
            }
            t == "type_spec" -> when (field(n, "type")?.type) {
                "struct_type" -> "struct"
                "interface_type" -> "interface"
                else -> "type"
            }
            kind == "function" && scope.callable == null && scope.type != null -> "method"
            else -> kind
        }
        if (kind == "method" && (name == "constructor" || name == "__init__")) kind = "constructor"
        // A Go method belongs to its receiver's type.
        val owner = if (language == Language.GO && t == "method_declaration") {
            field(n, "receiver")?.let { typeNames(it, "type").firstOrNull() }?.let { listOf(it.name) } ?: scope.owner
        } else {
            scope.owner
        }
        val key = "$path|$kind|${owner.joinToString(".")}|$name"
        val seen = ids.merge(key, 1, Int::plus)!!
        val sym = Sym(
            SourceParser.stableId(if (seen == 1) key else "$key|$seen"), name, owner.joinToString("."), kind, !isType,
            line(node), endLine(node), signature(node, n, name), text(node), if (isType) emptyList() else parameters(n),
        )
        symbols.add(sym)
        // Python's supertypes are a plain argument list.
        if (isType) field(n, "superclasses")?.let { typeNames(it, "extends", true).forEach(::typeRef) }
        val container = scope.type
        if (container != null && scope.callable == null && sym.startLine > container.startLine) {
            container.firstMember = minOf(container.firstMember, sym.startLine)
        }
        return if (isType) Scope(owner + name, sym, scope.callable) else Scope(owner, scope.type, sym)
    }

    /** The declaration's header on one line: its text up to the body (or its first line). */
    private fun signature(node: TSNode, declaration: TSNode, name: String): String {
        val body = field(declaration, "body") ?: children(declaration).lastOrNull { it.type.endsWith("body") || it.type == "block" }
        val header = if (body != null && body.startByte >= node.startByte) tree.text(node.startByte, body.startByte) else text(node).substringBefore('\n')
        val line = header.replace(WHITESPACE, " ").trim().trimEnd('{', ':', '=', ' ').take(300)
        // A Kotlin primary constructor is only its parameter list.
        return if (line.startsWith("(")) name + line else line
    }

    private fun parameters(n: TSNode): List<Parameter> {
        val list = field(n, "parameters")
            ?: children(n).firstOrNull { it.type == "function_value_parameters" }
            ?: n.takeIf { it.type == "primary_constructor" }
        val entries = list?.let(::children) ?: listOfNotNull(field(n, "parameter"))
        return entries.filter { p -> NOT_PARAMETERS.none { p.type.contains(it) } }.flatMap { p ->
            val type = slots(p).firstOrNull()?.let { text(it).replace(WHITESPACE, " ").trim().removePrefix(":").trim() }
            val names = if (p.type in rules.names) listOf(text(p)) else declaredNames(p).map(::text).ifEmpty { listOf(text(p)) }
            names.map { Parameter(it, type) }
        }
    }

    /** Type refs for a declaration's types; the names it declares get the first type, for receiver types. */
    private fun declaration(n: TSNode, scope: Scope, isSymbol: Boolean) {
        val found = slots(n).flatMap { typeNames(it, "type") }
        found.forEach(::typeRef)
        if (isSymbol) return
        val type = found.firstOrNull()?.let { hint(listOfNotNull(it.qualifier, it.name).joinToString(".")) }
        if (type == null || type == "var") return
        val owner = scope.owner.joinToString(".")
        for (name in declaredNames(n)) {
            val written = text(name)
            when {
                name.type in rules.members -> if (written.startsWith("self.") || written.startsWith("this.")) {
                    fields.getOrPut(owner) { HashMap() }[written.substringAfter('.')] = type
                }
                // Kotlin's constructor parameters are (mostly) properties.
                scope.callable == null || n.type == "class_parameter" -> fields.getOrPut(owner) { HashMap() }[written] = type
                else -> locals.getOrPut(scope.callable) { HashMap() }[written] = type
            }
        }
    }

    private fun declaredNames(n: TSNode): List<TSNode> {
        val out = ArrayList<TSNode>()
        forEachChild(n) { field, c ->
            when (field) {
                "name", "pattern", "left" -> if (c.type in rules.names || c.type in rules.members) out.add(c)
                "declarator" -> field(c, "name")?.let(out::add)
                // Java varargs: `String... names`.
                null -> if (c.type == "variable_declarator") field(c, "name")?.let(out::add)
            }
        }
        // Kotlin and Python parameters have no name field.
        if (out.isEmpty() && n.type !in rules.callables) children(n).firstOrNull { it.type in rules.names }?.let(out::add)
        return out
    }

    /** The children holding a declaration's types. */
    private fun slots(n: TSNode): List<TSNode> {
        val out = ArrayList<TSNode>()
        forEachChild(n) { field, c -> if (field in rules.typeSlots || c.type in rules.typeSlots) out.add(c) }
        return out
    }

    /** The type names in [n]; in a supertype list, (JavaScript) identifiers and member expressions count too. */
    private fun typeNames(n: TSNode, kind: String, supers: Boolean = false, out: MutableList<TypeName> = ArrayList()): List<TypeName> {
        val t = n.type
        when {
            t in rules.qualifiedTypes || supers && t in rules.members -> {
                val written = clean(text(n))
                if (written.isNotEmpty()) {
                    out.add(TypeName(written.substringBeforeLast('.', "").ifEmpty { null }, written.substringAfterLast('.'), line(n), kind))
                }
                children(n).filter { it.type.endsWith("arguments") }.forEach { typeNames(it, "type", false, out) }
            }
            t in rules.typeNames || supers && t == "identifier" -> out.add(TypeName(null, text(n), line(n), kind))
            t == "keyword_argument" || t in rules.calls -> Unit
            // Type arguments are plain uses, even inside a supertype.
            t.endsWith("arguments") -> children(n).forEach { typeNames(it, "type", false, out) }
            else -> children(n).forEach { typeNames(it, kind, supers, out) }
        }
        return out
    }

    private fun typeRef(t: TypeName) {
        if (t.name.isNotEmpty() && t.name !in BUILTIN) typeRefs.add(ParsedTypeRef(t.name, t.line, t.kind, t.qualifier, null, language.family))
    }

    private fun imports(n: TSNode) {
        val line = line(n)
        fun add(name: String, qualifier: String?, alias: String? = null) {
            if (alias != null && name != "*" && name != "default") aliases[alias] = name
            typeRefs.add(ParsedTypeRef(name, line, "import", qualifier, alias, language.family))
        }
        fun dotted(path: String, wildcard: Boolean, alias: String?) =
            if (wildcard) add("*", path) else add(path.substringAfterLast('.'), path.substringBeforeLast('.', "").ifEmpty { null }, alias)
        val parts = children(n)
        when (language) {
            Language.JAVA -> parts.firstOrNull { it.type == "scoped_identifier" || it.type == "identifier" }
                ?.let { dotted(text(it), parts.any { p -> p.type == "asterisk" }, null) }
            Language.KOTLIN -> parts.firstOrNull { it.type == "identifier" }?.let {
                val alias = parts.firstOrNull { p -> p.type == "import_alias" }?.let { a -> children(a).lastOrNull() }?.let(::text)
                dotted(text(it), parts.any { p -> p.type == "wildcard_import" }, alias)
            }
            Language.GO -> field(n, "path")?.let(::text)?.let(::unquote)
                ?.let { add(it.substringAfterLast('/'), it, field(n, "name")?.let(::text)) }
            Language.PYTHON -> {
                // `import a.b [as c]` names a module; `from m import x [as y]` names x in m.
                val module = field(n, "module_name")?.let(::text)
                if (parts.any { it.type == "wildcard_import" } && module != null) add("*", module)
                forEachChild(n) { field, c ->
                    if (field != "name") return@forEachChild
                    val imported = if (c.type == "aliased_import") field(c, "name")?.let(::text) ?: return@forEachChild else text(c)
                    val alias = if (c.type == "aliased_import") field(c, "alias")?.let(::text) else null
                    if (module == null) add("*", imported, alias) else add(imported, module, alias)
                }
            }
            Language.JAVASCRIPT, Language.TYPESCRIPT -> {
                val source = field(n, "source")?.let(::text)?.let(::unquote) ?: return
                parts.firstOrNull { it.type == "import_clause" }?.let(::children)?.forEach { c ->
                    when (c.type) {
                        "identifier" -> add("default", source, text(c))
                        "namespace_import" -> add("*", source, children(c).firstOrNull()?.let(::text))
                        "named_imports" -> children(c).filter { it.type == "import_specifier" }.forEach { s ->
                            field(s, "name")?.let { add(text(it), source, field(s, "alias")?.let(::text)) }
                        }
                    }
                }
            }
            Language.HTML -> Unit
        }
    }

    private fun call(n: TSNode, caller: Sym, owner: List<String>) {
        val constructs = n.type in rules.constructions
        var receiver: TSNode? = null
        var callee = when {
            constructs -> field(n, "type") ?: field(n, "constructor") ?: return
            // Java: `object.name(...)`.
            field(n, "name") != null -> field(n, "name")!!.also { receiver = field(n, "object") }
            else -> field(n, "function") ?: children(n).firstOrNull() ?: return
        }
        if (!constructs && callee.type in rules.members) {
            val parts = children(callee)
            receiver = parts.first()
            // Kotlin wraps the name in a navigation_suffix.
            callee = parts.last().let { children(it).lastOrNull() ?: it }
        }
        val name = if (constructs) hint(clean(text(callee))) else text(callee)
        if (!IDENTIFIER.matches(name) || name == "super" || name == "this") return
        val arguments = field(n, "arguments")
            ?: children(n).firstOrNull { it.type == "call_suffix" }?.let { s -> children(s).firstOrNull { it.type == "value_arguments" } }
        calls.add(
            Call(
                caller, owner, name,
                receiver?.let { prefix(it, 200).replace(WHITESPACE, " ") }?.let { if (it == "self") "this" else it },
                arguments?.let { prefix(it, 1000).trim().removePrefix("(").removeSuffix(")") } ?: "",
                line(callee),
                constructs || rules.capitalConstructs && name.first().isUpperCase(),
            ),
        )
    }

    /** The declared type of a receiver that is a local, a parameter or a field, or a field of one (`this.x`, `s.repo`). */
    private fun receiverType(c: Call): String? {
        val parts = c.receiver?.split('.') ?: return null
        if (parts.any { !PLAIN.matches(it) }) return null
        val self = parts[0] == "this" || parts[0] == "self"
        var type = when {
            self && parts.size > 1 -> fieldType(c.owner, parts[1])
            self -> null
            else -> locals[c.caller]?.get(parts[0]) ?: fieldType(c.owner, parts[0])
        }
        for (field in parts.drop(if (self) 2 else 1)) type = type?.let { fields[it]?.get(field) }
        return type
    }

    private fun fieldType(owner: List<String>, name: String): String? =
        (owner.size downTo 0).firstNotNullOfOrNull { fields[owner.take(it).joinToString(".")]?.get(name) }

    /** One chunk per callable, one per type (its lines up to its first member), then the lines left over. */
    private fun chunks(): List<ParsedChunk> {
        val lines = tree.source.split('\n')
        fun text(from: Int, to: Int) = lines.subList(from - 1, to.coerceAtMost(lines.size)).joinToString("\n")
        val out = ArrayList<ParsedChunk>()
        val covered = BooleanArray(lines.size + 2)
        for (s in symbols) {
            val end = if (s.callable) s.endLine else minOf(s.endLine, maxOf(s.startLine, s.firstMember - 1))
            out.add(ParsedChunk(s.id, path, s.id, s.name, s.kind, s.startLine, end, if (s.callable) s.snippet else text(s.startLine, end)))
            covered.fill(true, s.startLine, end + 1)
        }
        var line = 1
        while (line <= lines.size) {
            if (covered[line]) {
                line++
                continue
            }
            val from = line
            while (line <= lines.size && !covered[line] && line - from < FILE_CHUNK_LINES) line++
            val body = text(from, line - 1)
            if (body.any { it.isLetterOrDigit() }) {
                out.add(ParsedChunk(SourceParser.stableId("$path|file|$from"), path, null, null, "file", from, line - 1, body))
            }
        }
        return out
    }

    // An error or missing node the tree shows; the Kotlin grammar flags some valid files with hidden ones only.
    private fun hasError(root: TSNode): Boolean {
        val pending = ArrayDeque(listOf(root))
        while (pending.isNotEmpty()) {
            val n = pending.removeLast()
            if (n.isError || n.isMissing) return true
            if (n.hasError()) for (i in 0 until n.childCount) pending.add(n.getChild(i))
        }
        return false
    }

    private fun text(n: TSNode) = tree.text(n)

    // Receivers and arguments nest: a chain of n calls would otherwise copy its text n times.
    private fun prefix(n: TSNode, max: Int) = tree.text(n.startByte, minOf(n.endByte, n.startByte + max))

    private fun line(n: TSNode) = n.startPoint.row + 1

    // A node that ends at the start of a line ends on the line before.
    private fun endLine(n: TSNode) = n.endPoint.let { if (it.column == 0 && it.row > n.startPoint.row) it.row else it.row + 1 }

    private fun field(n: TSNode, name: String): TSNode? = n.getChildByFieldName(name)?.takeUnless { it.isNull }

    private fun children(n: TSNode): List<TSNode> = List(n.namedChildCount) { n.getNamedChild(it) }

    private inline fun forEachChild(n: TSNode, action: (String?, TSNode) -> Unit) {
        for (i in 0 until n.namedChildCount) action(n.getFieldNameForNamedChild(i), n.getNamedChild(i))
    }

    private companion object {
        const val FILE_CHUNK_LINES = 40
        val WHITESPACE = Regex("\\s+")
        val GENERIC = Regex("<[^<>]*>")
        val PLAIN = Regex("[\\p{L}_$][\\p{L}\\p{N}_$]*")
        val IDENTIFIER = Regex("[\\p{L}_$][\\p{L}\\p{N}_$]*(\\.[\\p{L}_$][\\p{L}\\p{N}_$]*)*")
        val PACKAGES = setOf("package_declaration", "package_header", "package_clause")
        val IMPORTS = setOf("import_declaration", "import_header", "import_spec", "import_statement", "import_from_statement")
        val ANONYMOUS = setOf("arrow_function", "function_expression")
        val NAMING = setOf("variable_declarator", "public_field_definition", "field_definition")
        val NOT_PARAMETERS = listOf("comment", "modifiers", "separator")
        // Names that no file declares; refs to them would only count as unresolved.
        val BUILTIN = setOf(
            "var", "String", "Object", "Int", "Long", "Short", "Byte", "Double", "Float", "Boolean", "Char", "Unit",
            "Any", "Nothing", "int", "string", "bool", "byte", "rune", "error", "any", "float32", "float64", "int8",
            "int16", "int32", "int64", "uint", "uint8", "uint16", "uint32", "uint64", "uintptr", "complex64",
            "complex128", "str", "float", "bytes", "list", "dict", "set", "tuple", "object", "None",
        )

        fun blockKind(type: String) = when {
            "switch" in type -> "switch"
            "for" in type -> "for"
            type.startsWith("do") -> "do"
            else -> type.substringBefore('_')
        }

        /** A written type without type arguments, spaces or pointer marks: `a.b.T`. */
        fun clean(written: String): String {
            var s = written
            while ('<' in s) s = s.replace(GENERIC, "").takeIf { it != s } ?: break
            return s.filter { it.isLetterOrDigit() || it == '_' || it == '$' || it == '.' }.trim('.')
        }

        /** A type as a receiver or constructor name: the package (lower-case segments) left out. */
        fun hint(written: String): String =
            written.split('.').let { parts -> (parts.dropLast(1).filter { it.firstOrNull()?.isUpperCase() == true } + parts.last()).joinToString(".") }

        fun unquote(s: String) = s.trim('"', '\'', '`')
    }
}
