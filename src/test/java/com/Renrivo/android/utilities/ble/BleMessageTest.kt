/*
 * Checks how BleMessage splits data into packets and rebuilds it. Data is cut into chunks of at
 * most 20 bytes. Each chunk starts with the same first byte and an index byte whose 0x80 bit marks
 * the last chunk. A receiving message rebuilds the data whatever order the chunks arrive in.
 */
package com.renrivo.android.utilities.ble

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BleMessageTest
{
    @Test
    fun dataGoesOutIn20BytePacketsAndComesBackInAnyOrder()
    {
        val data = ByteArray(40) { it.toByte() }
        val sent = BleMessage(data)
        val chunks = listOf(sent.nextChunk(), sent.nextChunk(), sent.nextChunk())
        assertTrue(sent.isAllRead)
        // 40 bytes give chunks of 20, 20 and 6 bytes; with two header bytes each, that is 18 + 18
        // + 4 = 40 data bytes, and the last index 3 with 0x80 set is 0x83.
        assertEquals(listOf(20, 20, 6), chunks.map { it.size })
        assertEquals(listOf(1, 2, 0x83), chunks.map { it[1].toInt() and 0xFF })
        assertEquals(setOf(3.toByte()), chunks.map { it[0] }.toSet())

        val received = BleMessage()
        // addChunk returns true only when the message is complete, here once the middle chunk
        // fills the gap.
        assertFalse(received.addChunk(chunks[2]))
        assertFalse(received.addChunk(chunks[0]))
        assertTrue(received.addChunk(chunks[1]))
        assertArrayEquals(data, received.getData())
    }

    @Test
    fun foreignOrMalformedChunksAreRefused()
    {
        val received = BleMessage()
        // Refused in turn: another first byte, index 0, and a 21-byte chunk; a lone chunk with
        // index 1 and the last flag is a whole message.
        assertFalse(received.addChunk(byteArrayOf(0x04, 0x81.toByte(), 1)))
        assertFalse(received.addChunk(byteArrayOf(0x03, 0x80.toByte(), 1)))
        assertFalse(received.addChunk(ByteArray(21) { 3 }))
        assertTrue(received.addChunk(byteArrayOf(0x03, 0x81.toByte(), 9)))
        assertArrayEquals(byteArrayOf(9), received.getData())
    }
}
