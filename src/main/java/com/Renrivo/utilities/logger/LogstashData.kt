/*
 * Adds named setters to LogData that store common fields under fixed snake_case keys and return
 * this for chaining. The add and addOrUpdate overrides only narrow the return type, so chained
 * calls keep the LogstashData setters available.
 */
package com.renrivo.utilities.logger

import java.util.UUID

/**
 * LogstashData specialises the [LogData] class by adding setters for common fields
 */
open class LogstashData : LogData() {

    override fun add(key: String, value: Any?): LogstashData {
        super.add(key, value)
        return this
    }

    override fun addOrUpdate(key: String, value: Any?): LogstashData {
        super.addOrUpdate(key, value)
        return this
    }

    /**
     * Unlike add, these setters use put and overwrite any existing value.
     */
    fun setPersonId(personID: String): LogstashData {
        put("person_id", personID)
        return this
    }

    fun setRemoteIp(remoteIp: String): LogstashData {
        put("remote_ip", remoteIp)
        return this
    }

    fun setIdentifier(identifier: String): LogstashData {
        put("identifier", identifier)
        return this
    }

    fun setCustomText(text: String): LogstashData {
        put("custom_text", text)
        return this
    }

    /**
     * The UUID is stored as is; toJson writes UUIDs as quoted strings.
     */
    fun setRequestUid(uid: UUID): LogstashData {
        put("req_guid", uid)
        return this
    }

    fun setContextUid(uid: UUID): LogstashData {
        put("ctx_guid", uid)
        return this
    }

    fun setEventId(eventId: Int): LogstashData {
        put("event_id", eventId)
        return this
    }

    fun setUserId(userId: Int): LogstashData {
        put("user_id", userId)
        return this
    }

    fun setLocationId(locationId: Int): LogstashData {
        put("location_id", locationId)
        return this
    }

    /**
     * Any Number is accepted; toJson writes it unquoted via toString.
     */
    fun setCustomNumber(num: Number): LogstashData {
        put("custom_number", num)
        return this
    }
}
