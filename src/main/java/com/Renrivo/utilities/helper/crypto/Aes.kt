package com.renrivo.utilities.helper.crypto

import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Provides AES-GCM encryption and decryption services.
 */
object Aes {

    private const val algo = "AES"
    private const val mode = "${algo}/GCM/NoPadding"

    /**
     * Encrypts the specified [data] using the specified [key].
     *
     * The result consists of the IV length (4 bytes), the IV and the
     * encrypted data.
     *
     * @param key The key used for encryption.
     * @param data The data to encrypt.
     *
     * @return The encrypted data.
     */
    @JvmStatic
    fun encrypt (key: ByteArray, data: ByteArray) : ByteArray {
        val secretKey = SecretKeySpec(key, algo)
        // GCM requires that an IV is never reused with the same key.
        val iv = Random.generateIV()
        
        with (Cipher.getInstance(mode)) {
            val ps = GCMParameterSpec(128, iv)
            init(Cipher.ENCRYPT_MODE, secretKey, ps)

            val encrypted = doFinal(data)
            // Layout is a 4-byte big-endian IV length, then the IV, then the ciphertext with the
            // 16-byte tag appended by doFinal. A 12-byte IV and 10 bytes of data give 4 + 12 + 10
            // + 16 = 42 bytes.
            return ByteBuffer.allocate(Int.SIZE_BYTES + iv.size + encrypted.size).apply {
                putInt(iv.size)
                put(iv)
                put(encrypted)

            }.array()
        }
    }

    /**
     * Decrypts the specified [encrypted] data with the specified [key].
     *
     * @param key The key used for encryption.
     * @param encrypted The data to decrypt.
     *
     * @return The decrypted data or null.
     */
    @JvmStatic
    fun decrypt (key: ByteArray, encrypted: ByteArray) : ByteArray? {
        try {
            val buf = ByteBuffer.wrap(encrypted)
            val ivLength = buf.int

            // Only IV lengths 12 to 15 are accepted; any other length is rejected before the
            // cipher is touched.
            if (ivLength < 12 || ivLength >= 16) {
                throw IllegalArgumentException("invalid iv length")
            }

            val iv = ByteArray(ivLength).apply { buf.get(this) }
            val content = ByteArray(buf.remaining()).apply { buf.get(this) }

            with (Cipher.getInstance(mode)) {
                val secretKey = SecretKeySpec(key, algo)
                val ps = GCMParameterSpec(128, iv)
                init(Cipher.DECRYPT_MODE, secretKey, ps)

                return doFinal(content)
            }
        }
        catch (ex: Exception) {
            // Any failure, such as a wrong key, altered bytes, a failed tag check or a truncated
            // buffer, ends here and yields null instead of throwing.
            ex.printStackTrace()
            return null
        }
    }
}
