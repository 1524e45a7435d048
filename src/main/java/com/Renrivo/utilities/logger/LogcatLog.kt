/*
 * Writes log bundles to Android logcat. log builds one message from the text, the data map as JSON
 * and any stack trace, then prints it whole or in chunks of at most 4000 characters split at
 * newlines. The tag is shortened on old Android versions, and withoutLevelCheck wraps this
 * instance so every level is loggable.
 */
package com.renrivo.utilities.logger

import android.os.Build

/**
 * The logcat based Log. To be used during development
 */
class LogcatLog(private val pretty: Boolean = true, private val defaultTag: String = "App") : Log.LogInstance()
{

	override fun log(bundle: LogBundle)
	{
		val tag = asSafeTag(bundle.tag)

		var message = bundle.message ?: ""

		if (bundle.data != null)
		{
			message += "\n" + bundle.dataAsJson(pretty)
		}

		bundle.throwable?.let {
			message += "\n" + it.getStackTraceString()
		}

		// Nothing is printed when text, data and throwable yield no characters.
		if (message.isEmpty()) return

		if (message.length <= MAX_LOG_ROW_LENGTH)
		{
			if (bundle.level == android.util.Log.ASSERT)
			{
				android.util.Log.wtf(tag, message)
			}
			else
			{
				android.util.Log.println(bundle.level, tag, message)
			}

			return
		}

		// Each newline-separated line is printed in slices of up to 4000 characters; a
		// 9000-character line gives slices of 4000, 4000 and 1000, and the newline itself is not
		// printed.
		var pos = 0
		val maxPos = message.length
		do
		{
			val newline = message.indexOf('\n', pos)
			val end = if (newline == -1) maxPos else newline

			do
			{
				val lastPos = pos
				val innerEnd = Math.min(end, lastPos + MAX_LOG_ROW_LENGTH)
				val line = message.substring(lastPos, innerEnd)

				if (bundle.level == android.util.Log.ASSERT)
				{
					android.util.Log.wtf(tag, line)
				}
				else
				{
					android.util.Log.println(bundle.level, tag, line)
				}
				pos = innerEnd
			}
			while (pos < end)

			// Steps past the newline; an empty line between two newlines still prints once as an
			// empty string.
			pos = end + 1
		}
		while (pos < maxPos)
	}

	private fun asSafeTag(tagName: String?): String
	{
		var tag: String = tagName ?: defaultTag

		if (Build.VERSION.SDK_INT < 24 && tag.length > 23)
		{

			// below API 24 the tag may not be longer than 23 signs
			// so, our approach is packages.with.a.very.long.name.withClassName into => p.w.a.v.l.name.withClassName

			val idx = tag.lastIndexOf('.') // find last .

			// With no usable dot (none, leading or trailing) the tag is just truncated.
			if (idx <= 0 || idx >= tag.length - 1)
			{
				// simply cut it
				tag = tag.substring(0, 23)
			}
			else
			{
				// try shortening it

				val shortenList = tag.substring(0, idx).split(".")
				val leave = tag.substring(idx + 1)

				val tagBuilder = StringBuilder(23)

				// For example com.example.package.MyVeryLongClassName becomes
				// c.e.p.MyVeryLongClassName, 25 characters, which is then cut to 23.
				shortenList.forEach {
					if (it.length > 1)
					{
						tagBuilder.append(it.substring(0, 1), ".")
					}
					else
					{
						tagBuilder.append(it, ".")
					}
				}

				tagBuilder.append(leave)

				tag =
					if (tagBuilder.length <= 23)
					{
						tagBuilder.toString()
					}
					else
					{
						tagBuilder.toString().substring(0, 23)
					}
			}
		}

		return tag
	}

	companion object
	{
		// maximum length of a single log call; longer messages are split
		private const val MAX_LOG_ROW_LENGTH = 4000
	}

	fun withoutLevelCheck() : Log.LogInstance
	{
		return object: Log.LogInstance()
		{
			override fun log(bundle: Log.LogInstance.LogBundle)
			{
				this@LogcatLog.log(bundle)
			}

			override fun flush()
			{
				this@LogcatLog.flush()
			}

			override fun close()
			{
				this@LogcatLog.close()
			}

			/**
			 * The wrapper reports every level as loggable and delegates all other calls to this
			 * instance.
			 */
			override fun isLoggable(level: Int): Boolean = true
		}
	}

	override fun close()
	{
		// do nothing
	}

	override fun flush()
	{
		// do nothing
	}
}
