/*
 * Unit tests that pin down the helper extensions: bit tests and edits on bytes and byte arrays,
 * conversions between bytes and numbers, hex and binary text, clamping, array rotation, UUID
 * parsing and conversion, and the checks for person ids, IMEIs, MAC addresses and JSON escaping.
 * Within a test the asserts run in order on shared local values, so later asserts see the edits
 * made by earlier ones. Input out of range is expected to throw IllegalArgumentException, which
 * the private assertThrows checks.
 */
package com.renrivo.utilities.helper

import com.renrivo.utilities.helper.extensions.*
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.UUID

class ExtensionsTest
{
	@Test
	fun bitRules()
	{
		// 5 has bits 0 and 2 set, with bits counted from the least significant one: set(1) gives
		// 7, clear(2) gives 1, and toggle(7) adds 0x80 to give 0x85.
		val b: Byte = 0b0000_0101
		assertTrue(b.isSet(2))
		assertFalse(b.isSet(1))
		assertEquals(0b0000_0111.toByte(), b.set(1))
		assertEquals(0b0000_0001.toByte(), b.clear(2))
		assertEquals(0x85.toByte(), b.toggle(7))
		assertTrue(0x80.toByte().isSet(7))

		// Array bits count upward from byte 0's low bit. Bit 9 is bit 1 of byte 1 (0x02), bit 0 is
		// 0x01 in byte 0, and toggling bit 15 adds 0x80 to byte 1, giving 0x82.
		val bytes = byteArrayOf(0, 0)
		bytes.set(9)
		bytes.set(0, true)
		bytes.toggle(15)
		assertArrayEquals(byteArrayOf(0x01, 0x82.toByte()), bytes)
		assertTrue(bytes.isSet(15))
		bytes.clear(15)
		assertFalse(bytes.isSet(15))
		// Index 8 is past the bits of one byte and 16 is past the bits of two bytes, so both must
		// throw.
		assertThrows { b.isSet(8) }
		assertThrows { bytes.set(16) }
	}

	@Test
	fun collectionAndNumberRules()
	{
		// Bytes are read big-endian, with the first byte most significant. Two bytes fill only the
		// low end, and five bytes make toInt throw.
		assertEquals(0x01020304, byteArrayOf(1, 2, 3, 4).toInt())
		assertEquals(0x0102, listOf<Byte>(1, 2).toInt())
		// Eight 0xFF bytes set every bit, which as a signed Long is -1.
		assertEquals(-1L, ByteArray(8) { -1 }.toLong())
		assertThrows { ByteArray(5).toInt() }

		// The argument counts bits: 16 gives two bytes, and the Long form without it gives eight.
		// 12 throws.
		assertArrayEquals(byteArrayOf(0x12, 0x34), 0x1234.toByteArray(16))
		assertArrayEquals(byteArrayOf(0, 0, 0, 0, 0, 0, 0x12, 0x34), 0x1234L.toByteArray())
		assertThrows { 1.toByteArray(12) }
		// Hex digits come out in upper case with the separator between bytes, the two-argument
		// form puts its prefix before each byte, and a null array prints as null.
		assertEquals("0A:FF", byteArrayOf(10, -1).toHexString(":"))
		assertEquals("0x0A 0xFF", byteArrayOf(10, -1).toHexString("0x", " "))
		assertEquals("null", (null as ByteArray?).toHexString())
		// A single byte formats as eight binary digits or as lower-case hex.
		assertEquals("00000101", 5.toByte().toBinaryString())
		assertEquals("ff", (-1).toByte().toHexString())
		// 9 falls to the upper bound 7 and -3 rises to the lower bound 2.
		assertEquals(7, 9.range(2, 7))
		assertEquals(2, (-3).range(2, 7))

		// Rotation works in place. Left by 1 moves the first element to the end, right by 2 brings
		// the last two to the front, and a shift by the full length 4 leaves the array as it was.
		val left = arrayOf(1, 2, 3, 4)
		left.shiftLeft(1)
		assertArrayEquals(arrayOf(2, 3, 4, 1), left)
		left.shiftRight(2)
		assertArrayEquals(arrayOf(4, 1, 2, 3), left)
		left.shiftRight(4)
		assertArrayEquals(arrayOf(4, 1, 2, 3), left)
	}

	@Test
	fun stringAndUuidRules()
	{
		val uuid = UUID.fromString("01234567-89ab-cdef-0123-456789abcdef")
		assertEquals(uuid, "01234567-89ab-cdef-0123-456789abcdef".toUUIDSafe())
		// Text that is no UUID gives the zero UUID instead of throwing, and isEmpty counts that
		// zero UUID as empty.
		assertEquals(UUID(0, 0), "no uuid".toUUIDSafe())
		assertTrue(UUID(0, 0).isEmpty)
		assertTrue(uuid.isNotEmpty())
		assertFalse(UUID(0, 0).isNotEmpty())
		// The bytes are the UUID's two halves in order, so their hex equals its digits without
		// dashes.
		assertEquals(uuid, getBytes(uuid).toUUID())
		assertEquals("0123456789ABCDEF0123456789ABCDEF", uuid.bytes.toHexString())
		// A byte array of the wrong length, 15 here, also gives the zero UUID.
		assertEquals(UUID(0, 0), ByteArray(15).toUUID())

		// Either letter case and an optional separator are accepted; an odd digit count or a
		// non-hex digit throws.
		assertArrayEquals(byteArrayOf(0x0A, 0xFF.toByte()), "0aFF".hexToByteArray())
		assertArrayEquals(byteArrayOf(0x0A, 0xFF.toByte()), "0a:FF".hexToByteArray(":"))
		assertEquals(0x7F.toByte(), "7f".hexToByte())
		assertThrows { "abc".hexToByteArray() }
		assertThrows { "zz".hexToByteArray() }

		// 123-45678 passes but 12-345678, with the dash moved, does not, and null is no person id.
		assertTrue(isPersonId("123-45678"))
		assertFalse("12-345678".isPersonId())
		assertFalse(isPersonId(null))
		assertTrue("490154203237518".isImei())
		assertTrue("00:1A:2b:3C:4d:5E".isMac())
		assertFalse("00:1A:2b:3C:4d".isMac())
		assertEquals("a\\\"b\\n", "a\"b\n".escapeJson())
	}

	// Passes only when the block throws IllegalArgumentException or a subclass of it. Any other
	// exception propagates, and a block that returns normally fails.
	private fun assertThrows(block: () -> Unit)
	{
		try
		{
			block()
		}
		catch (_: IllegalArgumentException)
		{
			return
		}
		throw AssertionError("expected an IllegalArgumentException")
	}
}
