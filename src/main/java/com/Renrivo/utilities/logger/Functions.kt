package com.renrivo.utilities.logger

// Plain-function forms of the extensions in Extensions.kt, as their callers use them.

fun rangeLogLevel(level: Int): Int = level.rangeLogLevel()

fun safeJson(s: String): String = s.safeJson()

fun getStackTraceString(t: Throwable): String = t.getStackTraceString()

/**
 * The map's values may be null.
 */
fun toJson(map: Map<String, Any?>, pretty: Boolean): String = map.toJson(pretty)
