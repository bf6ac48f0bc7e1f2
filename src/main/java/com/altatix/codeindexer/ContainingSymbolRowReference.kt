package com.altatix.codeindexer

import java.sql.ResultSet

// Bound reference to CodeIndexRepository.symbolRow, used by symbolsContaining.
internal class ContainingSymbolRowReference(
    receiver: CodeIndexRepository,
) : (ResultSet) -> SymbolRow by receiver::symbolRow
