package com.renrivo.utilities.logger

import java.io.File

/**
 * The settings of a [LogstashLog]: where it posts its logs and what each log says about the app.
 */
class LogstashSettings(
	/** The Logstash HTTP input the logs are posted to. */
	var serverUri: String,
	/** The value of the Authorization header, if the input asks for one. */
	var authorizationHeader: String? = null,
	var appName: String = "",
	var appVersion: String? = null,
	var teamName: String = "",
	var machineName: String = "",
	var defaultTag: String = "App",
	var identifier: String? = null,
	var locationId: Int? = null,
	/** Posts the logs gzip compressed. */
	var compressed: Boolean = false,
	/** Keeps the batches that could not be sent in [fileBufferLocation] and sends them later. */
	var fileBuffer: Boolean = false,
	var fileBufferLocation: File? = null,
	var minLogLevel: Int = Log.minLogLevel,
	/** Sends at once when the queued logs reach this many bytes... */
	var maxBufferSize: Int = 64 * 1024,
	/** ...or when more than this many logs are queued. */
	var maxQueueSize: Int = 100,
	var disableInitLog: Boolean = false,
	/** Prints what the sender does. */
	var chatty: Boolean = false
)
