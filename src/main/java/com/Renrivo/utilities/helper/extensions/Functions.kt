package com.renrivo.utilities.helper.extensions

import java.util.UUID

// Plain-function and function forms of the extensions, as their callers use them.

fun UUID.isNotEmpty(): Boolean = isNotEmpty

/**
 * Takes a nullable string, so Java callers may pass null.
 */
fun isPersonId(s: String?): Boolean = s.isPersonId()

fun getBytes(uuid: UUID): ByteArray = uuid.bytes
