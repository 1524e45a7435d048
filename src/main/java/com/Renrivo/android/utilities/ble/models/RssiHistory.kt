package com.renrivo.android.utilities.ble.models

import java.util.LinkedList

/** The RSSI values of the last [timeoutMs] milliseconds and their average. */
class RssiHistory(private val timeoutMs: Int)
{
    private val values = LinkedList<Pair<Long, Int>>()

    var avgRssi: Int = 0
        private set

    /** Adds a value, drops those older than the timeout; true if the average changed. */
    @Synchronized fun addValue(rssi: Int): Boolean
    {
        val now = System.currentTimeMillis()
        values.add(Pair(now, rssi))
        // With a non-negative timeout the new value is never dropped, so the list never runs empty
        // here.
        while (now - values.first.first > timeoutMs)
        {
            values.removeFirst()
        }
        // A rounded mean: -70 and -71 average -70.5, which rounds to -70.
        val avg = Math.round(values.sumOf { it.second }.toDouble() / values.size).toInt()
        val changed = avg != avgRssi
        avgRssi = avg
        return changed
    }
}
