package com.renrivo.utilities.helper.extensions

/**
 * Determines if the [bitIndex]th bit, within [Byte], is set.
 *
 * @param bitIndex Value between 0 and 7.
 *
 * @return True if the bit is set; otherwise false.
 */
fun Byte.isSet (bitIndex: Int) : Boolean {
    if (bitIndex < 0 || bitIndex > 7) {
        throw IllegalArgumentException("`bitIndex` between 0 and 7 expected")
    }
    // `> 0` holds for bit 7 too, because the mask is an Int: byte -128 widens to -128, and -128
    // and 0x80 is 128.
    return (toInt() and (1 shl bitIndex)) > 0
}

/**
 * Sets the bit, specified by the [bitIndex], and returns the result as
 * [Byte].
 *
 * If `bitIndex` is out of range, then an exception will be thrown.
 *
 * @param bitIndex The value between 0..7.
 *
 * @return The new value including the corresponding bit set.
 */
fun Byte.set (bitIndex: Int) : Byte {
    if (bitIndex < 0 || bitIndex > 7) {
        throw IllegalArgumentException("`bitIndex` between 0 and 7 expected")
    }
    // toByte keeps only the low 8 bits, so setting bit 7 of 0 gives 128, read back as -128.
    return (toInt() or (1 shl bitIndex)).toByte()
}

/**
 * Sets the bit, specified by the [bitIndex], and returns the result as
 * [Byte].
 *
 * If `bitIndex` is out of range, then an exception will be thrown.
 *
 * @param bitIndex The value between 0..7.
 * @param value    The value which determines whether the `bitIndex` bit will
 *                 be set or cleared.
 *
 * @return The new value including the corresponding bit set / cleared.
 */
fun Byte.set (bitIndex: Int, value: Boolean) : Byte {
    if (bitIndex < 0 || bitIndex > 7) {
        throw IllegalArgumentException("`bitIndex` between 0 and 7 expected")
    }
    // The called function checks the index again, so the check here only fails earlier.
    return if (value) this.set(bitIndex) else clear(bitIndex)
}

/**
 * Clears the bit, specified by the [bitIndex], and returns the result as
 * [Byte].
 *
 * If `bitIndex` is out of range, then an exception will be thrown.
 *
 * @param bitIndex The value between 0..7.
 *
 * @return The new value including the corresponding bit cleared.
 */
fun Byte.clear (bitIndex: Int) : Byte {
    if (bitIndex < 0 || bitIndex > 7) {
        throw IllegalArgumentException("`bitIndex` between 0 and 7 expected")
    }
    // The inverted mask has all upper Int bits set; for bit 2 it is 0xFFFFFFFB. Those bits are
    // dropped by toByte, so only the chosen bit is cleared.
    return ((this.toInt() and (1 shl bitIndex).inv()).toByte())
}

/**
 * Toggles the bit, specified by the [bitIndex], and returns the result as
 * [Byte].
 *
 * If `bitIndex` is out of range, then an exception will be thrown.
 *
 * @param bitIndex The value between 0..7.
 *
 * @return The new value including the corresponding bit toggled.
 */
fun Byte.toggle (bitIndex: Int) : Byte {
    if (bitIndex < 0 || bitIndex > 7) {
        throw IllegalArgumentException("`bitIndex` between 0 and 7 expected")
    }
    return (toInt() xor (1 shl bitIndex)).toByte()
}

/**
 * Determines if the [bitIndex]th bit, overall within [Byte] array, is set.
 *
 * @param bitIndex Value between 0 and byte array size times 8 minus 1.
 *
 * @return True if the bit is set; otherwise false.
 */
fun ByteArray.isSet (bitIndex: Int) : Boolean {
    // Bits are numbered low bit first within each byte, bytes in array order: index 9 is bit 1 of
    // byte 1. An empty array always throws.
    if (this.isEmpty() || bitIndex < 0 || bitIndex > (this.size * 8) - 1) {
        throw IllegalArgumentException("`bitIndex` between 0 and 7 expected")
    }
    val i = bitIndex / 8
    return this[i].isSet(bitIndex - (i * 8))
}

/**
 * Sets the bit, specified by the [bitIndex], within the [ByteArray].
 *
 * If `bitIndex` is out of range, then an exception will be thrown.
 *
 * @param bitIndex The value overall within the array.
 */
fun ByteArray.set (bitIndex: Int) {
    if (this.isEmpty() || bitIndex < 0 || bitIndex > (this.size * 8) - 1) {
        throw IllegalArgumentException("`bitIndex` between 0 and 7 expected")
    }
    val i = bitIndex / 8
    // Changes the array in place; nothing is returned.
    this[i] = this[i].set(bitIndex - (i * 8))
}

/**
 * Sets or clears the bit, specified by the [bitIndex], within the
 * [ByteArray].
 *
 * If `bitIndex` is out of range, then an exception will be thrown.
 *
 * @param bitIndex The value overall within the array.
 * @param value    The value which determines whether the `bitIndex` bit will
 *                 be set or cleared.
 */
fun ByteArray.set (bitIndex: Int, value: Boolean) {
    if (this.isEmpty() || bitIndex < 0 || bitIndex > (this.size * 8) - 1) {
        throw IllegalArgumentException("`bitIndex` between 0 and 7 expected")
    }
    // Both branches check the index again, so an invalid index throws before any change.
    if (value) {
        this.set(bitIndex)
    }
    else {
        clear(bitIndex)
    }
}

/**
 * Clears the bit, specified by the [bitIndex], within the [ByteArray].
 *
 * If `bitIndex` is out of range, then an exception will be thrown.
 *
 * @param bitIndex The value overall within the array.
 */
fun ByteArray.clear (bitIndex: Int) {
    if (this.isEmpty() || bitIndex < 0 || bitIndex > (this.size * 8) - 1) {
        throw IllegalArgumentException("`bitIndex` between 0 and 7 expected")
    }
    val i = bitIndex / 8
    this[i] = this[i].clear(bitIndex - (i * 8))
}

/**
 * Toggles the bit, specified by the [bitIndex], within the [ByteArray].
 *
 * If `bitIndex` is out of range, then an exception will be thrown.
 *
 * @param bitIndex The value overall within the array
 */
fun ByteArray.toggle (bitIndex: Int) {
    if (this.isEmpty() || bitIndex < 0 || bitIndex > (this.size * 8) - 1) {
        throw IllegalArgumentException("`bitIndex` between 0 and 7 expected")
    }
    val i = bitIndex / 8
    this[i] = this[i].toggle(bitIndex - (i * 8))
}
