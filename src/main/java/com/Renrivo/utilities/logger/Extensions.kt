/*
 * Builds JSON text for log entries by hand. toJson walks a map, writes numbers, booleans, strings
 * and UUIDs inline with safeJson escaping, and hands any other value to tryConvert, which
 * serializes it with Jackson. getStackTraceString and rangeLogLevel are small helpers for the
 * loggers.
 */
package com.renrivo.utilities.logger

import com.fasterxml.jackson.databind.ObjectMapper
import com.renrivo.utilities.helper.extensions.range
import java.io.PrintWriter
import java.io.StringWriter
import java.util.UUID

fun String.safeJson() : String
{
	if (this.isEmpty())
	{
		return ""
	}

	return this
		.replace("\\", "\\\\")
		.replace("\"", "\\\"")
		.replace("\b", """\b""")
		.replace("\n", """\n""")
		.replace("\r", """\r""")
		.replace("\t", """    """)
}

fun Throwable.getStackTraceString() =
	StringWriter(256).let { sw ->
		PrintWriter(sw, false).let { pw ->
			printStackTrace(pw)
			pw.flush()
			sw.toString()
		}
	}

fun Int.rangeLogLevel(): Int {

	return this.range(2,7)
}

/**
 * With pretty, each entry sits on its own indented line; keys are written without escaping.
 */
fun Map<String, Any?>.toJson(pretty: Boolean = false): String
{
	val builder = StringBuilder(100 * 1024)
	builder.append("{")

	if (pretty)
	{
		builder.append("\n  ")
	}

	var isFirst = true
	this.forEach { (k, v) ->
		if (isFirst)
		{
			isFirst = false
		}
		else
		{
			builder.append(",")

			if (pretty)
			{
				builder.append("\n  ")
			}
		}

		builder.append("\"$k\":")

		when (v)
		{
			is Number ->
			{
				if (pretty)
				{
					builder.append(" ")
				}

				builder.append(v.toString())
			}
			is String, is UUID ->
			{
				if (pretty)
				{
					builder.append(" ")
				}

				builder.append("\"${v.toString().safeJson()}\"")
			}
			is Boolean ->
			{
				if (pretty)
				{
					builder.append(" ")
				}

				builder.append(v.toString())
			}
			else -> run {
				val asJson = tryConvert(v, pretty)

				if (pretty)
				{
					// Adds two spaces after each newline so the nested value's lines sit under the
					// entry.
					builder.append(" ").append(asJson.replace("\n", "  \n  "))
				}
				else
				{
					builder.append(asJson)
				}
			}
		}
	}

	if (pretty)
	{
		builder.append("\n")
	}

	builder.append("}")
	return builder.toString()
}

// serializes a value with Jackson, falling back to an error string
fun tryConvert(v: Any?, pretty: Boolean) : String
{
	// A new mapper is built on every call.
	val mapper = ObjectMapper()

	when
	{
		v == null -> return "null"
		// Classes Jackson reports it cannot serialize become a quoted error string, so the outer
		// JSON stays well formed.
		!mapper.canSerialize(v.javaClass) -> return "\"Cannot serialize object: ${v.javaClass.name}\""
		else ->
			return try
			{
				if (pretty)
				{
					mapper.writerWithDefaultPrettyPrinter().writeValueAsString(v)
				}
				else
				{
					mapper.writeValueAsString(v)
				}
			}
			catch (err: Exception)
			{
				System.err.println(err.message)
				"\"Cannot serialize object: ${err.message ?: "ERROR"}\""
			}
	}
}
