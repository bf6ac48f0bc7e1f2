package com.altatix.codeindexer

import java.sql.ResultSet

// Bound reference to CodeIndexRepository.symbolRow, used by symbolsOwnedBy.
internal class OwnedBySymbolRowReference(
    receiver: CodeIndexRepository,
) : (ResultSet) -> SymbolRow by receiver::symbolRow
