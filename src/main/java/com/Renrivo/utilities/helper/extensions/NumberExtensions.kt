package com.renrivo.utilities.helper.extensions

/**
 * Converts the [Int] to a big-endian [ByteArray].
 *
 * @param bits The size of the resulting [ByteArray] in bits.
 */
fun Int.toByteArray (bits: Int = Int.SIZE_BITS) : ByteArray {
    if (Byte.SIZE_BITS > bits || Int.SIZE_BITS < bits) {
        throw IllegalArgumentException("'bits' must be in range ${Byte.SIZE_BITS}..${Int.SIZE_BITS}")
    }
    if (bits % Byte.SIZE_BITS != 0) {
        throw IllegalArgumentException("'bits' must be multiple of ${Byte.SIZE_BITS}")
    }
    // Byte count of the result; 16 bits give 2 bytes.
    val lastIdx = bits / Byte.SIZE_BITS
    val result = ByteArray(lastIdx) {0}

    var value = this
    for (i in 0 until lastIdx) {
        // Fills the least significant byte first, then reverses. With bits = 16, 0x01020304 yields
        // [0x03, 0x04]; the higher bytes are dropped silently.
        result[i] = (value and 0xFF).toByte()
        value = value shr Byte.SIZE_BITS
    }
    return result.reversedArray()
}

/**
 * Converts the [Long] to a big-endian [ByteArray].
 *
 * @param bits The size of the resulting [ByteArray] in bits.
 */
fun Long.toByteArray (bits: Int = Long.SIZE_BITS) : ByteArray {
    if (Byte.SIZE_BITS > bits || Long.SIZE_BITS < bits) {
        throw IllegalArgumentException("'bits' must be in range ${Byte.SIZE_BITS}..${Long.SIZE_BITS}")
    }
    if (bits % Byte.SIZE_BITS != 0) {
        throw IllegalArgumentException("'bits' must be multiple of ${Byte.SIZE_BITS}")
    }
    val lastIdx = bits / Byte.SIZE_BITS
    val result = ByteArray(lastIdx) {0}

    var value = this
    for (i in 0 until lastIdx) {
        result[i] = (value and 0xFF).toByte()
        value = value shr Byte.SIZE_BITS
    }
    return result.reversedArray()
}

/**
 * Converts the [Byte] to binary string padded with zeros.
 *
 * @param pad The number of digits the binary string should have.
 *
 * @return The binary string representation of the [Byte].
 */
fun Byte.toBinaryString(pad: Int = Byte.SIZE_BITS) : String {
    // Adding 256 maps negative bytes onto 0..255: -1 becomes "11111111". A pad smaller than the
    // digit count does not truncate.
    return Integer.toString(if (this < 0) this + 256 else this.toInt(), 2).padStart(pad, '0')
}

/**
 * Converts the [Byte] to hex string and pads it with '0'.
 *
 * @return The hex string representation of the byte.
 */
fun Byte.toHexString () : String {
    // -1 yields "ff"; the digits are lowercase, unlike ByteArray.toHexString.
    return Integer.toString(if (this < 0) this + 256 else this.toInt(), 16).padStart(2, '0')
}

/**
 * Limits the value inside a range set by the min and max values.
 *
 * @param min The min value.
 * @param max The max value.
 */
fun Int.range (min: Int, max: Int) : Int {
    if (this < min) {
        return min
    }
    if (this > max) {
        return max
    }
    return this
}
