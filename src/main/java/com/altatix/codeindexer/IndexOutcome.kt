package com.altatix.codeindexer

import com.altatix.client.response.IndexStats

/**
 * Outcome of one indexing run.
 *
 * @property stats row counts reported for the run.
 * @property unresolved number of files that could not be resolved during the run.
 * @property truncated true if the run's results are incomplete.
 * @property unavailable passes this run could not complete, keyed by pass name with the reason.
 * @property phases per-phase timings in milliseconds; empty when not captured.
 * @property previous the id of a previous scan, or null.
 */
data class IndexOutcome(
    val stats: IndexStats,
    val unresolved: Int,
    val truncated: Boolean,
    val unavailable: Map<String, String>,
    val scanId: String,
    val changed: Boolean = true,
    val phases: Map<String, Long> = emptyMap(),
    val previous: String? = null,
    val graph: GraphChange? = null,
    val searchPending: Boolean = false,
)
