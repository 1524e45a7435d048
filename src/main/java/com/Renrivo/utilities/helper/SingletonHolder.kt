package com.renrivo.utilities.helper

/**
 * Holds the single instance of a class whose constructor takes one argument,
 * created on the first call (used as the companion of the class).
 */
abstract class SingletonHolder<out T, in A>(creator: (A) -> T)
{
	private val creator: (A) -> T = creator
	@Volatile private var instance: T? = null

	/** The error of the last failed creation in [tryGetInstance]. */
	@Volatile var initError: Throwable? = null
		private set

	fun getInstance(arg: A): T
	{
		// A fast path without locking; @Volatile makes a finished instance visible to every
		// thread.
		instance?.let { return it }

		return synchronized(this) {
			// Checked again under the lock, so the creator runs only once even when threads race.
			instance ?: creator(arg).also { instance = it }
		}
	}

	/** Like [getInstance], but returns null and keeps the error in [initError] if the creation throws. */
	fun tryGetInstance(arg: A): T?
	{
		return try
		{
			// A success clears an error left by an earlier failure.
			getInstance(arg).also { initError = null }
		}
		catch (e: Throwable)
		{
			initError = e
			null
		}
	}
}
