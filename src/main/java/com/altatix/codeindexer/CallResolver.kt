package com.altatix.codeindexer

import com.altatix.client.response.FlowEdge
import com.altatix.sourceparser.SourceParser

/**
 * Resolves raw call sites into graph edges against the extracted callables. Pure and I/O-free:
 * the walker produces the [Call]s and [Callable]s, this does the name matching.
 *
 * A call site names a callee and (often) a receiver or receiver type that hints at its owner. We emit only
 * unambiguous edges: a hint must match exactly one callable in the call's own language
 * family (exact owner, else unique endsWith(".owner")); a declared receiver TYPE that matches
 * nothing emits NOTHING. Then, only when the call has no receiver or an explicit `this.`, fall to a
 * sole same-family same-owner callable; then a name that is unique in its family.
 * Ambiguity never guesses. Everything dropped counts in [unresolved].
 *
 * Data flow is "direct-arguments" only: an edge from the caller to each resolved
 * call whose argument list is non-blank. Returned values, fields, and properties are not
 * modeled here.
 */
object CallResolver {

    data class Callable(
        val id: String,
        val name: String,
        val owner: String,
        val kind: String,
        val family: String,
    )

    /**
     * @property family the caller's language family. Resolution only matches callables in the same family.
     * @property path  the caller's file — attributes unresolved calls per file.
     */
    data class Call(
        val callerId: String,
        val name: String,
        val receiver: String?,
        val receiverType: String?,
        val arguments: String,
        val line: Int,
        val constructs: Boolean,
        val family: String,
        val path: String = "",
    )

    data class Result(
        val edges: List<FlowEdge>,
        val unresolved: Int,
        val unresolvedByPath: Map<String, Int> = emptyMap(),
    )

    /**
     * Calls are split into groups and resolved separately; duplicate edge ids across groups keep
     * the first one seen, while unresolved counts and per-path tallies are summed.
     */
    fun resolve(callables: List<Callable>, calls: List<Call>, pieces: Int = Pieces.DEFAULT): Result {
        val lookup = Lookup(callables)
        val parts = Pieces.map(calls, pieces) { resolve(lookup, it) }
        val edges = LinkedHashMap<String, FlowEdge>()
        val byPath = HashMap<String, Int>()
        var unresolved = 0
        for (part in parts) {
            part.edges.forEach { edges.putIfAbsent(it.id, it) }
            part.byPath.forEach { (p, n) -> byPath.merge(p, n, Int::plus) }
            unresolved += part.unresolved
        }
        /**
         * Per-path counts are reported only when at least one call went unresolved.
         */
        return Result(edges.values.toList(), unresolved, if (unresolved == 0) emptyMap() else byPath)
    }

    /** Maps built once over the read-only callable list. */
    private class Lookup(callables: List<Callable>) {
        val byId = callables.associateBy { it.id }

        /** name → family → callables. */
        val named: Map<String, Map<String, Named>> =
            callables.groupBy { it.name }.mapValues { (_, same) -> same.groupBy { it.family }.mapValues { (_, sub) -> Named(sub) } }

        /** owner → family → constructors. */
        val constructors: Map<String, Map<String, List<Callable>>> =
            callables.filter { it.kind == "constructor" }.groupBy { it.owner }
                .mapValues { (_, cs) -> cs.groupBy { it.family } }
    }

    /** A same-name/family bucket with both owner indexes the resolver needs: the exact owner
     *  and the owner's simple-name tail, which serves dotted hints. */
    private class Named(val all: List<Callable>) {
        val byOwner = all.groupBy { it.owner }
        /** simple-name tail of the owner → candidates. */
        val byOwnerTail = all.groupBy { it.owner.substringAfterLast('.') }
    }

    private class Part(val edges: List<FlowEdge>, val unresolved: Int, val byPath: Map<String, Int>)

    private fun resolve(lookup: Lookup, calls: List<Call>): Part {
        val edges = LinkedHashMap<String, FlowEdge>()
        var unresolved = 0
        val byPath = HashMap<String, Int>()
        for (call in calls) {
            // A call whose caller id is not among the callables is skipped without being counted
            // as unresolved.
            val caller = lookup.byId[call.callerId] ?: continue
            val target = choose(call, caller, lookup)
            if (target == null) {
                unresolved++
                byPath.merge(call.path, 1, Int::plus)
                continue
            }
            val (callee, confidence) = target
            // Edge ids derive from caller, callee and line.
            val k = SourceParser.stableId("${call.callerId}|${callee.id}|${call.line}")
            edges.putIfAbsent(
                "call-$k",
                FlowEdge(
                    id = "call-$k",
                    from = call.callerId,
                    to = callee.id,
                    relation = "call",
                    label = call.name,
                    confidence = confidence,
                    line = call.line,
                ),
            )
            // Whitespace-only arguments yield a call edge with no data edge; data labels keep at
            // most 55 characters.
            val args = call.arguments.trim()
            if (args.isNotBlank()) {
                edges.putIfAbsent(
                    "data-$k",
                    FlowEdge(
                        id = "data-$k",
                        from = call.callerId,
                        to = callee.id,
                        relation = "data",
                        label = args.take(55),
                        confidence = "direct-arguments",
                        line = call.line,
                    ),
                )
            }
        }
        return Part(edges.values.toList(), unresolved, byPath)
    }

    private fun choose(call: Call, caller: Callable, lookup: Lookup): Pair<Callable, String>? {
        if (call.constructs) {
            // Constructors are indexed by owner, so the call name is matched as a type name.
            // Overloaded constructors mean more than one candidate, which resolves to nothing.
            lookup.constructors[call.name]?.get(call.family)?.singleOrNull()?.let {
                return it to "constructor"
            }
            return null // no single same-family constructor for this name
        }
        val candidates = lookup.named[call.name]?.get(call.family) ?: return null
        // Same-name callables in the call's family, not counting the caller itself.
        val inFamily = candidates.all.size - (
            if (caller.name == call.name && caller.family == call.family) 1 else 0
            )
        // A call whose only same-name candidate is the caller itself resolves to nothing.
        if (inFamily == 0) return null
        // No receiver or an explicit `this.` may resolve to the enclosing type's own callable;
        // a receiver-TYPE hint, or else a non-`this` receiver, goes by that type first.
        val selfReceiver = call.receiver == null || call.receiver == "this"
        val hint = when {
            call.receiverType != null -> call.receiverType
            call.receiver != null && call.receiver != "this" -> call.receiver
            else -> null
        }
        // The tail index narrows candidates first; the exact or dotted-suffix check then applies.
        // For hint "a.Foo", owner "x.a.Foo" fits but "b.Foo" does not. Two fits count as
        // ambiguous, unless one owner is the hint itself.
        hint?.let { type ->
            lookup.named[call.name]?.get(call.family)?.byOwnerTail?.get(type.substringAfterLast('.'))
                ?.let { tail ->
                    val exact = tail.any { c -> c.owner == type && c.id != caller.id }
                    only(tail, caller) { c -> c.owner == type || !exact && c.owner.endsWith(".$type") }
                }
                ?.let { return it to "receiver-type" }
            // A declared TYPE that matches no indexed owner emits nothing; textual hints
            // (a bare receiver name) fall through.
            if (call.receiverType != null) return null
        }
        // Overloads within the caller's owner make this ambiguous; such calls fall through to the
        // name-only rule.
        if (selfReceiver) candidates.byOwner[caller.owner]?.let { only(it, caller) { true } }
            ?.let { return it to "same-owner" }
        // Only a sole same-name callable in the family resolves by name alone.
        return if (inFamily == 1) only(candidates.all, caller) { true }?.to("unique-name") else null
    }

    /**
     * Returns the single fitting callable other than the caller, or null when none fits or a
     * second one does.
     */
    private inline fun only(among: List<Callable>, caller: Callable, fits: (Callable) -> Boolean): Callable? {
        var found: Callable? = null
        for (c in among) {
            if (c.id == caller.id || !fits(c)) continue
            if (found != null) return null
            found = c
        }
        return found
    }
}
