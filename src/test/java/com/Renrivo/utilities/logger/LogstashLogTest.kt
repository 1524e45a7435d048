/*
 * Tests LogstashLog end to end against a local JDK HttpServer. The server records each request's
 * Authorization header, Content-Encoding and decompressed body, and answers with the current
 * status. Setup starts the server on a free port, points the logger at it with gzip and a file
 * buffer in a temporary folder, and attaches the logger to Log. Teardown detaches, closes the
 * logger and stops the server. flushUntil drives the main looper and the logger until the expected
 * state is reached.
 */
package com.renrivo.utilities.logger

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream

@RunWith(RobolectricTestRunner::class)
class LogstashLogTest
{
	class Request(val auth: String?, val encoding: String?, val body: String)

	@get:Rule val folder = TemporaryFolder()

	// The server's threads write these and the test thread reads them, which is why the list is
	// thread-safe and status is volatile.
	private val received = CopyOnWriteArrayList<Request>()
	@Volatile private var status = 200
	private lateinit var server: HttpServer
	private lateinit var logger: LogstashLog

	@Before
	fun setUp()
	{
		// Port 0 lets the system pick a free port, which server.address.port gives back for the
		// logger's URI.
		server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
		server.createContext("/") { ex ->
			val bytes = ex.requestBody.readBytes()
			val gzip = ex.requestHeaders.getFirst("Content-Encoding")
			val body = if (gzip == "gzip") GZIPInputStream(bytes.inputStream()).readBytes() else bytes
			received.add(Request(ex.requestHeaders.getFirst("Authorization"), gzip, String(body)))
			// A length of -1 sends the status with no response body.
			ex.sendResponseHeaders(status, -1)
			ex.close()
		}
		server.start()

		logger = LogstashLog(LogstashSettings(
			serverUri = "http://127.0.0.1:${server.address.port}/logs",
			authorizationHeader = "Basic dGVzdDp0ZXN0",
			appName = "Slitte",
			teamName = "team",
			compressed = true,
			fileBuffer = true,
			fileBufferLocation = folder.root,
			disableInitLog = true))
		Log.attach(logger)
	}

	@After
	fun tearDown()
	{
		Log.detachAll()
		logger.close()
		server.stop(0)
	}

	// Idles the main looper, flushes and sleeps 50 ms in a loop until done holds or 10 s pass,
	// then asserts done, so a timeout fails the test instead of hanging.
	private fun flushUntil(done: () -> Boolean)
	{
		val until = System.currentTimeMillis() + 10000
		while (!done() && System.currentTimeMillis() < until)
		{
			shadowOf(Looper.getMainLooper()).idle()
			logger.flush()
			Thread.sleep(50)
		}
		assertTrue(done())
	}

	@Test
	fun postsTheBatchAsGzippedJsonWithTheAuthHeader()
	{
		// Quotes in the custom text and in a data value check that both stay valid JSON in the
		// request.
		Log.i("Shop", "order placed", LogstashData().setPersonId("123-45678").setCustomText("the \"big\" one").add("basket", 3).add("note", "5\" screen"))

		flushUntil { received.size == 1 }
		val request = received[0]
		assertEquals("Basic dGVzdDp0ZXN0", request.auth)
		assertEquals("gzip", request.encoding)
		assertTrue(request.body, request.body.startsWith("[{\"@logtime\":"))
		assertTrue(request.body.contains("\"level\":\"info\""))
		assertTrue(request.body.contains("\"section\":\"Shop\""))
		assertTrue(request.body.contains("\"message\":\"order placed\""))
		assertTrue(request.body.contains("\"person_id\":\"123-45678\""))
		// The data travels as a JSON string inside the record, so its quotes arrive escaped, with
		// a space after the colon.
		assertTrue(request.body.contains("\\\"basket\\\": 3"))
		// texts with quotes stay JSON, in the record and in its data
		val record = JSONArray(request.body).getJSONObject(0)
		assertEquals("the \"big\" one", record.getString("custom_text"))
		assertEquals("5\" screen", JSONObject(record.getString("data")).getString("note"))
	}

	@Test
	fun keepsAFailedBatchInTheFileBufferAndSendsItLater()
	{
		// While the server answers 500 the batch cannot be delivered and must sit in the buffer
		// folder as one file; status 200 then lets a retry empty the folder and deliver the
		// message.
		status = 500
		Log.e("Shop", "payment failed")
		// the batch is kept once, however often the sender tries it again
		flushUntil { folder.root.list()!!.size == 1 }

		status = 200
		flushUntil { folder.root.list()!!.isEmpty() }
		assertTrue(received.last().body.contains("\"message\":\"payment failed\""))
	}
}
