package com.altatix.codeindexer

import java.sql.ResultSet

// Bound reference to CodeIndexRepository.declaration, used by declarationsIn.
internal class DeclarationReference(
    receiver: CodeIndexRepository,
) : (ResultSet) -> Declaration by receiver::declaration
