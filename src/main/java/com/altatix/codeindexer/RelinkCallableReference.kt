package com.altatix.codeindexer

import java.sql.ResultSet

// Bound reference to CodeIndexRepository.callable, used for all callables in relinkEverything.
internal class RelinkCallableReference(
    receiver: CodeIndexRepository,
) : (ResultSet) -> CallResolver.Callable by receiver::callable
