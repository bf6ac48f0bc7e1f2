package com.altatix.codeindexer

import org.jetbrains.exposed.v1.core.Table

object CallsTable : Table("calls") {
    val callerId = varchar("caller_id", 32).index()
    val fileId = integer("file_id").index()
    val name = varchar("name", 300)
    val receiver = varchar("receiver", 300).nullable()
    val receiverType = varchar("receiver_type", 300).nullable()
    val arguments = text("arguments")
    val line = integer("line")
    // True when the row records a constructor invocation (`Foo()`), false for plain
    // function calls.
    val constructs = bool("constructs")
    val family = varchar("family", 20)

    init {
        // Non-unique because one name repeats across many calls; name leads, so lookups by name
        // alone can also use it.
        index("calls_name", false, name, family)
    }
}
