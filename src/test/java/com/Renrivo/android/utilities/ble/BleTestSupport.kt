package com.renrivo.android.utilities.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Looper
import com.renrivo.utilities.helper.SingletonHolder
import com.renrivo.utilities.helper.extensions.bytes
import com.renrivo.utilities.helper.extensions.toByteArray
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

// Helpers of the BLE tests: the phone's Bluetooth on Robolectric's shadows, and advertisements as the radio hears them.

val app: Context get() = RuntimeEnvironment.getApplication()

fun adapter(): BluetoothAdapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

fun bluetoothOn(): BluetoothAdapter = adapter().also { shadowOf(it).setEnabled(true) }

/** A new instance on this test's application (the singletons would keep the first test's). */
fun <T : Any> renew(holder: SingletonHolder<T, Context>, cls: Class<T>): T
{
    // The Context constructor is made accessible and called with this test's application.
    // SingletonHolder's private "instance" field then points at the new object.
    val instance = cls.getDeclaredConstructor(Context::class.java).apply { isAccessible = true }.newInstance(app)
    SingletonHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(holder, instance)
    return instance
}

fun device(address: String): BluetoothDevice = adapter().getRemoteDevice(address)

/** An advertisement: AD structures of (type, data). */
fun scanResult(device: BluetoothDevice, rssi: Int, vararg ad: Pair<Int, ByteArray>): ScanResult
{
    // Each AD structure is a length byte (data plus the type byte), the type, then the data. For
    // example, a 16-byte UUID under 0x07 becomes 17, 0x07, UUID. The data must stay under 255
    // bytes for the length to fit its byte.
    val bytes = ad.fold(ByteArray(0)) { all, (type, data) -> all + (data.size + 1).toByte() + type.toByte() + data }
    return ScanResult(device, ScanRecord.parseFromBytes(bytes), rssi, 0)
}

/** An iBeacon (Apple manufacturer data), with the name and battery service data a Kontakt beacon sends. */
fun iBeacon(address: String, uuid: UUID, major: Int, minor: Int, rssi: Int, name: String? = null, battery: Int? = null): ScanResult
{
    // 0xFF is manufacturer data: company id 0x004C little-endian, iBeacon type 0x02 with length
    // 0x15, the UUID, 16-bit major and minor, and -59 as measured power.
    val ad = mutableListOf(0xFF to byteArrayOf(0x4C, 0x00, 0x02, 0x15) + uuid.bytes + major.toByteArray(16) + minor.toByteArray(16) + (-59).toByte())
    name?.let { ad += 0x09 to it.toByteArray() }
    // 0x16 is 16-bit service data, and 0x0F 0x18 is Battery Service 0x180F little-endian, followed
    // by the percentage.
    battery?.let { ad += 0x16 to byteArrayOf(0x0F, 0x18, it.toByte()) }
    return scanResult(device(address), rssi, *ad.toTypedArray())
}

/** Hands a result to every running LE scan, as the radio does. */
fun hear(result: ScanResult)
{
    // 1 is CALLBACK_TYPE_ALL_MATCHES. Only scans already started get the result; with none
    // running, it reaches nobody.
    shadowOf(adapter().bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(1, result) }
}

/** Waits (running the main looper) until [done]; work of the app's own threads needs real time. */
fun waitFor(timeoutMs: Long = 5000, done: () -> Boolean)
{
    val end = System.currentTimeMillis() + timeoutMs
    while (!done() && System.currentTimeMillis() < end)
    {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    // Checks once more, so a condition met right at the deadline still passes.
    assertTrue("timed out", done())
}
