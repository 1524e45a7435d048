/*
 * Extension properties on UUID: an all-zero test, its negation, and the two 64-bit halves' bytes
 * joined, high half first.
 */
package com.renrivo.utilities.helper.extensions

import java.util.UUID

inline val UUID.isEmpty: Boolean
	get() {
		return mostSignificantBits == 0L && leastSignificantBits == 0L
	}

inline val UUID.isNotEmpty: Boolean
	get() {
		return !isEmpty
	}

inline val UUID.bytes: ByteArray
	get() {
		return mostSignificantBits.toByteArray() + leastSignificantBits.toByteArray()
	}
