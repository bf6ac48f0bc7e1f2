/*
 * Exposes a Laps instance's lap method as a plain string callback.
 */
package com.altatix.codeindexer

private fun Indexer.Laps.reporter(): (String) -> Unit = this::lap
