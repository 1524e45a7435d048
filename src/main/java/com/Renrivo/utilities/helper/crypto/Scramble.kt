package com.renrivo.utilities.helper.crypto

/**
 * Turns a Person-ID (XXX-YYYYY) into the major and minor of an iBeacon and back.
 * The number XXXYYYYY is mixed with a fixed key and rotated, so that the two
 * 16 bit values don't show the id directly.
 */
object Scramble
{
	private const val KEY = 0x5A3C96E1
	private const val ROTATION = 13

	/** @return major (first) and minor (second), each 0..65535 */
	@JvmStatic
	fun scramblePersonIdToMajorMinor(personId: String): Pair<Int, Int>
	{
		val parts = personId.split("-")
		// Example: 131-00734 gives 13100734. The largest id, 999-99999, still fits in an Int. A
		// missing second part throws.
		val number = parts[0].toInt() * 100000 + parts[1].toInt()
		// unscramblePersonId undoes the rotation and then the xor.
		val scrambled = Integer.rotateLeft(number xor KEY, ROTATION)
		return Pair(scrambled ushr 16, scrambled and 0xFFFF)
	}

	@JvmStatic
	fun unscramblePersonId(major: Int, minor: Int): String
	{
		// The masks undo sign extension: a short of -1 becomes 65535.
		val scrambled = ((major and 0xFFFF) shl 16) or (minor and 0xFFFF)
		// Read as unsigned, so a set top bit gives no negative number.
		val number = (Integer.rotateRight(scrambled, ROTATION) xor KEY).toLong() and 0xFFFFFFFFL
		return String.format("%03d-%05d", number / 100000, number % 100000)
	}

	/** For the signed shorts of an iBeacon id: the values are read as unsigned. */
	@JvmStatic
	fun unscramblePersonId(major: Short, minor: Short): String = unscramblePersonId(major.toInt(), minor.toInt())
}
