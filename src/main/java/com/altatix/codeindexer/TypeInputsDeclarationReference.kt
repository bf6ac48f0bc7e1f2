package com.altatix.codeindexer

import java.sql.ResultSet

// Bound reference to CodeIndexRepository.declaration, used for the declarations in typeInputs.
internal class TypeInputsDeclarationReference(
    receiver: CodeIndexRepository,
) : (ResultSet) -> Declaration by receiver::declaration
