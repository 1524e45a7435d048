/*
 * Routes log calls from one static entry point to any number of pluggable log sinks. Each logging
 * function forwards to a private LogInstance that calls the same method on each element of a
 * snapshot array, which attach and detach rebuild under a lock, so the fan-out itself takes no
 * lock. Inside each sink, the base LogInstance methods map the method name to a numeric level,
 * filter it through isLoggable, build a timestamped LogBundle and hand it to the subclass's
 * log(bundle). The shared minLogLevel sets the default filtering for every sink that does not
 * override isLoggable.
 */
package com.renrivo.utilities.logger

import java.util.Collections
import java.util.UUID

@Suppress("MemberVisibilityCanBePrivate", "WeakerAccess")
object Log {

    const val MAX_LOG_LENGTH = 4000
    const val MAX_TAG_LENGTH = 23
    /**
     * Backing list of attached sinks, and the lock for every change to them. It may hold the same
     * instance more than once, and such an instance then receives each message once per entry.
     */
    private val loggerInstances = ArrayList<LogInstance>()

    @Volatile
    internal var loggersAsArray: Array<LogInstance?> = emptyArray()

    /**
     * Threshold read by the default isLoggable of every sink: a call passes when its level is at
     * least this value. With the default of 3, debug (3) and above are kept and verbose (2) is
     * dropped. A value of 7 keeps only wtf calls, and 8 or more drops every named level. Sinks
     * that override isLoggable may ignore it.
     */
    @JvmStatic
    var minLogLevel = 3

    /**
     * Every function from here to logF is a thin static forwarder to loggersDelegate. Overloads
     * without a data argument pass null for it. The level in each name maps to 2 (v), 3 (d), 4
     * (i), 5 (w), 6 (e) or 7 (wtf) inside LogInstance.
     */
    @JvmStatic
    fun v(tag: String, t: Throwable) = loggersDelegate.v(tag, t)


    @JvmStatic
    fun v(tag: String, message: String?) = loggersDelegate.v(tag, message, null)


    @JvmStatic
    fun v(tag: String, message: String?, data: LogData?) = loggersDelegate.v(tag, message, data)

    /**
     * The three-argument throwable form reaches the four-argument delegate method with null data,
     * so it takes the same path as v(tag, t, message, data).
     */
    @JvmStatic
    fun v(tag: String, t: Throwable?, message: String?) = loggersDelegate.v(tag, t, message, null)

    @JvmStatic
    fun v(tag: String, t: Throwable?, message: String?, data: LogData?) = loggersDelegate.v(tag, t, message, data)


    /**
     * F variants carry format arguments instead of LogData. The spread passes the caller's
     * arguments on unchanged, so each sink formats the message itself.
     */
    @JvmStatic
    fun vF(tag: String, message: String?, vararg args: Any?) = loggersDelegate.vF(tag, message, *args)


    @JvmStatic
    fun vF(tag: String, t: Throwable?, message: String?, vararg args: Any?) = loggersDelegate.vF(tag, t, message, *args)


    @JvmStatic
    fun d(tag: String, t: Throwable) = loggersDelegate.d(tag, t)


    @JvmStatic
    fun d(tag: String, message: String?) = loggersDelegate.d(tag, message, null)


    @JvmStatic
    fun d(tag: String, message: String?, data: LogData?) = loggersDelegate.d(tag, message, data)

    @JvmStatic
    fun d(tag: String, t: Throwable?, message: String?) = loggersDelegate.d(tag, t, message, null)


    @JvmStatic
    fun d(tag: String, t: Throwable?, message: String?, data: LogData?) = loggersDelegate.d(tag, t, message, data)


    @JvmStatic
    fun dF(tag: String, message: String?, vararg args: Any?) = loggersDelegate.dF(tag, message, *args)


    @JvmStatic
    fun dF(tag: String, t: Throwable?, message: String?, vararg args: Any?) = loggersDelegate.dF(tag, t, message, *args)


    @JvmStatic
    fun i(tag: String, t: Throwable) = loggersDelegate.i(tag, t)


    @JvmStatic
    fun i(tag: String, message: String?) = loggersDelegate.i(tag, message, null)


    @JvmStatic
    fun i(tag: String, message: String?, data: LogData?) = loggersDelegate.i(tag, message, data)


    @JvmStatic
    fun i(tag: String, t: Throwable?, message: String?) = loggersDelegate.i(tag, t, message, null)


    @JvmStatic
    fun i(tag: String, t: Throwable?, message: String?, data: LogData?) = loggersDelegate.i(tag, t, message, data)


    @JvmStatic
    fun iF(tag: String, message: String?, vararg args: Any?) = loggersDelegate.iF(tag, message, *args)


    @JvmStatic
    fun iF(tag: String, t: Throwable?, message: String?, vararg args: Any?) = loggersDelegate.iF(tag, t, message, *args)


    @JvmStatic
    fun w(tag: String, t: Throwable) = loggersDelegate.w(tag, t)


    @JvmStatic
    fun w(tag: String, message: String?) = loggersDelegate.w(tag, message, null)

    @JvmStatic
    fun w(tag: String, message: String?, data: LogData?) = loggersDelegate.w(tag, message, data)


    @JvmStatic
    fun w(tag: String, t: Throwable?, message: String?) = loggersDelegate.w(tag, t, message, null)


    @JvmStatic
    fun w(tag: String, t: Throwable?, message: String?, data: LogData?) = loggersDelegate.w(tag, t, message, data)


    @JvmStatic
    fun wF(tag: String, message: String?, vararg args: Any?) = loggersDelegate.wF(tag, message, *args)


    @JvmStatic
    fun wF(tag: String, t: Throwable?, message: String?, vararg args: Any?) = loggersDelegate.wF(tag, t, message, *args)


    @JvmStatic
    fun e(tag: String, t: Throwable) = loggersDelegate.e(tag, t)


    @JvmStatic
    fun e(tag: String, message: String?) = loggersDelegate.e(tag, message, null)


    @JvmStatic
    fun e(tag: String, message: String?, data: LogData?) = loggersDelegate.e(tag, message, data)


    @JvmStatic
    fun e(tag: String, t: Throwable?, message: String?) = loggersDelegate.e(tag, t, message, null)


    @JvmStatic
    fun e(tag: String, t: Throwable?, message: String?, data: LogData?) = loggersDelegate.e(tag, t, message, data)


    @JvmStatic
    fun eF(tag: String, message: String?, vararg args: Any?) = loggersDelegate.eF(tag, message, *args)


    @JvmStatic
    fun eF(tag: String, t: Throwable?, message: String?, vararg args: Any?) = loggersDelegate.eF(tag, t, message, *args)


    @JvmStatic
    fun wtf(tag: String, t: Throwable) = loggersDelegate.wtf(tag, t)


    @JvmStatic
    fun wtf(tag: String, message: String?) = loggersDelegate.wtf(tag, message, null)

    @JvmStatic
    fun wtf(tag: String, message: String?, data: LogData?) = loggersDelegate.wtf(tag, message, data)

    @JvmStatic
    fun wtf(tag: String, t: Throwable?, message: String?) = loggersDelegate.wtf(tag, t, message, null)


    @JvmStatic
    fun wtf(tag: String, t: Throwable?, message: String?, data: LogData?) = loggersDelegate.wtf(tag, t, message, data)


    @JvmStatic
    fun wtfF(tag: String, message: String?, vararg args: Any?) = loggersDelegate.wtfF(tag, message, *args)


    @JvmStatic
    fun wtfF(tag: String, t: Throwable?, message: String?, vararg args: Any?) = loggersDelegate.wtfF(tag, t, message, *args)


    /**
     * The numeric level is taken as given, so values outside 2..7 reach each sink's isLoggable and
     * rangeLogLevel unchanged.
     */
    @JvmStatic
    fun log(level: Int, tag: String, t: Throwable) = loggersDelegate.log(level, tag, t)


    @JvmStatic
    fun log(level: Int, tag: String, message: String?) = loggersDelegate.log(level, tag, message, null)

    @JvmStatic
    fun log(level: Int, tag: String, message: String?, data: LogData?) = loggersDelegate.log(level, tag, message, data)


    @JvmStatic
    fun log(level: Int, tag: String, t: Throwable?, message: String?) = loggersDelegate.log(level, tag, t, message, null)


    @JvmStatic
    fun log(level: Int, tag: String, t: Throwable?, message: String?, data: LogData?) = loggersDelegate.log(level, tag, t, message, data)


    @JvmStatic
    fun logF(level: Int, tag: String, message: String?, vararg args: Any?) = loggersDelegate.logF(level, tag, message, *args)


    @JvmStatic
    fun logF(level: Int, tag: String, t: Throwable?, message: String?, vararg args: Any?) = loggersDelegate.logF(level, tag, t, message, *args)


    /**
     * Forwards to every attached sink in attach order.
     */
    @JvmStatic
    fun flush() {
        loggersDelegate.flush()
    }

    /**
     * Closes every attached sink without detaching it; the list is unchanged, so later log calls
     * still reach those instances.
     */
    @JvmStatic
    fun close() {
        loggersDelegate.close()
    }

    /** Return a [LogInstance] that delegates to all attached instances.  */
    @JvmStatic
    fun asLogInstance(): LogInstance {
        // Hands out the fan-out object itself, so code written against LogInstance can log to all
        // sinks. It also sees sinks attached later, because it reads loggersAsArray on each call.
        return loggersDelegate
    }

    /** Attaches a logging instance and returns its UID. */
    @JvmStatic
    fun attach(instance: LogInstance): UUID {
        // Attaching the delegate to itself would make each of its loops call back into itself
        // without end, so it is refused with IllegalArgumentException.
        require(instance !== loggersDelegate) { "Cannot attach Timber into itself." }
        // The array is rebuilt and published inside the same lock, so two concurrent attaches
        // cannot leave an older snapshot published over a newer one.
        synchronized(loggerInstances) {
            loggerInstances.add(instance)
            loggersAsArray = loggerInstances.toTypedArray()
        }
        // The returned UID is the value detach(UUID) matches on; it is fixed for the life of the
        // instance.
        return instance.instanceUID
    }

    /** Attaches the given logging instances.  */
    @JvmStatic
    fun attach(vararg instances: LogInstance) {
        // All instances are checked before any is added, so one bad entry leaves the list
        // untouched.
        for (instance in instances) {
            require(instance !== loggersDelegate) { "Cannot attach LogInstance into itself." }
        }
        synchronized(loggerInstances) {
            loggerInstances.addAll(instances)
            loggersAsArray = loggerInstances.toTypedArray()
        }
    }

    /** Detaches an attached instance; fails if it is not attached.  */
    @JvmStatic
    fun detach(instance: LogInstance) {
        synchronized(loggerInstances) {
            // ArrayList.remove takes out only the first equal entry, so an instance attached twice
            // stays attached once. If the instance is absent, require throws
            // IllegalArgumentException before the array is touched.
            require(loggerInstances.remove(instance)) { "Cannot detach instance which is not planted: $instance" }
            loggersAsArray = loggerInstances.toTypedArray()
        }
    }

    @JvmStatic
    fun detach(instanceUid: UUID) {
        synchronized(loggerInstances) {
            // Unlike detach(instance), this removes every entry carrying that UID, duplicates
            // included. An unknown UID is ignored silently, and the array is rebuilt anyway.
            loggerInstances.removeAll { it.instanceUID == instanceUid }
            loggersAsArray = loggerInstances.toTypedArray()
        }
    }

    /** Removes all attached instances.  */
    @JvmStatic
    fun detachAll() {
        synchronized(loggerInstances) {
            loggerInstances.clear()
            // An empty array is published directly, since the list is now empty.
            loggersAsArray = emptyArray()
        }
    }

    @JvmStatic
    fun loggers(): List<LogInstance> {
        synchronized(loggerInstances) {
            // Returns a read-only copy taken under the lock. Later attaches or detaches do not
            // show up in it, and callers cannot change the live list through it.
            return Collections.unmodifiableList(ArrayList(loggerInstances))
        }
    }

    @JvmStatic
    fun size(): Int {
        synchronized(loggerInstances) {
            // Counts entries, so an instance attached twice counts twice.
            return loggerInstances.size
        }
    }

    /**
     * Fan-out instance behind every Log function. Each override reads loggersAsArray once when its
     * loop starts and forwards the call unchanged to every element in attach order. Filtering,
     * level mapping and formatting therefore all happen in the receiving sinks, and this object's
     * own isLoggable is never consulted. An exception thrown by one sink ends the loop and reaches
     * the caller, so the sinks after it do not get that call.
     */
    @JvmStatic
    private val loggersDelegate = object : LogInstance() {
        override fun v(tag: String, message: String?, data: LogData?) {
            // The ?. skips null slots, which the array's element type allows.
            for (instance in loggersAsArray) {
                instance?.v(tag, message, data)
            }
        }

        override fun v(tag: String, t: Throwable?, message: String?, data: LogData?) {
            for (instance in loggersAsArray) {
                instance?.v(tag, t, message, data)
            }
        }

        override fun v(tag: String, t: Throwable) {
            for (instance in loggersAsArray) {
                instance?.v(tag, t)
            }
        }

        // The args array is spread again, so each sink receives the same arguments as its own
        // varargs.
        override fun vF(tag: String, message: String?, vararg args: Any?) {
            for (instance in loggersAsArray) {
                instance?.vF(tag, message, *args)
            }
        }

        override fun vF(tag: String, t: Throwable?, message: String?, vararg args: Any?) {
            for (instance in loggersAsArray) {
                instance?.vF(tag, t, message, *args)
            }
        }

        override fun d(tag: String, message: String?, data: LogData?) {
            for (instance in loggersAsArray) {
                instance?.d(tag, message, data)
            }
        }

        override fun d(tag: String, t: Throwable?, message: String?, data: LogData?) {
            for (instance in loggersAsArray) {
                instance?.d(tag, t, message, data)
            }
        }

        override fun d(tag: String, t: Throwable) {
            for (instance in loggersAsArray) {
                instance?.d(tag, t)
            }
        }

        override fun dF(tag: String, message: String?, vararg args: Any?) {
            for (instance in loggersAsArray) {
                instance?.dF(tag, message, *args)
            }
        }

        override fun dF(tag: String, t: Throwable?, message: String?, vararg args: Any?) {
            for (instance in loggersAsArray) {
                instance?.dF(tag, t, message, *args)
            }
        }

        override fun i(tag: String, message: String?, data: LogData?) {
            for (instance in loggersAsArray) {
                instance?.i(tag, message, data)
            }
        }

        override fun i(tag: String, t: Throwable?, message: String?, data: LogData?) {
            for (instance in loggersAsArray) {
                instance?.i(tag, t, message, data)
            }
        }

        override fun i(tag: String, t: Throwable) {
            for (instance in loggersAsArray) {
                instance?.i(tag, t)
            }
        }

        override fun iF(tag: String, message: String?, vararg args: Any?) {
            for (instance in loggersAsArray) {
                instance?.iF(tag, message, *args)
            }
        }

        override fun iF(tag: String, t: Throwable?, message: String?, vararg args: Any?) {
            for (instance in loggersAsArray) {
                instance?.iF(tag, t, message, *args)
            }
        }

        override fun w(tag: String, message: String?, data: LogData?) {
            for (instance in loggersAsArray) {
                instance?.w(tag, message, data)
            }
        }

        override fun w(tag: String, t: Throwable?, message: String?, data: LogData?) {
            for (instance in loggersAsArray) {
                instance?.w(tag, t, message, data)
            }
        }

        override fun w(tag: String, t: Throwable) {
            for (instance in loggersAsArray) {
                instance?.w(tag, t)
            }
        }

        override fun wF(tag: String, message: String?, vararg args: Any?) {
            for (instance in loggersAsArray) {
                instance?.wF(tag, message, *args)
            }
        }

        override fun wF(tag: String, t: Throwable?, message: String?, vararg args: Any?) {
            for (instance in loggersAsArray) {
                instance?.wF(tag, t, message, *args)
            }
        }

        override fun e(tag: String, message: String?, data: LogData?) {
            for (instance in loggersAsArray) {
                instance?.e(tag, message, data)
            }
        }

        override fun e(tag: String, t: Throwable?, message: String?, data: LogData?) {
            for (instance in loggersAsArray) {
                instance?.e(tag, t, message, data)
            }
        }

        override fun e(tag: String, t: Throwable) {
            for (instance in loggersAsArray) {
                instance?.e(tag, t)
            }
        }

        override fun eF(tag: String, message: String?, vararg args: Any?) {
            for (instance in loggersAsArray) {
                instance?.eF(tag, message, *args)
            }
        }

        override fun eF(tag: String, t: Throwable?, message: String?, vararg args: Any?) {
            for (instance in loggersAsArray) {
                instance?.eF(tag, t, message, *args)
            }
        }

        override fun wtf(tag: String, message: String?, data: LogData?) {
            for (instance in loggersAsArray) {
                instance?.wtf(tag, message, data)
            }
        }

        override fun wtf(tag: String, t: Throwable?, message: String?, data: LogData?) {
            for (instance in loggersAsArray) {
                instance?.wtf(tag, t, message, data)
            }
        }

        override fun wtf(tag: String, t: Throwable) {
            for (instance in loggersAsArray) {
                instance?.wtf(tag, t)
            }
        }

        override fun wtfF(tag: String, message: String?, vararg args: Any?) {
            for (instance in loggersAsArray) {
                instance?.wtfF(tag, message, *args)
            }
        }

        override fun wtfF(tag: String, t: Throwable?, message: String?, vararg args: Any?) {
            for (instance in loggersAsArray) {
                instance?.wtfF(tag, t, message, *args)
            }
        }

        override fun log(level: Int, tag: String, message: String?, data: LogData?) {
            for (instance in loggersAsArray) {
                instance?.log(level, tag, message, data)
            }
        }

        override fun log(level: Int, tag: String, t: Throwable?, message: String?, data: LogData?) {
            for (instance in loggersAsArray) {
                instance?.log(level, tag, t, message, data)
            }
        }

        override fun log(level: Int, tag: String, t: Throwable) {
            for (instance in loggersAsArray) {
                instance?.log(level, tag, t)
            }
        }

        override fun logF(level: Int, tag: String, message: String?, vararg args: Any?) {
            for (instance in loggersAsArray) {
                instance?.logF(level, tag, message, *args)
            }
        }

        override fun logF(level: Int, tag: String, t: Throwable?, message: String?, vararg args: Any?) {
            for (instance in loggersAsArray) {
                instance?.logF(level, tag, t, message, *args)
            }
        }

        override fun flush() {
            for (instance in loggersAsArray) {
                instance?.flush()
            }
        }

        override fun close() {
            for (instance in loggersAsArray) {
                instance?.close()
            }
        }

        // Every public method that would reach the base class's prepare path is overridden above.
        // This is reached only if an entry point is left without an override, and such a gap then
        // fails with AssertionError on its first call.
        override fun log(bundle: LogBundle) {
            throw AssertionError("Missing override for Log method.")
        }
    }


    /**
     * Base class for a sink. Subclasses implement log(bundle), flush and close, and may override
     * isLoggable or formatMessage; the public methods turn each call into a LogBundle. Methods
     * that take a data argument go through prepareLog and keep the data. Methods without one go
     * through prepareLogF, which formats the message and never attaches data.
     */
    abstract class LogInstance {

        /**
         * Random per object and fixed at construction. Log.attach returns it, and Log.detach(UUID)
         * matches on it.
         */
        val instanceUID: UUID = UUID.randomUUID()

        /** Log a verbose message with optional data.  */
        open fun v(tag: String, message: String?, data: LogData?) {
            // Verbose is level 2, below the default minLogLevel of 3, so these calls are dropped
            // unless minLogLevel is lowered or isLoggable is overridden.
            prepareLog(2, tag, message, null, data)
        }

        /** Log a verbose exception and a message with optional data.  */
        open fun v(tag: String, t: Throwable?, message: String?, data: LogData?) {
            prepareLog(2, tag, message, t, data)
        }

        /** Log a verbose exception.  */
        open fun v(tag: String, t: Throwable) {
            // The throwable-only forms pass a null message to prepareLogF, so the bundle carries
            // just the throwable and no formatting runs.
            prepareLogF(2, tag, t, null)
        }

        /** Log a verbose message with optional format args.  */
        open fun vF(tag: String, message: String?, vararg args: Any?) {
            prepareLogF(2, tag, null, message, *args)
        }

        /** Log a verbose exception and a message with optional format args.  */
        open fun vF(tag: String, t: Throwable?, message: String?, vararg args: Any?) {
            prepareLogF(2, tag, t, message, *args)
        }

        /** Log a debug message with optional data.  */
        open fun d(tag: String, message: String?, data: LogData?) {
            // Debug is level 3, equal to the default minLogLevel, so it passes the default filter.
            prepareLog(3, tag, message, null, data)
        }

        /** Log a debug exception and a message with optional data.  */
        open fun d(tag: String, t: Throwable?, message: String?, data: LogData?) {
            prepareLog(3, tag, message, t, data)
        }

        /** Log a debug exception.  */
        open fun d(tag: String, t: Throwable) {
            prepareLogF(3, tag, t, null)
        }

        /** Log a debug message with optional format args.  */
        open fun dF(tag: String, message: String?, vararg args: Any?) {
            prepareLogF(3, tag, null, message, *args)
        }

        /** Log a debug exception and a message with optional format args.  */
        open fun dF(tag: String, t: Throwable?, message: String?, vararg args: Any?) {
            prepareLogF(3, tag, t, message, *args)
        }

        /** Log a info message with optional data.  */
        open fun i(tag: String, message: String?, data: LogData?) {
            prepareLog(4, tag, message, null, data)
        }

        /** Log a info exception and a message with optional data.  */
        open fun i(tag: String, t: Throwable?, message: String?, data: LogData?) {
            prepareLog(4, tag, message, t, data)
        }

        /** Log a info exception.  */
        open fun i(tag: String, t: Throwable) {
            prepareLogF(4, tag, t, null)
        }

        /** Log a info message with optional format args.  */
        open fun iF(tag: String, message: String?, vararg args: Any?) {
            prepareLogF(4, tag, null, message, *args)
        }

        /** Log a info exception and a message with optional format args.  */
        open fun iF(tag: String, t: Throwable?, message: String?, vararg args: Any?) {
            prepareLogF(4, tag, t, message, *args)
        }

        /** Log a warning message with optional data.  */
        open fun w(tag: String, message: String?, data: LogData?) {
            prepareLog(
                5,
                tag,
                message,
                null,
                data
            )
        }

        /** Log a warning exception and a message with optional data.  */
        open fun w(tag: String, t: Throwable?, message: String?, data: LogData?) {
            prepareLog(5, tag, message, t, data)
        }

        /** Log a warning exception.  */
        open fun w(tag: String, t: Throwable) {
            prepareLogF(5, tag, t, null)
        }

        /** Log a warning message with optional format args.  */
        open fun wF(tag: String, message: String?, vararg args: Any?) {
            prepareLogF(5, tag, null, message, *args)
        }

        /** Log a warning exception and a message with optional format args.  */
        open fun wF(tag: String, t: Throwable?, message: String?, vararg args: Any?) {
            prepareLogF(5, tag, t, message, *args)
        }

        /** Log an error message with optional data.  */
        open fun e(tag: String, message: String?, data: LogData?) {
            prepareLog(
                6,
                tag,
                message,
                null,
                data
            )
        }

        /** Log an error exception and a message with optional data.  */
        open fun e(tag: String, t: Throwable?, message: String?, data: LogData?) {
            prepareLog(6, tag, message, t, data)
        }

        /** Log an error exception.  */
        open fun e(tag: String, t: Throwable) {
            prepareLogF(6, tag, t, null)
        }

        /** Log an error message with optional format args.  */
        open fun eF(tag: String, message: String?, vararg args: Any?) {
            prepareLogF(6, tag, null, message, *args)
        }

        /** Log an error exception and a message with optional format args.  */
        open fun eF(tag: String, t: Throwable?, message: String?, vararg args: Any?) {
            prepareLogF(6, tag, t, message, *args)
        }

        /** Log an assert message with optional data.  */
        open fun wtf(tag: String, message: String?, data: LogData?) {
            // Level 7 is the highest level any named method here produces, so it passes whenever
            // minLogLevel is 7 or lower.
            prepareLog(
                7,
                tag,
                message,
                null,
                data
            )
        }

        /** Log an assert exception and a message with optional data.  */
        open fun wtf(tag: String, t: Throwable?, message: String?, data: LogData?) {
            prepareLog(7, tag, message, t, data)
        }

        /** Log an assert exception.  */
        open fun wtf(tag: String, t: Throwable) {
            prepareLogF(7, tag, t, null)
        }

        /** Log an assert message with optional format args.  */
        open fun wtfF(tag: String, message: String?, vararg args: Any?) {
            prepareLogF(7, tag, null, message, *args)
        }

        /** Log an assert exception and a message with optional format args.  */
        open fun wtfF(tag: String, t: Throwable?, message: String?, vararg args: Any?) {
            prepareLogF(7, tag, t, message, *args)
        }

        /** Log at `level` with optional data.  */
        open fun log(level: Int, tag: String, message: String?, data: LogData?) {
            prepareLog(level, tag, message, null, data)
        }

        /** Log at `level` with an optional throwable and optional data.  */
        open fun log(level: Int, tag: String, t: Throwable?, message: String?, data: LogData?) {
            prepareLog(level, tag, message, t, data)
        }

        /** Log at `level` with a throwable.  */
        open fun log(level: Int, tag: String, t: Throwable) {
            prepareLogF(level, tag, t, null)
        }

        /** Log at `level` with optional format args.  */
        open fun logF(level: Int, tag: String, message: String?, vararg args: Any?) {
            prepareLogF(level, tag, null, message, *args)
        }

        /** Log at `level` with an optional throwable and optional format args.  */
        open fun logF(level: Int, tag: String, t: Throwable?, message: String?, vararg args: Any?) {
            prepareLogF(level, tag, t, message, *args)
        }

        /**
         * The only output point of a sink. prepareLog or prepareLogF calls it synchronously on the
         * logging thread, once per accepted call.
         */
        protected abstract fun log(bundle: LogBundle)

        /**
         * Log.flush and Log.close call these on every attached sink.
         */
        abstract fun flush()

        abstract fun close()

        /**
         * Return whether a message at `level` should be logged. The default
         * implementation simply checks the value of [minLogLevel].
         */
        open fun isLoggable(level: Int): Boolean {
            // The comparison is inclusive: with minLogLevel at 3, isLoggable(3) and isLoggable(6)
            // are true and isLoggable(2) is false.
            return level >= minLogLevel
        }

        /**
         * Return whether a message with `tag` at `priority` should be logged. Useful
         * purely for filtering on tags.
         */
        open fun isLoggable(tag: String?, priority: Int): Boolean {
            // Both prepare methods call this tag-aware hook first. The default ignores the tag, so
            // overriding only isLoggable(level) still filters every call.
            return isLoggable(priority)
        }

        /**
         * Shared path for calls that may carry LogData. The filter runs before anything else, so a
         * rejected call reads no clock and allocates no bundle.
         */
        private fun prepareLog(priority: Int, tag: String, message: String?, t: Throwable?, data: LogData?) {
            if (!isLoggable(
                    tag,
                    priority
                )
            ) {
                return
            }
            // The bundle stores the level as returned by rangeLogLevel, while the filter above saw
            // the raw priority, so a custom isLoggable receives unadjusted values.
            val rangedPriority = rangeLogLevel(priority)
            // Wall-clock milliseconds, read per sink after filtering, so two sinks fed by the
            // delegate may record slightly different times for one call.
            val timestamp = System.currentTimeMillis()
            // An empty tag is stored as null, so implementations only need to test the tag for
            // null.
            val rangedTag = if (tag.isNotEmpty()) tag else null
            // A call with no message, no throwable and no data produces nothing: v("T", null,
            // null) passes the filter but builds no bundle. An empty but non-null message still
            // counts here, unlike in prepareLogF.
            if (message != null || t != null || data != null) log(LogBundle(rangedPriority, timestamp, rangedTag, message, t, data))
        }

        /**
         * Shared path for format calls and throwable-only calls; it never attaches LogData.
         */
        private fun prepareLogF(priority: Int, tag: String, t: Throwable?, message: String?, vararg args: Any?) {
            if (!isLoggable(
                    tag,
                    priority
                )
            ) {
                return
            }
            val rangedPriority = rangeLogLevel(priority)
            val timestamp = System.currentTimeMillis()
            val rangedTag = if (tag.isNotEmpty()) tag else null
            // A null or empty message skips formatting and becomes null. For "%d items" with args
            // [3], the default formatMessage yields "3 items". A format string that does not match
            // its arguments makes String.format throw, and the exception reaches the caller
            // through the delegate loop.
            val formattedMsg = if (message?.isNotEmpty() == true) formatMessage(message, args) else null
            // With no formatted message and no throwable nothing is logged, so wtfF("T", "") is a
            // no-op even though it passed the filter.
            if (formattedMsg != null || t != null) log(LogBundle(rangedPriority, timestamp, rangedTag, formattedMsg, t, null))
        }

        /**
         * Formats a log message with optional arguments.
         */
        protected open fun formatMessage(message: String?, args: Array<out Any?>): String? {
            // Formatting runs only when there are arguments, so a message with no args, such as
            // "50% done", passes through literally instead of being parsed as a format string.
            // Kotlin's String.format uses the default locale, so numbers may render with
            // locale-specific separators.
            return if (message?.isNotEmpty() == true && args.isNotEmpty())
                // The !! cannot fail, because the condition above already required a non-empty
                // message.
                message!!.format(*args)
            else
                message
        }

        /**
         * One accepted call, handed to log(bundle). The level is the ranged value, the tag is null
         * when the caller's tag was empty, and data is always null in bundles built by
         * prepareLogF.
         */
        protected class LogBundle(
            val level: Int,
            val timeStamp: Long,
            val tag: String?,
            val message: String?,
            val throwable: Throwable?,
            data: LogData?
        ) {
            val data = data?.toMutableMap()

            /**
             * Returns null when the bundle has no data; otherwise returns the result of toJson on
             * the stored map, with pretty passed through.
             */
            fun dataAsJson(pretty: Boolean): String? {
                return if (data == null) null else data.toJson(pretty)
            }
        }
    }
}
