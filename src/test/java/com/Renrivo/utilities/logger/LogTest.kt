/*
 * Checks under Robolectric that Log hands each call to every attached output at or above
 * minLogLevel, reading from ShadowLog what reached Logcat. Setup and teardown detach all outputs
 * so each test starts from none, and teardown puts the level back to 3, which is
 * android.util.Log.DEBUG.
 */
package com.renrivo.utilities.logger

import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LogTest
{
	@Before
	fun setUp()
	{
		Log.detachAll() // the app attaches its Logcat output at start
	}

	@After
	fun tearDown()
	{
		Log.detachAll()
		Log.minLogLevel = 3
	}

	@Test
	fun logsReachEveryAttachedLogcatOutputFromTheMinLevelOn()
	{
		// With two outputs attached, each record that passes appears twice. With INFO (4) as the
		// minimum, verbose and debug drop out, and info, warning and error arrive as types 4, 5
		// and 6.
		Log.attach(LogcatLog(pretty = false), LogcatLog(pretty = false))
		Log.minLogLevel = android.util.Log.INFO

		Log.v("LogTest", "verbose")
		Log.d("LogTest", "debug", LogData().add("k", 1))
		Log.i("LogTest", "info", LogData().add("k", 1))
		Log.w("LogTest", IllegalStateException("boom"), "warning")
		Log.e("LogTest", "error")

		val logs = ShadowLog.getLogsForTag("LogTest")
		// Only first lines are compared, because the message text also carries the data as JSON
		// and the exception, which are checked separately below.
		assertEquals(listOf("info", "info", "warning", "warning", "error", "error"), logs.map { it.msg.lineSequence().first() })
		assertEquals(listOf(4, 4, 5, 5, 6, 6), logs.map { it.type })
		assertTrue(logs[0].msg.contains("\"k\":1"))
		assertTrue(logs[2].msg.contains("IllegalStateException: boom"))
	}
}
