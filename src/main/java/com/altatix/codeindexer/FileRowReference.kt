package com.altatix.codeindexer

import java.sql.ResultSet

// Bound reference to CodeIndexRepository.fileRow, used by fileRows.
internal class FileRowReference(receiver: CodeIndexRepository) : (ResultSet) -> FileRow by receiver::fileRow
