/*
 * Checks that Aes encryption round trips, that two encryptions of the same data differ, and that
 * decrypt returns null after one byte changes. Then checks that Scramble turns person ids into two
 * 16-bit values and back, from ints as well as signed shorts.
 */
package com.renrivo.utilities.helper

import com.renrivo.utilities.helper.crypto.Aes
import com.renrivo.utilities.helper.crypto.Scramble
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CryptoTest
{
	private val key = ByteArray(32) { it.toByte() }

	@Test
	fun aesRoundTripAndAChangedByteIsRefused()
	{
		val data = "chayns person 123-45678".toByteArray()
		val encrypted = Aes.encrypt(key, data)

		// The encrypted output starts with a big-endian 4-byte integer, 12 here.
		assertEquals(12, java.nio.ByteBuffer.wrap(encrypted).int)
		assertArrayEquals(data, Aes.decrypt(key, encrypted))
		assertNotEquals(encrypted.toList(), Aes.encrypt(key, data).toList())

		// Adding 1 to the last byte is enough for decrypt to return null instead of any data.
		encrypted[encrypted.size - 1] = (encrypted[encrypted.size - 1] + 1).toByte()
		assertNull(Aes.decrypt(key, encrypted))
	}

	@Test
	fun scrambledPersonIdsComeBackFromBothMajorMinorForms()
	{
		for (personId in listOf("123-45678", "000-00001", "999-99999"))
		{
			val (major, minor) = Scramble.scramblePersonIdToMajorMinor(personId)
			assertEquals(true, major in 0..0xFFFF && minor in 0..0xFFFF)
			assertEquals(personId, Scramble.unscramblePersonId(major, minor))
			// an iBeacon id read as signed shorts
			assertEquals(personId, Scramble.unscramblePersonId(major.toShort(), minor.toShort()))
		}
		// Ids one digit apart must not map to the same major and minor pair.
		assertNotEquals(Scramble.scramblePersonIdToMajorMinor("123-45678"), Scramble.scramblePersonIdToMajorMinor("123-45679"))
	}
}
