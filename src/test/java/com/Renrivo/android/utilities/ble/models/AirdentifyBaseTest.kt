/*
 * Checks the time window of RssiHistory and the fading of an AirdentifyPerson's signal. Both tests
 * use real sleeps, because the expiry follows wall-clock time.
 */
package com.renrivo.android.utilities.ble.models

import com.renrivo.android.utilities.ble.DiscoveryType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AirdentifyBaseTest
{
    @Test
    fun rssiHistoryAveragesTheValuesOfItsWindow()
    {
        // Three values in the 300 ms window average (-60 - 60 - 90) / 3 = -70; 350 ms later only
        // the new -50 counts.
        val history = RssiHistory(300)
        assertTrue(history.addValue(-60))
        // A second -60 leaves the average at -60, and addValue returns false.
        assertFalse(history.addValue(-60))
        assertTrue(history.addValue(-90))
        assertEquals(-70, history.avgRssi)
        Thread.sleep(350)
        history.addValue(-50)
        assertEquals(-50, history.avgRssi)
    }

    @Test
    fun theSignalOfADeviceNotSeenFades()
    {
        val person = AirdentifyPerson("00:11:22:33:44:55", "android", "123-45678", -60, -59)
        assertEquals(80, person.getCbType(DiscoveryType.None).avgSignal)
        // After 2100 ms without being heard, calcUpdate takes the signal from 80 down to 0.
        Thread.sleep(2100)
        person.calcUpdate()
        assertEquals(0, person.getCbType(DiscoveryType.None).avgSignal)
    }
}
