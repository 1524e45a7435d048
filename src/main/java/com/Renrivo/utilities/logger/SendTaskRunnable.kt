package com.renrivo.utilities.logger

import java.io.File
import java.util.zip.GZIPInputStream

/**
 * Sends what a [LogstashLog] has queued as one JSON array, then the batches kept in its file buffer.
 * Runs on the logger's scheduler (every 10 s, on a full queue and on flush).
 */
internal class SendTaskRunnable(private val instance: LogstashLog) : () -> Unit
{
	// Synchronized, so a flush and a scheduled run never build or send batches at once.
	@Synchronized
	override fun invoke()
	{
		if (instance.flush)
		{
			// give the logs being built a moment to get into this batch
			val until = System.currentTimeMillis() + 2000
			// Waits at most 2 s, checking every 10 ms.
			while (instance.areLogsInProgress() && System.currentTimeMillis() < until) Thread.sleep(10)
			instance.flush = false
		}

		val payload = StringBuilder("[")
		var size = 0
		var count = 0
		while (true)
		{
			// Drains the whole queue into one array: logs a and b give [a,b].
			val log = instance.logQueue.poll() ?: break
			if (count++ > 0) payload.append(',')
			payload.append(String(log))
			size += log.size
		}
		payload.append(']')

		var sent = true
		if (count > 0)
		{
			// The queued byte count is lowered by what was taken, whether or not the send
			// succeeds.
			instance.decreaseLogBufferSize(size)
			instance.lastSend = System.currentTimeMillis()
			instance.debugPrint("SendTaskRunnable sends $count logs")
			sent = send(LogstashLog.SendTaskConfig(true, false, instance.settings.compressed, payload.toString().toByteArray()))
		}

		// Buffered files are sent only after the live batch got through. An empty queue counts as
		// sent.
		if (sent) sendBuffered()
	}

	private fun sendBuffered()
	{
		if (!instance.settings.fileBuffer) return

		val files = instance.settings.fileBufferLocation?.listFiles() ?: return
		// Files go out in name order. The first failure stops the rest for this run.
		for (file in files.sortedBy { it.name })
		{
			val matcher = instance.logFilePattern.matcher(file.name)
			if (!matcher.matches()) continue

			val data = readLog(file, matcher.group(3) == "gz")
			if (!send(LogstashLog.SendTaskConfig(false, false, instance.settings.compressed, data))) return
			// A file is deleted only once it was sent.
			file.delete()
		}
	}

	private fun readLog(file: File, gzipped: Boolean): ByteArray =
		if (gzipped) GZIPInputStream(file.inputStream()).use { it.readBytes() } else file.readBytes()

	// already on a pool thread: the task runs right here
	private fun send(config: LogstashLog.SendTaskConfig) =
		LogstashLog.SendTask(instance).executeOnExecutor({ it.run() }, config).get()
}
