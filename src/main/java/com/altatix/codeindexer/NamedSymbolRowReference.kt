package com.altatix.codeindexer

import java.sql.ResultSet

// Bound reference to CodeIndexRepository.symbolRow, used by symbolsNamed.
internal class NamedSymbolRowReference(
    receiver: CodeIndexRepository,
) : (ResultSet) -> SymbolRow by receiver::symbolRow
