package com.renrivo.utilities.helper.crypto

import java.security.SecureRandom

object Random
{
	// 12 bytes (96 bits), the usual IV size for GCM.
	private const val IV_LENGTH = 12

	private val secureRandom = SecureRandom()

	/** A new random initialisation vector for AES-GCM. */
	@JvmStatic
	fun generateIV(): ByteArray = ByteArray(IV_LENGTH).also { secureRandom.nextBytes(it) }
}
