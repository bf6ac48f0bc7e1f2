package com.altatix.codeindexer

import java.sql.ResultSet

// Bound reference to CodeIndexRepository.fileRow, used by manifest.
internal class ManifestFileRowReference(receiver: CodeIndexRepository) : (ResultSet) -> FileRow by receiver::fileRow
