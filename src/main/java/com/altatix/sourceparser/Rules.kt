/*
 * Holds, for each grammar, the tree-sitter node type names and field names that extraction
 * matches, as one immutable Rules value for each of six languages. A set or map left at its
 * default means the language has nothing of that sort, so JavaScript declares no typed names and
 * Go lists no construction calls or supertype lists. The companion's of maps a Language to its
 * table. HTML has no table and throws, just as Grammars has no branch for html. Each entry must be
 * a node type the bundled grammar emits, or it matches nothing.
 */
package com.altatix.sourceparser

/** The node types of one grammar that the extraction looks for. */
internal class Rules(
    /** Type declarations, with the kind they get. */
    val types: Map<String, String>,
    /** Callable declarations, with their kind; a `function` directly inside a type becomes a `method`. */
    val callables: Map<String, String>,
    val calls: Set<String>,
    /** The calls that construct (`new T()`). */
    val constructions: Set<String> = emptySet(),
    /** `receiver.name` expressions. */
    val members: Set<String>,
    /** Identifiers: callee, parameter and variable names. */
    val names: Set<String>,
    val blocks: Set<String>,
    /** Nodes that declare names with a type, and the fields or child node types that hold the type. */
    val declared: Set<String> = emptySet(),
    val typeSlots: Set<String> = emptySet(),
    /** Type names, plain and qualified (`a.b.T`). */
    val typeNames: Set<String> = emptySet(),
    val qualifiedTypes: Set<String> = emptySet(),
    /** Supertype lists, with the kind of their refs. */
    val supers: Map<String, String> = emptyMap(),
    /** A call of a capitalised name constructs (Kotlin, Python). */
    val capitalConstructs: Boolean = false,
) {
    /**
     * The tables are built in declaration order when the companion is first used. TYPESCRIPT's
     * initializer reads JAVASCRIPT's sets and maps, so JAVASCRIPT must stay declared above it.
     */
    companion object {
        /**
         * Records and annotation types fold into class and interface. object_creation_expression
         * is in both calls and constructions, so new T() is a call flagged as constructing.
         * method_declaration is listed as declared, so its return type is read through the same
         * type slots as a variable's.
         */
        private val JAVA = Rules(
            types = mapOf(
                "class_declaration" to "class", "record_declaration" to "class", "interface_declaration" to "interface",
                "annotation_type_declaration" to "interface", "enum_declaration" to "enum",
            ),
            callables = mapOf(
                "method_declaration" to "method", "constructor_declaration" to "constructor",
                "compact_constructor_declaration" to "constructor",
            ),
            calls = setOf("method_invocation", "object_creation_expression"),
            constructions = setOf("object_creation_expression"),
            members = setOf("field_access"),
            names = setOf("identifier"),
            blocks = setOf(
                "if_statement", "for_statement", "enhanced_for_statement", "while_statement", "do_statement",
                "switch_expression", "try_statement", "try_with_resources_statement",
            ),
            declared = setOf(
                "formal_parameter", "field_declaration", "local_variable_declaration", "constant_declaration",
                "enhanced_for_statement", "method_declaration", "spread_parameter",
            ),
            // A varargs parameter's type has no field name.
            typeSlots = setOf("type", "type_identifier", "generic_type", "scoped_type_identifier"),
            typeNames = setOf("type_identifier"),
            qualifiedTypes = setOf("scoped_type_identifier"),
            supers = mapOf("superclass" to "extends", "super_interfaces" to "implements", "extends_interfaces" to "extends"),
        )

        /**
         * The Kotlin grammar has no separate new expression, so constructions stays empty and
         * capitalConstructs flags a call of a capitalised name, such as Circle(1.0), as
         * constructing. primary_constructor counts as a callable. names includes type_identifier,
         * and nullable_type is a type slot next to user_type.
         */
        private val KOTLIN = Rules(
            types = mapOf("class_declaration" to "class", "object_declaration" to "object"),
            callables = mapOf(
                "function_declaration" to "function", "secondary_constructor" to "constructor",
                "primary_constructor" to "constructor",
            ),
            calls = setOf("call_expression"),
            members = setOf("navigation_expression"),
            names = setOf("simple_identifier", "type_identifier"),
            blocks = setOf(
                "if_expression", "for_statement", "while_statement", "do_while_statement", "when_expression",
                "try_expression",
            ),
            declared = setOf("parameter", "class_parameter", "variable_declaration", "function_declaration"),
            typeSlots = setOf("user_type", "nullable_type"),
            typeNames = setOf("type_identifier"),
            qualifiedTypes = setOf("user_type"),
            // A supertype without a constructor call is an interface: see Extractor.
            supers = mapOf("delegation_specifier" to "extends"),
            capitalConstructs = true,
        )

        /**
         * Python type names are plain identifier nodes, the same node type used for names. A
         * dotted type such as pkg.models.User is an attribute node, which is also the node type of
         * receiver.name. assignment counts as a declaration, and return_type holds a function's
         * annotated result.
         */
        private val PYTHON = Rules(
            types = mapOf("class_definition" to "class"),
            callables = mapOf("function_definition" to "function"),
            calls = setOf("call"),
            members = setOf("attribute"),
            names = setOf("identifier"),
            blocks = setOf(
                "if_statement", "for_statement", "while_statement", "try_statement", "with_statement", "match_statement",
            ),
            declared = setOf("typed_parameter", "typed_default_parameter", "assignment", "function_definition"),
            typeSlots = setOf("type", "return_type"),
            typeNames = setOf("identifier"),
            qualifiedTypes = setOf("attribute"),
            capitalConstructs = true,
        )

        /**
         * type_spec and type_alias both give kind type. method_elem, a method listed in an
         * interface, is a callable. There are no constructions or supertype lists, and
         * capitalConstructs stays false. The result field holds a function's return type.
         */
        private val GO = Rules(
            types = mapOf("type_spec" to "type", "type_alias" to "type"),
            callables = mapOf(
                "function_declaration" to "function", "method_declaration" to "method", "method_elem" to "method",
            ),
            calls = setOf("call_expression"),
            members = setOf("selector_expression"),
            names = setOf("identifier", "field_identifier", "type_identifier"),
            blocks = setOf(
                "if_statement", "for_statement", "expression_switch_statement", "type_switch_statement", "select_statement",
            ),
            declared = setOf(
                "parameter_declaration", "variadic_parameter_declaration", "field_declaration", "var_spec", "const_spec",
                "function_declaration", "method_declaration", "method_elem",
            ),
            typeSlots = setOf("type", "result"),
            typeNames = setOf("type_identifier"),
            qualifiedTypes = setOf("qualified_type"),
        )

        /**
         * Both class declarations and class expressions (node type class) are types. Arrow
         * functions and function expressions are callables of kind function. new_expression sits
         * in both calls and constructions. declared, typeSlots and the type-name sets keep their
         * empty defaults, since plain JavaScript has no type annotations.
         */
        private val JAVASCRIPT = Rules(
            types = mapOf("class_declaration" to "class", "class" to "class"),
            callables = mapOf(
                "function_declaration" to "function", "generator_function_declaration" to "function",
                "method_definition" to "method", "arrow_function" to "function", "function_expression" to "function",
            ),
            calls = setOf("call_expression", "new_expression"),
            constructions = setOf("new_expression"),
            members = setOf("member_expression"),
            names = setOf("identifier", "property_identifier", "private_property_identifier"),
            blocks = setOf(
                "if_statement", "for_statement", "for_in_statement", "while_statement", "do_statement",
                "switch_statement", "try_statement",
            ),
            supers = mapOf("class_heritage" to "extends"),
        )

        /**
         * Builds on the JavaScript tables. The + on types and callables adds TypeScript-only node
         * types whose keys do not overlap JavaScript's, so no JavaScript entry is replaced. Calls,
         * members, names and blocks are the same sets. Bodiless signatures (method_signature,
         * abstract_method_signature, function_signature) count both as callables and as declared
         * nodes.
         */
        private val TYPESCRIPT = Rules(
            types = JAVASCRIPT.types + mapOf(
                "abstract_class_declaration" to "class", "interface_declaration" to "interface",
                "enum_declaration" to "enum", "type_alias_declaration" to "type",
            ),
            callables = JAVASCRIPT.callables + mapOf(
                "method_signature" to "method", "abstract_method_signature" to "method", "function_signature" to "function",
            ),
            calls = JAVASCRIPT.calls,
            constructions = JAVASCRIPT.constructions,
            members = JAVASCRIPT.members,
            names = JAVASCRIPT.names,
            blocks = JAVASCRIPT.blocks,
            declared = setOf(
                "required_parameter", "optional_parameter", "public_field_definition", "property_signature",
                "variable_declarator", "function_declaration", "method_definition", "method_signature",
                "abstract_method_signature", "function_signature", "arrow_function",
            ),
            typeSlots = setOf("type", "return_type"),
            typeNames = setOf("type_identifier"),
            qualifiedTypes = setOf("nested_type_identifier"),
            supers = mapOf("extends_clause" to "extends", "implements_clause" to "implements", "extends_type_clause" to "extends"),
        )

        /**
         * The when covers every Language with no else, so a new Language entry does not compile
         * until it gets a branch here. HTML has file endings in Language but no Rules, and asking
         * for its Rules throws IllegalStateException through error.
         */
        fun of(language: Language): Rules = when (language) {
            Language.JAVA -> JAVA
            Language.KOTLIN -> KOTLIN
            Language.PYTHON -> PYTHON
            Language.GO -> GO
            Language.JAVASCRIPT -> JAVASCRIPT
            Language.TYPESCRIPT -> TYPESCRIPT
            Language.HTML -> error("No grammar for html")
        }
    }
}
