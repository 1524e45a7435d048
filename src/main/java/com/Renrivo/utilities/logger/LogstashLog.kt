/*
 * Turns log bundles into one-line JSON records, queues them as bytes and sends payloads over HTTP
 * POST to settings.serverUri, with optional gzip and an on-disk file buffer. log() starts a
 * LogTask, which builds the JSON on a background thread and passes it to addLog. addLog reports
 * whether the byte or count limits have been reached; if so, onPostExecute calls sendLog to run
 * sendTaskRunnable at once. The scheduler also runs it every 10 seconds. SendTask posts one
 * prepared payload. The queue, the byte total, the in-progress counter and the flush flag are
 * shared across threads, and the counters change only inside synchronized methods.
 */
package com.renrivo.utilities.logger

import android.os.AsyncTask
import android.os.Build
import com.renrivo.utilities.helper.extensions.isNotEmpty
import com.renrivo.utilities.helper.extensions.toUUIDSafe
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import java.util.zip.GZIPOutputStream

@Suppress("unused", "DeferredResultUnused")
class LogstashLog(internal val settings: LogstashSettings) : Log.LogInstance() {

    /**
     * Holds one send request: whether to write the payload to the file buffer on failure or before
     * sending, whether to try gzip, and the raw bytes.
     */
    internal class SendTaskConfig(val saveOnFail: Boolean, val saveBeforeSend: Boolean, val isCompressed: Boolean, val data: ByteArray)

    /**
     * Only configs[0] is read, so any extra configs are ignored. The result is true only when the
     * server answers with status 200.
     */
    internal class SendTask(private val instance: LogstashLog) : AsyncTask<SendTaskConfig, Unit, Boolean>() {

        override fun doInBackground(vararg configs: SendTaskConfig): Boolean {

            val startTime = System.currentTimeMillis()

            instance.debugPrint("SendTask start")

            val saveOnFail = configs[0].saveOnFail
            val saveBeforeSend = configs[0].saveBeforeSend
            val isCompressed = configs[0].isCompressed
            // The first element records whether the bytes really are gzip. If compression throws,
            // compressData returns the original bytes with false, so the header and the file
            // extension follow what was actually produced.
            val logData = if (configs[0].isCompressed) compressData(configs[0].data) else Pair(false, configs[0].data)

            // save log to file
            var file: File? = if (saveBeforeSend) saveFile(logData) else null

            try {

                val con = URL(instance.settings.serverUri.toString()).openConnection() as HttpURLConnection
                con.doOutput = true
                con.requestMethod = "POST"
                // The length must equal the byte count written below, because fixed-length
                // streaming sends the body without buffering it.
                con.setFixedLengthStreamingMode(logData.second.size)
                con.setRequestProperty("Authorization", instance.settings.authorizationHeader)
                con.setRequestProperty("Content-Type", "application/json")

                if (logData.first) con.setRequestProperty("Content-Encoding", "gzip")

                con.connect()

                con.outputStream.use { os: OutputStream ->
                    os.write(logData.second)
                }

                try {
                    val time = System.currentTimeMillis() - startTime

                    // Any status other than 200, including other 2xx codes, is treated as a
                    // failure.
                    if (con.responseCode != 200) { //LOG FAILED

                        System.err.println("LogstashLog send log failed - statusCode: ${con.responseCode} (${con.responseMessage}) - time: $time ms")

                        // The null check stops a second copy being written when saveBeforeSend
                        // already saved one.
                        if (saveOnFail && file == null) {
                            file = saveFile(logData)
                        }

                    } else { //LOG SUCCESS
                        instance.debugPrint("LogstashLog send log success - time: $time ms")

                        //delete file buffer
                        if (saveBeforeSend && file != null) {
                            try {
                                file.delete()
                            } catch (e: Exception) {
                                System.err.println("Deleting file buffer failed:\n ${e.printStackTrace()}")
                            }
                        }

                        instance.debugPrint("SendTask finished (true) - time: ${System.currentTimeMillis() - startTime}) ms")
                        return true
                    }
                } finally {
                    // This finally block also runs on the `return true` path, so the connection is
                    // closed in both outcomes.
                    con.inputStream.close()

                    con.disconnect()
                }

            } catch (e: Exception) {
                // Failures from URL parsing, connecting, writing or reading the response all end
                // up here.
                System.err.println("LogstashLog send log failed with exception: \"${e.message}\"") //urlConnection failed

                //save log to local file buffer
                if (saveOnFail && file == null) {
                    file = saveFile(logData)
                }

            }
            //finished with false
            instance.debugPrint("SendTask finished (false) - time: ${System.currentTimeMillis() - startTime}) ms")

            // This is reached after a non-200 status or an exception.
            return false
        }

        /**
         * The stream must be closed by use before toByteArray, because closing writes the gzip
         * trailer. The buffer starts at the input size and grows as needed.
         */
        private fun compressData(data: ByteArray): Pair<Boolean, ByteArray> {
            var out = data
            var compressed = false

            try {
                val baos = ByteArrayOutputStream(data.size) //create buffer
                val gzip = GZIPOutputStream(baos)   //create gzip stream
                gzip.use { it.write(data) }         //write to gzip stream and close
                out = baos.toByteArray()            //get compressed data
                compressed = true
            } catch (e: Exception) {
                System.err.println(e.message)
            }

            return Pair(compressed, out)
        }

        /**
         * When settings.fileBuffer is off, nothing is written and null is returned. Names take the
         * form tmp_<millis>-<0..1023>.<gz|log>, for example tmp_1234-57.gz, which logFilePattern
         * matches.
         */
        private fun saveFile(data: Pair<Boolean, ByteArray>): File? {

            var file: File? = null

            if (instance.settings.fileBuffer) {
                try {
                    val time = System.currentTimeMillis()
                    val type = if (data.first) "gz" else "log"
                    file = File(instance.settings.fileBufferLocation, "tmp_$time-${Random(time).nextInt(1024)}.$type")
                    file.writeBytes(data.second)

                } catch (e: Exception) {
                    System.err.println("LogstashLog save file failed with exception: ${e.message}")
                    System.err.println(e.message)
                    // On a write error it returns null, so callers treat the payload as not saved.
                    file = null
                }

            }

            return file
        }

    }

    /**
     * Formats one bundle into a JSON object string off the main thread. onPreExecute and
     * onPostExecute bracket that work with the in-progress counter.
     */
    private class LogTask(private val instance: LogstashLog) : AsyncTask<LogBundle, Unit, Boolean>() {

        override fun onPreExecute() {
            instance.increaseLogsInProgress()
        }

        override fun doInBackground(vararg bundles: LogBundle): Boolean {

            // Any other bundle count queues nothing, but onPostExecute still decrements the
            // counter.
            if (bundles.size != 1) return false

            val bundle = bundles[0]

            // This is only the starting capacity: 512, plus 2048 with a throwable, plus 1024 with
            // data. With both present it is 3584.
            val builder = StringBuilder(512 + (if (bundle.throwable == null) 0 else 2048) + (if (bundle.data == null) 0 else 1024))

            builder.append("{\"@logtime\":\"${getLogTime(bundle.timeStamp)}\"")

            builder.append(",\"log_type\":\"${getLogType(bundle.level)}\",\"level\":\"${getLogLevel(bundle.level)}\"")

            // The tag and the settings values below are inserted without safeJson, so they must
            // not contain quotes or backslashes if the JSON is to stay valid.
            builder.append(",\"section\":\"${bundle.tag ?: instance.settings.defaultTag}\"")

            builder.append(",\"app_name\":\"${instance.settings.appName}\",\"app_version\":\"${instance.settings.appVersion ?: "unknown"}\"")

            builder.append(",\"team\":\"${instance.settings.teamName}\",\"machine_name\":\"${instance.settings.machineName}\"")

            // The message field is left out entirely when it is null or empty.
            if (!bundle.message.isNullOrEmpty()) {
                builder.append(",\"message\":\"${safeJson(bundle.message ?: "")}\"")
            }

            bundle.throwable?.let {
                // add exception/error data
                builder.append(",\"ex_data\":{")
                // With a null exception message, the template writes the word null inside quotes,
                // giving "message": "null".
                builder.append("\"message\": \"${if (it.message != null) safeJson(it.message ?: "NULL") else null}\",")
                builder.append("\"stack_trace\": \"${safeJson(getStackTraceString(it))}\",")
                builder.append("\"type\": \"${it.javaClass.simpleName}\"}")
            }

            // The caller's map is modified: identifier and location id from settings are added
            // only when the caller has not set them, so caller values take precedence.
            bundle.data?.also { extraData ->
                //system default custom data
                if (!instance.settings.identifier.isNullOrEmpty() && extraData[KEY_IDENTIFIER_STRING] == null) {
                    extraData[KEY_IDENTIFIER_STRING] = instance.settings.identifier
                }
                if (instance.settings.locationId != null && extraData[KEY_LOCATION_ID_INT] == null) {
                    extraData[KEY_LOCATION_ID_INT] = instance.settings.locationId
                }

                //special custom default keys
                val systemData = HashMap<String, Any?>(extraData.size)
                // Codes from isSpecialKey: 1 writes the value raw, 2 writes an escaped quoted
                // string, 0 drops a known key whose value has the wrong type or is empty, and -1
                // collects an unknown key. For example, user_id=42 becomes ,"user_id":42, while
                // user_id="42" is dropped.
                for ((k, v) in extraData) {
                    when(isSpecialKey(k, v)){
                        1 -> builder.append(",\"$k\":$v")
                        2 -> builder.append(",\"$k\":\"${safeJson(v.toString())}\"")
                        0 -> continue
                        -1 -> systemData[k] = v
                    }
                }

                // All unknown keys are serialized together and stored as one escaped string field
                // named data, not as a nested object.
                if(!systemData.isEmpty()){
                    builder.append(",\"data\":\"${safeJson(toJson(systemData, true))}\"")
                }
            }?: run {
                //default custom data, null safe to avoid log crash
                if (!instance.settings.identifier.isNullOrEmpty()) {
                    builder.append(",\"identifier\":\"${instance.settings.identifier}\"")
                }
                if(instance.settings.locationId != null){
                    builder.append(",\"location_id\":\"${instance.settings.locationId}\"")
                }
            }

            //end
            builder.append("}")

            // A true result means a limit was reached, and onPostExecute then triggers an
            // immediate send.
            return instance.addLog(builder.toString())
        }

        /**
         * The counter is decremented whatever the result.
         */
        override fun onPostExecute(result: Boolean) {
            instance.decreaseLogsInProgress()
            if (result) instance.sendLog()
        }

        private fun getLogTime(ts: Long) = instance.logTimeFormat.format(Date(ts))

        /**
         * Level 3 and any unlisted number fall through to debug.
         */
        private fun getLogLevel(level: Int): String = when (level) {
            2 -> "trace"
            4 -> "info"
            5 -> "warning"
            6 -> "error"
            7 -> "critical"
            else -> "debug"
        }

        /**
         * Levels 5 to 7 give "error" and all others give "base": level 4 gives base, level 6 gives
         * error.
         */
        private fun getLogType(level: Int): String = if (5 > level || 7 < level) "base" else "error"

    }

    companion object {
        const val KEY_CONTEXT_ID_UUID = "ctx_guid"
        const val KEY_REQUEST_ID_UUID = "req_guid"
        const val KEY_IDENTIFIER_STRING = "identifier"
        const val KEY_EVENT_ID_INT = "event_id"
        const val KEY_USER_ID_INT = "user_id"
        const val KEY_PERSON_ID_STRING = "person_id"
        const val KEY_LOCATION_ID_INT = "location_id"
        const val KEY_CUSTOM_TEXT_STRING = "custom_text"
        const val KEY_CUSTOM_NUMBER_NUM = "custom_number"
        const val KEY_REMOTE_IP_STRING = "remote_ip"

        @JvmStatic
        fun isSpecialKey(key: String, value:Any?): Int{
            return when(key){
            //int
                KEY_USER_ID_INT, KEY_EVENT_ID_INT, KEY_LOCATION_ID_INT -> if(value is Int) 1 else 0

            //num
                KEY_CUSTOM_NUMBER_NUM -> if(value is Number) 1 else 0

            //string
                KEY_CUSTOM_TEXT_STRING, KEY_IDENTIFIER_STRING, KEY_PERSON_ID_STRING, KEY_REMOTE_IP_STRING -> if(value is String && value.isNotEmpty()) 2 else 0

            //string and check is uuid
                KEY_REQUEST_ID_UUID, KEY_CONTEXT_ID_UUID ->
                    if((value is UUID && value.isNotEmpty()) || (value is String && value.toUUIDSafe().isNotEmpty())) 2 else 0

                else -> -1
            }
        }
    }

    /**
     * Each element is one encoded JSON record. Its byte length is counted in logBufferSize.
     */
    internal var logQueue = ConcurrentLinkedQueue<ByteArray>()
    internal var lastSend = System.currentTimeMillis()
    /**
     * The groups are the millisecond timestamp, a suffix of 1 to 4 digits, and the extension,
     * matching the names saveFile creates.
     */
    internal val logFilePattern: Pattern = Pattern.compile("^tmp_([0-9]+)-([0-9]{1,4})\\.((log|gz)+)$")
    /**
     * The Z is a literal character. It is accurate only because init sets the time zone to UTC.
     */
    private val logTimeFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    /**
     * One executor carries both the periodic sends and the on-demand ones.
     */
    private val scheduler = ScheduledThreadPoolExecutor(1024)
    private val sendTaskRunnable: () -> Unit = SendTaskRunnable(this)
    /**
     * Total bytes of queued records, never allowed below zero.
     */
    private var logBufferSize = 0
    /**
     * Number of LogTasks between onPreExecute and onPostExecute.
     */
    private var logsInProgress = 0
    internal var flush = false

    init {
        // removeOnCancelPolicy is only available from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) scheduler.removeOnCancelPolicy = true

        logTimeFormat.timeZone = TimeZone.getTimeZone("UTC")

        //init log send schedule
        scheduler.scheduleWithFixedDelay(sendTaskRunnable, 10, 10, TimeUnit.SECONDS)

        //init log
        if(!settings.disableInitLog){
            // The startup record goes through the normal LogTask path. "settings" is not a special
            // key, so it ends up in the data field, while the other three use special keys.
            log(LogBundle(
                level = 4,
                timeStamp = System.currentTimeMillis(),
                tag = "LogstashLog",
                message = "logger instance created",
                throwable = null,
                data = LogData().apply {
                    add("settings", this@LogstashLog.settings)
                    add(KEY_CONTEXT_ID_UUID, "7A34588D-8F50-4173-A695-E7C91F8369FA")
                    add(KEY_CUSTOM_TEXT_STRING, "2.0.0")
                    add(KEY_CUSTOM_NUMBER_NUM, Integer.parseInt("207"))
                }
            ))
        }

    }

    /**
     * Every call creates a new AsyncTask, because an AsyncTask instance can be executed only once.
     */
    override fun log(bundle: LogBundle) {
        LogTask(this).execute(bundle)
    }

    override fun isLoggable(level: Int): Boolean {
        // The instance threshold is used only when it differs from the global Log.minLogLevel.
        return if(settings.minLogLevel != Log.minLogLevel) level >= settings.minLogLevel
        else super.isLoggable(level)
    }

    @Synchronized
    override fun flush() {
        // The flag is set before the send is queued, so the run it triggers already sees
        // flush=true.
        flush = true
        sendLog()
    }

    override fun close() {
        flush()

        // Flushing comes first because execute is rejected after shutdown. Shutdown still runs the
        // already-queued immediate send but stops the periodic one.
        scheduler.shutdown()
    }

    @Synchronized
    internal fun areLogsInProgress(): Boolean {
        return logsInProgress > 0
    }

    @Synchronized
    private fun increaseLogsInProgress() {
        ++logsInProgress
    }

    @Synchronized
    private fun decreaseLogsInProgress() {
        // The counter is clamped so that an extra decrement cannot make it negative.
        if (logsInProgress > 0) logsInProgress--
    }

    @Synchronized
    private fun increaseLogBufferSize(size: Int) {
        logBufferSize += size
    }

    @Synchronized
    internal fun decreaseLogBufferSize(size: Int) {
        // The total is clamped at zero, so removing more bytes than were counted cannot push it
        // negative.
        logBufferSize -= size
        if (logBufferSize < 0) logBufferSize = 0
    }

    private fun sendLog() {
        debugPrint("sendLog - flush: $flush - active: ${scheduler.activeCount} - queue: ${scheduler.queue.size} - completed: ${scheduler.completedTaskCount}")
        // This runs in addition to the fixed 10-second schedule.
        scheduler.execute(sendTaskRunnable)
    }

    @Synchronized
    private fun addLog(content: String): Boolean {
        // Kotlin's toByteArray encodes as UTF-8.
        val log = content.toByteArray()
        logQueue.add(log)
        increaseLogBufferSize(log.size)

        // For example, with maxBufferSize 1000 and 900 bytes queued, a 150-byte record makes 1050,
        // which is at least 1000, so the result is true.
        return logBufferSize >= settings.maxBufferSize || logQueue.size > settings.maxQueueSize
    }

    /**
     * Output goes to standard out, and only when settings.chatty is on.
     */
    internal fun debugPrint(text: String) { if (settings.chatty) println(text) }

}//end class
