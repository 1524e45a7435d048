package com.renrivo.utilities.helper.extensions

import java.util.UUID

/*
 * Pre-compiled regex patterns, used to improve the speed of
 * frequently called methods.
 */
val hexPattern = Regex("[0-9a-fA-F]*")
val pidPattern = Regex("^[0-9]{3}-[0-9]{5}$")
val imeiPattern = Regex("^[0-9]{15}$")
/**
 * Each separator is optional on its own, so "AABBCCDDEEFF", mixed separators and a trailing
 * separator after the sixth group all match.
 */
val macPattern = Regex("^([0-9a-fA-F]{2}[-:]?){6}$")

/**
 * Extension to convert standard [String] to [UUID].
 *
 * @return The [UUID] object; otherwise an ZERO [UUID].
 */
fun String?.toUUIDSafe () : UUID
{
    return try {
        // A null receiver or a malformed string both end in the catch and give the zero UUID.
        UUID.fromString(this)
    }
    catch (_: Exception) {
        UUID(0, 0)
    }
}

/**
 * Converts the hex string to a [ByteArray].
 *
 * @throws IllegalArgumentException The string is null, empty or does not
 * contain an even number of digits.
 * @throws NumberFormatException    The string does contain characters
 * other than hexadecimal digits [0-9a-fA-F].
 *
 * @return A [ByteArray] of the hex string.
 */
fun String?.hexToByteArray () : ByteArray
{
    if (this.isNullOrEmpty()) {
        throw IllegalArgumentException("The string cannot be null or empty.")
    }
    if (this.length % 2 != 0) {
        throw IllegalArgumentException("The string length has to be an even number.")
    }
    // hexPattern also matches an empty string; the checks above exclude it. matches() requires the
    // whole string to match.
    if (!hexPattern.matches(this)) {
        throw NumberFormatException("The string must only contain hexadecimal digits [0-9a-fA-F].")
    }
    val result = ByteArray(this.length / 2) {0}
    val progression = this.indices.step(2)

    for (i in progression) {
        // The first digit is the high nibble: "1F" gives 31. Values above 127 wrap: "FF" gives -1.
        result[i/2] = ((Character.digit(this[i], 16) shl 4) + Character.digit(this[i + 1], 16)).toByte()
    }
    return result
}

/**
 * Converts the hex string to a [ByteArray].
 * Removes all occurrences of [remove] (ignoring case) from the input.
 *
 * @param remove The string which should be ignored in the input.
 *
 * @throws IllegalArgumentException The string is null, empty or does not
 * contain an even number of digits.
 * @throws NumberFormatException The string does contain characters
 * other than hexadecimal digits [0-9a-fA-F].
 *
 * @return A [ByteArray] of the hex string.
 */
fun String?.hexToByteArray (remove: String) : ByteArray
{
    if (this.isNullOrEmpty()) {
        throw IllegalArgumentException("The string cannot be null or empty.")
    }
    // If nothing remains after removal, the inner call throws for the empty string.
    return this.replace(remove, "", true).hexToByteArray()
}

/**
 * Converts the hex string to a [Byte].
 *
 * @throws IllegalArgumentException The string is null, empty or does not
 * contain 2 digits.
 * @throws NumberFormatException The string does contain characters
 * other than hexadecimal digits [0-9a-fA-F].
 *
 * @return A [Byte] of the hex string.
 */
fun String?.hexToByte () : Byte
{
    if (this.isNullOrEmpty()) {
        throw IllegalArgumentException("The string cannot be null or empty.")
    }
    if (this.length != 2) {
        throw IllegalArgumentException("The string length has to be 2.")
    }
    if (!hexPattern.matches(this)) {
        throw NumberFormatException("The string must only contain hexadecimal digits [0-9a-fA-F].")
    }
    return ((Character.digit(this[0], 16) shl 4) + Character.digit(this[1], 16)).toByte()
}

/**
 * Verifies that the [String] comprises a Person-ID of three digits followed by
 * a five digit code in the format XXX-YYYYY.
 */
fun String?.isPersonId () : Boolean {
    // Null and empty both give false.
    if (this.isNullOrEmpty()) {
        return false
    }
    return pidPattern.matches(this)
}

/**
 * Verifies that the [String] comprises a IMEI of 15 digits.
 */
fun String?.isImei () : Boolean {
    if (this.isNullOrEmpty()) {
        return false
    }
    return imeiPattern.matches(this)
}

/**
 * Verifies that the [String] comprises a MAC Address. Currently supported
 * are 6 byte addresses, optionally separated by '-' or ':'.
 */
fun String?.isMac () : Boolean {
    if (this.isNullOrEmpty()) {
        return false
    }
    return macPattern.matches(this)
}

/**
 * Escapes a string to be included in a JSON string.
 */
fun String.escapeJson () : String {
    if (this.isEmpty()) {
        return ""
    }
    // The backslash must be replaced first; otherwise the backslashes added by the later
    // replacements would be doubled. Other control characters are left as they are.
    return this.replace("\\", "\\\\")
               .replace("\"", "\\\"")
               .replace("\b", "\\b")
               .replace("\n", "\\n")
               .replace("\r", "\\r")
               .replace("\t", "\\t")
}
