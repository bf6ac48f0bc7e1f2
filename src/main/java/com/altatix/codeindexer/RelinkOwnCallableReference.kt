package com.altatix.codeindexer

import java.sql.ResultSet

// Bound reference to CodeIndexRepository.callable, used for a file's own callables in relinkCalls.
internal class RelinkOwnCallableReference(
    receiver: CodeIndexRepository,
) : (ResultSet) -> CallResolver.Callable by receiver::callable
