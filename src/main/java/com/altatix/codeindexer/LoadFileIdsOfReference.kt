package com.altatix.codeindexer

// Bound reference to FileIds.of, used by CodeIndexRepository.load to look up a file's id by path.
internal class LoadFileIdsOfReference(
    receiver: CodeIndexRepository.FileIds,
) : (String) -> Int? by receiver::of
