package com.altatix.codeindexer

// Bound reference to FileIds.of, used by CodeIndexRepository.apply to look up a file's id by path.
internal class FileIdsOfReference(receiver: CodeIndexRepository.FileIds) : (String) -> Int? by receiver::of
