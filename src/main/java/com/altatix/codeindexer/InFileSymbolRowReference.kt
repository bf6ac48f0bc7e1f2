package com.altatix.codeindexer

import java.sql.ResultSet

// Bound reference to CodeIndexRepository.symbolRow, used by symbolsInFile.
internal class InFileSymbolRowReference(
    receiver: CodeIndexRepository,
) : (ResultSet) -> SymbolRow by receiver::symbolRow
