package com.renrivo.utilities.logger

open class LogData : HashMap<String, Any?>() {

    /**
     * Attempts to set a new value to the LogData object but only if the key is not already present
     */
    open fun add(key: String, value: Any?): LogData {
        // The first value wins. A later add with the same key is ignored, even when the stored
        // value is null.
        if (this.keys.contains(key)) return this
        this[key] = value
        return this
    }

    /**
     * Attempts to set or update the value of a given key
     */
    open fun addOrUpdate(key: String, value: Any?): LogData {
        this[key] = value
        return this
    }
}
