package com.renrivo.utilities.helper.extensions

import java.nio.ByteBuffer
import java.util.UUID

/**
 * Converts the [ByteArray] to big-endian [Int].
 *
 * @throws IllegalArgumentException The byte array does contain more than 4
 * bytes.
 */
fun ByteArray.toInt () : Int {

    val maxSize = Int.SIZE_BYTES
    // Shorter input is left-padded with zeros and never sign-extended: [0x01, 0x02] gives 258,
    // [0xFF] gives 255 and an empty array gives 0.
    val pad = maxSize - this.size

    if (pad < 0) {
        throw IllegalArgumentException("maximum of $maxSize bytes allowed")
    }

    val bytes = ByteArray(maxSize) { 0x0 }
    var offset = 0

    for (i in pad until maxSize) {
        bytes[i] = this[offset++]
    }
    return ByteBuffer.wrap(bytes).int
}

/**
 * Converts the [List]<[Byte]> to big-endian [Int].
 *
 * @throws IllegalArgumentException The byte array does contain more than 4
 * bytes.
 */
fun List<Byte>.toInt () : Int {
    return this.toByteArray().toInt()
}

/**
 * Converts the [ByteArray] to big-endian [Long].
 *
 * @throws IllegalArgumentException The byte array does contain more than 8
 * bytes.
 */
fun ByteArray.toLong () : Long {

    val maxSize = Long.SIZE_BYTES
    val pad = maxSize - this.size

    if (pad < 0) {
        throw IllegalArgumentException("maximum of $maxSize bytes allowed")
    }

    val bytes = ByteArray(maxSize) { 0x0 }
    var offset = 0

    for (i in pad until maxSize) {
        bytes[i] = this[offset++]
    }
    return ByteBuffer.wrap(bytes).long
}

/**
 * Converts the [ByteArray]? to a HEX string (Internally uses a [StringBuilder]).
 *
 * @param prefix Optional prefix which should be prepended to each element.
 * @param delimiter Specifies a string between each element.
 *
 * @return HEX string of the bytes; "null" or empty if the source is null or
 * empty.
 */
fun ByteArray?.toHexString (prefix: String = "", delimiter: String = "") : String {

    if (this == null) {
        return "null"
    }
    if (this.size == 0) {
        return ""
    }
    // Starting capacity only; the builder grows if prefix or delimiter are longer.
    val sb = StringBuilder(size * 6 + 1)
    for (b in this) {
        sb.append(prefix + "%02X".format(b) + delimiter)
    }
    // Drops the delimiter appended after the last byte. "01", "02" with ":" become "01:02".
    if (delimiter.isNotEmpty() && sb.length > delimiter.length) {
        sb.delete(sb.length - delimiter.length, sb.length)
    }
    return sb.toString()
}

/**
 * Converts the [ByteArray]? to a HEX string (Internally uses a [StringBuilder]).
 *
 * @param delimiter Specifies a string between each element.
 *
 * @return HEX string of the bytes; "null" or empty if the source is null or
 * empty.
 */
fun ByteArray?.toHexString (delimiter: String = "") : String {
    return this.toHexString("", delimiter)
}

/**
 * Converts the leading 16 bytes of a [ByteArray]? to an [UUID]. If the length
 * of the byte array is less than 16 bytes, it returns an ZERO [UUID].
 *
 * @receiver ByteArray The bytes of a UID/UUID.
 *
 * @return The [UUID] from the [ByteArray]; otherwise an ZERO [UUID].
 */
fun ByteArray?.toUUID () : UUID {
    // Bytes 0..7 form the most significant half and bytes 8..15 the least significant half; bytes
    // beyond 16 are ignored.
    return if (this == null || this.size < 16) UUID(0, 0)
           else UUID(this.sliceArray(0..7).toLong(), this.sliceArray(8..15).toLong())
}

/**
 * Performs a cyclic shift to the right with the specified number of
 * [elements]. If [elements] >= [Array.size], the [Array] remains unchanged.
 *
 * @param elements The number of elements to shift.
 */
fun <T> Array<T>.shiftRight (elements: Int) {

    // An elements value of 0 leaves the array unchanged.
    if (elements >= size) {
        return
    }
    val temp = this.copyOfRange(size - elements, size)
    // Copies from the end backwards so no element is overwritten before it is read: [a, b, c, d]
    // shifted by 1 becomes [d, a, b, c].
    for (i in size - elements - 1 downTo 0) {
        this[elements + i] = this[i]
    }
    for (i in temp.indices) {
        this[i] = temp[i]
    }
}

/**
 * Performs a cyclic shift to the left with the specified number of
 * [elements]. If [elements] >= [Array.size], the [Array] remains unchanged.
 *
 * @param elements The number of elements to shift.
 */
fun <T> Array<T>.shiftLeft (elements: Int) {

    if (elements >= size) {
        return
    }
    val temp = this.copyOfRange(0, elements)
    // Copies forwards, the safe direction for a left shift: [a, b, c, d] shifted by 1 becomes [b,
    // c, d, a].
    for (i in 0..(size - elements - 1) ) {
        this[i] = this[i + elements]
    }
    for (i in temp.indices) {
        this[size - elements + i] = temp[i]
    }
}
