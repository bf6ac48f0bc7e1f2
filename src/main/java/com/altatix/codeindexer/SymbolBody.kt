/*
 * Turns a parsed symbol's parameters and blocks into two JSON strings, kept as plain text.
 */
package com.altatix.codeindexer

import com.altatix.client.Json
import com.altatix.sourceparser.ParsedSymbol

class SymbolBody(val parameters: String, val blocks: String) {
    companion object {
        fun of(symbol: ParsedSymbol): SymbolBody =
            SymbolBody(
                Json.write(symbol.parameters),
                Json.write(symbol.blocks),
            )
    }
}
