package com.altatix.codeindexer

import java.sql.ResultSet

// Bound reference to CodeIndexRepository.callable, used for the constructor rows in callablesFor.
internal class ConstructorCallableReference(
    receiver: CodeIndexRepository,
) : (ResultSet) -> CallResolver.Callable by receiver::callable
