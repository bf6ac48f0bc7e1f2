package com.altatix.codeindexer

import java.sql.ResultSet

// Bound reference to CodeIndexRepository.callable, mapping a result row to a callable in callablesFor.
internal class CallableReference(
    receiver: CodeIndexRepository,
) : (ResultSet) -> CallResolver.Callable by receiver::callable
