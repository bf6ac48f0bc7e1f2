package com.altatix.codeindexer

import java.sql.ResultSet

// Bound reference to CodeIndexRepository.declaration, used for the further declarations in typeInputs.
internal class TypeInputsNestedDeclarationReference(
    receiver: CodeIndexRepository,
) : (ResultSet) -> Declaration by receiver::declaration
