/*
 * Caps parsing at one coroutine per available processor, at least one, through a limited view of
 * Dispatchers.Default.
 */
package com.altatix.sourceparser

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** The parse workers: one per processor. */
object ParseLimit {
    val PARALLELISM: Int = Runtime.getRuntime().availableProcessors().coerceAtLeast(1)

    val dispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(PARALLELISM)
}
