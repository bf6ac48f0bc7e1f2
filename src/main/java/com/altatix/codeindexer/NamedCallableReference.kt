package com.altatix.codeindexer

import java.sql.ResultSet

// Bound reference to CodeIndexRepository.callable, used for the named callable rows in callablesFor.
internal class NamedCallableReference(
    receiver: CodeIndexRepository,
) : (ResultSet) -> CallResolver.Callable by receiver::callable
