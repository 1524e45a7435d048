package com.renrivo.utilities.helper

object Wait
{
	/** Sleeps for [ms] milliseconds; an interrupt ends the sleep early. */
	@JvmStatic
	fun sleep(ms: Long)
	{
		try
		{
			Thread.sleep(ms)
		}
		catch (_: InterruptedException)
		{
			// Sets the interrupt flag again, so callers can still see it.
			Thread.currentThread().interrupt()
		}
	}
}
