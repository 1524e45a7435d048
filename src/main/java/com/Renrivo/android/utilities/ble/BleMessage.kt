/*
 * Splits a byte message into numbered chunks for sending over Bluetooth and reassembles received
 * chunks. Each chunk is the identifier byte, then a byte holding the 1-based chunk number in its
 * low seven bits, with the high bit set on the last chunk, then up to 18 payload bytes. A sender
 * builds the message from its data and calls nextChunk until isAllRead is true. A receiver uses
 * the empty constructor, feeds addChunk until it returns true, then reads getData.
 */
package com.renrivo.android.utilities.ble

import kotlin.experimental.or

class BleMessage() {
    private var data = ByteArray(maxSize)
    var isAllRead = false
        private set

    private var messageSize = 0
    private var readChunks = 0
    private var written = 0
    private val receivedChunks = HashSet<Int>()

    constructor(messageData : ByteArray) : this(){
        if(messageData.size > maxSize){
            throw Exception("The maximum message size is $maxSize")
        }
        data = messageData
    }

    fun addChunk(chunk : ByteArray) : Boolean {
        if(chunk.size < 2) return false
        if(chunk.size - 2 > chunkSize) return false
        if(chunk[0] != identifier) return false // Only take valid chunks

        var chunkNo = getChunkNo(chunk)       // 1,2,3,4,5
        var isLast = isLastChunk(chunk)       // last = true;

        if(chunkNo < 1) return false
        // Rejects payloads that would run past the buffer; 127 chunk numbers of 18 bytes each give
        // the 2286-byte receive buffer.
        if((chunkNo - 1) * chunkSize + chunk.size - 2 > data.size) return false
        // A repeated chunk number is not copied again, so written counts each payload byte once.
        if(!receivedChunks.add(chunkNo)) return written > 0 && written == messageSize

        if(isLast){
            // Only the last chunk fixes the total size: for chunks 1 and 2 and a last chunk 3 with
            // 4 payload bytes, 2*18+4 gives 40.
            messageSize = (chunkNo-1)*chunkSize + (chunk.size - 2)
        }
        var c = 2

        var i = (chunkNo - 1) * chunkSize
        while(i < (chunkNo - 1) * chunkSize + chunk.size - 2){
            data[i] = chunk[c]
            c++
            written++
            i++
        }

        return written > 0 && written == messageSize
    }

    fun nextChunk(): ByteArray {
        // maxSize = 2286     chunkSize = 18
        val dataLeft =  (this.data.size - this.readChunks * chunkSize)

        // For 40 bytes of data, the first two calls yield 20-byte chunks (40 and 22 bytes left)
        // and the third yields a 6-byte last chunk (4 left).
        var arraySize = if(dataLeft > chunkSize) 20 else dataLeft + 2
        val sequence = ByteArray(arraySize) { 0 }

        var dataPos = this.readChunks * chunkSize
        this.readChunks++

        // Add chunk specifications
        var chunkNo = this.readChunks

        sequence[0] = identifier
        sequence[1] = chunkNo.toByte()

        println("$dataPos - $dataLeft")

        if(dataLeft <= chunkSize){
            // Mark the last chunk with the highest bit
            sequence[1] = sequence[1] or 0x80.toByte()
        }

        // Add the actual data chunk
        var i = 2
        while(i < sequence.size){
            sequence[i] = data[dataPos++]
            i++
        }

        this.isAllRead = isLastChunk(sequence)

        return sequence
    }

    fun getData(): ByteArray{
        // Until the last chunk arrives the size is unknown, so a single zero byte is returned.
        return if(messageSize == 0){
            byteArrayOf(0)
        }else{
            data.sliceArray(0 until messageSize)
        }
    }


    companion object{
        private const val chunkSize = 18
        private const val maxSize = chunkSize * 127
        const val identifier = 0x03.toByte()

        /**
         * Get the chunk number from a Bluetooth message.
         * @return the chunks sequenceNo
         */
        @JvmStatic
        fun getChunkNo(chunk: ByteArray): Int {
            return if(chunk.size < 2) 0
            else (chunk[1].toInt() and (1 shl 7).inv()).toByte().toInt()
        }

        /**
         * The second byte carries the last-chunk flag in its highest bit
         * @return True if this chunk is the last one of the message
         */
        @JvmStatic
        fun isLastChunk(chunk: ByteArray): Boolean {
            if(chunk.size < 2) return false

            return (chunk[1].toInt() and (1 shl 7)) != 0
        }
    }
}
