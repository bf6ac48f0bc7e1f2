package com.altatix.client

import tools.jackson.databind.ObjectMapper
import tools.jackson.module.kotlin.jacksonObjectMapper

/** The JSON mapper shared by the index: Jackson with the Kotlin module, so data classes round-trip. */
object Json {
    val mapper: ObjectMapper = jacksonObjectMapper()

    fun write(value: Any?): String = mapper.writeValueAsString(value)
}
