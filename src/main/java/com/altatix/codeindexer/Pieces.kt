package com.altatix.codeindexer

import com.altatix.sourceparser.ParseLimit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking

/**
 * Fans one CPU-bound loop out across the parse workers. [items] is cut into [pieces] contiguous slices,
 * one coroutine each on [ParseLimit.dispatcher].
 *
 * The slice results are returned in list order, so concatenating them gives the same output as the serial loop.
 */
object Pieces {
  /** How many slices to cut into by default -- the parse-worker count. */
  val DEFAULT: Int = ParseLimit.PARALLELISM

  // Below this many items the loop runs serially on the calling thread.
  private const val WORTH_SPLITTING = 2000

  /** Map [items] through [work], one slice per worker; the results come back in slice order and the caller
     * owns the concatenation. */
  fun <T, R> map(
    items: List<T>,
    pieces: Int = DEFAULT,
    work: (List<T>) -> R,
  ): List<R> =
    if (pieces <= 1 || items.size < WORTH_SPLITTING) {
      // Even an empty list yields one result, since work still runs once.
      listOf(work(items))
    } else {
      // Ceiling division caps slices at pieces: 5001 items over 4 gives size 1251, so slices 1251,
      // 1251, 1251, 1248.
      val size = (items.size + pieces - 1) / pieces
      runBlocking(ParseLimit.dispatcher) {
        // awaitAll keeps slice order and blocks the caller until every slice finishes.
        items.chunked(size).map { piece -> async { work(piece) } }.awaitAll()
      }
    }

  /** Run two independent phases concurrently on [Dispatchers.IO] and hand back both results. */
  fun <A, B> both(
    first: () -> A,
    second: () -> B,
  ): Pair<A, B> =
      runBlocking(Dispatchers.IO) {
        val a = async { first() }
        val b = async { second() }
        a.await() to b.await()
      }
}
