package com.altatix.codeindexer

import java.sql.ResultSet

// Bound reference to CodeIndexRepository.symbolRow, used by callablesOwnedBy.
internal class CallablesOwnedBySymbolRowReference(
    receiver: CodeIndexRepository,
) : (ResultSet) -> SymbolRow by receiver::symbolRow
