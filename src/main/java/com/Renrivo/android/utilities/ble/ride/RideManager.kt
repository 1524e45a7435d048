/*
 * Manages Bluetooth LE links to a motor controller and a battery device. It scans for
 * advertisements that carry either of two service UUIDs, connects to requested addresses, passes
 * other devices to a list callback, and sorts each connected GATT by which service it exposes.
 * Each device is set up by a one-request-at-a-time chain: initialize*Controller sends the next
 * pending read or notification enable, and the matching completion callback sets its flag and
 * calls the chain again until every flag is true. Reads, write echoes and notifications all go
 * through onCharacteristicUpdate, which decodes the value, caches the raw bytes and forwards the
 * result to stateCallback. The setters and toggles edit those cached arrays and write them back to
 * the motor GATT, so they depend on the cached state having been read first.
 */
package com.renrivo.android.utilities.ble.ride

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.ActivityCompat
import com.renrivo.android.utilities.ble.UUIDs
import com.renrivo.utilities.helper.SingletonHolder
import com.renrivo.utilities.helper.extensions.clear
import com.renrivo.utilities.helper.extensions.isSet
import com.renrivo.utilities.helper.extensions.set
import com.renrivo.utilities.helper.extensions.toggle
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData
import java.util.UUID

/**
 * All Functions "onCharacteristicUpdate" have the 2nd parameter source, which defines where the call was coming from:
 * 0 - onCharacteristicWrite
 * 1 - onCharacteristicRead
 * 2 - onCharacteristicChanged
 */
@SuppressLint("StaticFieldLeak")
class RideManager private constructor(private var context: Context) {

    /**
     * With LazyThreadSafetyMode.NONE the first access does no locking. The adapter is null on
     * hardware without Bluetooth, and every use goes through a safe call, so those methods do
     * nothing in that case.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy(LazyThreadSafetyMode.NONE) {
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    }

    //region Fields
    private val connectToDeviceAddresses = ArrayList<String>(0)
    /**
     * connectToDeviceAddresses lists the target addresses. connectionPending holds a target from
     * its scan hit until STATE_CONNECTED, and connectedDevices holds it from then until it
     * disconnects. notifyAndCheck checks both lists so that repeated scan results for the same
     * device do not start a second connectGatt.
     */
    private val connectionPending = ArrayList<String>(0)
    private val connectedDevices = ArrayList<String>(0)

    /**
     * Both are assigned only in onServicesDiscovered, once the exposed service is known. Until
     * then, identity checks in the callbacks fall through to their "unknown" branches.
     */
    private var gattMotor: BluetoothGatt? = null
    private var gattBattery: BluetoothGatt? = null

    /**
     * onDescriptorWrite sets these once the client configuration descriptor write succeeds. They
     * gate the later steps of the motor init chain.
     */
    private var notifySpeedEnabled = false
    private var notifyOdoEnabled = false
    private var notifyIndicatorsEnabled = false
    private var notifyPowerEnabled = false
    private var notifyDriveEnabled = false
    private var notifyAuxEnabled = false

    /**
     * onDescriptorWrite sets these, as for the motor flags. They gate the last two steps of the
     * battery chain.
     */
    private var notifyBatVoltageEnabled = false
    private var notifyBatPercentageEnabled = false

    /**
     * onCharacteristicUpdate sets these after the first update for each characteristic, even when
     * the value is empty or the read failed. A notification or a write echo can also satisfy them.
     */
    private var initialSpeedStateRead = false
    private var initialOdoStateRead = false
    private var initialPowerStateRead = false
    private var initialIndicatorStateRead = false
    private var initialDriveStateRead = false
    private var initialAuxStateRead = false

    private var initialBatVoltageStateRead = false
    private var initialBatPercentageStateRead = false

    /**
     * Once true, the matching initialize*Controller returns at once, so later updates send no more
     * setup requests.
     */
    private var motorInitFinalized = false
    private var batteryInitFinalized = false

    /**
     * -1 means the value is not known yet and is passed to onBatteryStateChanged as it is. The
     * voltage can come from the battery device or from the motor's odometer characteristic, and
     * the latest update wins.
     */
    private var batteryVoltage: Int = -1
    private var batteryPercentage: Int = -1

    /**
     * close() sets this. While it is true, a disconnect closes the GATT without restarting the
     * scanner.
     */
    private var shouldClose = false

    /**
     * These hold the last bytes received for each characteristic. Setters and toggles change them
     * in place and send the whole array. An update replaces them with a clone of the received
     * value, so their length follows the device.
     */
    private var powerState: ByteArray = ByteArray(1) { 0x00 }
    private var driveState: ByteArray = ByteArray(1) { 0x00 }
    private var auxState: ByteArray = ByteArray(1) { 0x00 }
    private var indicatorState: ByteArray = ByteArray(2) { 0x00 }
    private var odoState: ByteArray = ByteArray(14) { 0x00 }

    /**
     * All three are called through safe calls at most of their uses. connectionCallback is
     * replaced by every connect method.
     */
    var stateCallback: DeviceStateCallback? = null
    var connectionCallback: DeviceConnectionCallback? = null
    var listDevicesCallback: ListDevicesCallback? = null
    //endregion Fields

    private fun isDisabled(adapter: BluetoothAdapter): Boolean {
        // Used as the predicate of takeIf in checkBluetoothEnabled.
        return !adapter.isEnabled
    }

    fun isBluetoothEnabled(): Boolean {
        // Returns false when there is no adapter as well as when Bluetooth is off.
        return bluetoothAdapter?.isEnabled == true
    }

    /**
     * Does nothing when there is no adapter or Bluetooth is already on. Otherwise it launches the
     * system enable dialog, and the answer arrives in the activity's onActivityResult with
     * requestCode, 23 by default.
     */
    fun checkBluetoothEnabled(activity: Activity, requestCode: Int = 23) {
        bluetoothAdapter?.takeIf(::isDisabled)
            ?.apply {
                ActivityCompat.startActivityForResult(activity, Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode, null)
            }
    }

    private fun resetInitVars() {
        resetInitVarsBattery()
        resetInitVarsMotor()
    }

    /**
     * Clears the battery flags and forgets gattBattery without closing it; the caller handles the
     * GATT. It runs on disconnect and before a rediscovered battery starts its chain again.
     */
    private fun resetInitVarsBattery() {
        notifyBatPercentageEnabled = false
        notifyBatVoltageEnabled = false
        initialBatPercentageStateRead = false
        initialBatVoltageStateRead = false
        batteryVoltage = -1
        batteryPercentage = -1
        batteryInitFinalized = false
        // After this, callbacks from the old GATT no longer match gattBattery, so
        // onCharacteristicUpdate logs them as coming from an unknown device.
        gattBattery = null
    }

    /**
     * Mirrors resetInitVarsBattery for the motor side, so a reconnect starts again from the
     * odometer read.
     */
    private fun resetInitVarsMotor() {
        notifyOdoEnabled = false
        notifySpeedEnabled = false
        notifyPowerEnabled = false
        notifyIndicatorsEnabled = false
        notifyDriveEnabled = false
        notifyAuxEnabled = false
        initialOdoStateRead = false
        initialSpeedStateRead = false
        initialPowerStateRead = false
        initialIndicatorStateRead = false
        initialDriveStateRead = false
        initialAuxStateRead = false
        motorInitFinalized = false
        gattMotor = null
    }

    /**
     * Turns on local delivery of notifications, then writes the enable value to the client
     * configuration descriptor. The result arrives in onDescriptorWrite, which sets the flag and
     * moves the chain on. If the service, characteristic or descriptor is missing, nothing is
     * written, no callback arrives and the chain stays at this step.
     */
    private fun enableNotification(gatt: BluetoothGatt, svcUUID: UUID, charUUID: UUID) {
        gatt.getService(svcUUID)
            ?.getCharacteristic(charUUID)
            ?.also { characteristic ->
                gatt.setCharacteristicNotification(characteristic, true)
                characteristic.getDescriptor(UUIDs.bleClientCharacteristicConfigUUID)?.apply {
                    value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    gatt.writeDescriptor(this)
                }
            }
    }

    /**
     * Picks the chain by comparing the GATT's identity with the stored references. Only
     * onDescriptorWrite calls this.
     */
    private fun initializeController(gatt: BluetoothGatt) {
        when (gatt) {
            gattMotor -> initializeMotorController(gatt)
            gattBattery -> initializeBatteryController(gatt)
            else -> Log.w(TAG, "initializeController - unknown Controller", LogData().add("name", gatt.device?.name).add("address", gatt.device?.address))
        }
    }

    /**
     * Each call sends at most one request: the first step still open, in the order percentage
     * read, voltage read, percentage notify, voltage notify. For example, with both reads done and
     * percentage notify on, the call enables voltage notify. The onDescriptorWrite for that
     * request calls back in, finds every flag true and marks the chain finalized.
     */
    private fun initializeBatteryController(gatt: BluetoothGatt) {
        if (batteryInitFinalized) {
            return
        }
        when {
            !initialBatPercentageStateRead -> {
                readCharacteristic(gatt, UUIDs.bleBatteryService, UUIDs.bleBatteryChrPercentage)
            }
            !initialBatVoltageStateRead -> {
                readCharacteristic(gatt, UUIDs.bleBatteryService, UUIDs.bleRideChrBatVoltage)
            }
            !notifyBatPercentageEnabled -> {
                enableNotification(gatt, UUIDs.bleBatteryService, UUIDs.bleBatteryChrPercentage)
            }
            !notifyBatVoltageEnabled -> {
                enableNotification(gatt, UUIDs.bleBatteryService, UUIDs.bleRideChrBatVoltage)
            }
            else -> {
                batteryInitFinalized = true
            }
        }
    }

    /**
     * Works like the battery chain but has twelve steps. First it reads odo, speed, power,
     * indicators, drive and aux, and then it enables notifications in the same order. Reads finish
     * through onCharacteristicRead and onCharacteristicUpdate, which set the flag and call back
     * here; notification steps finish through onDescriptorWrite. A missing characteristic sends
     * nothing and stalls the chain at that step.
     */
    private fun initializeMotorController(gatt: BluetoothGatt) {
        if (motorInitFinalized) {
            return
        }

        when {
            !initialOdoStateRead -> {
                readCharacteristic(gatt, UUIDs.bleRideSvcTelemetry, UUIDs.bleRideChrOdo)
            }
            !initialSpeedStateRead -> {
                readCharacteristic(gatt, UUIDs.bleRideSvcTelemetry, UUIDs.bleRideChrSpeed)
            }
            !initialPowerStateRead -> {
                readCharacteristic(gatt, UUIDs.bleRideSvcTelemetry, UUIDs.bleRideChrPower)
            }
            !initialIndicatorStateRead -> {
                readCharacteristic(gatt, UUIDs.bleRideSvcTelemetry, UUIDs.bleRideChrIndicators)
            }
            !initialDriveStateRead -> {
                readCharacteristic(gatt, UUIDs.bleRideSvcTelemetry, UUIDs.bleRideChrDrive)
            }
            !initialAuxStateRead -> {
                readCharacteristic(gatt, UUIDs.bleRideSvcTelemetry, UUIDs.bleRideChrAux)
            }
            !notifyOdoEnabled -> {
                enableNotification(gatt, UUIDs.bleRideSvcTelemetry, UUIDs.bleRideChrOdo)
            }
            !notifySpeedEnabled -> {
                enableNotification(gatt, UUIDs.bleRideSvcTelemetry, UUIDs.bleRideChrSpeed)
            }
            !notifyPowerEnabled -> {
                enableNotification(gatt, UUIDs.bleRideSvcTelemetry, UUIDs.bleRideChrPower)
            }
            !notifyIndicatorsEnabled -> {
                enableNotification(gatt, UUIDs.bleRideSvcTelemetry, UUIDs.bleRideChrIndicators)
            }
            !notifyDriveEnabled -> {
                enableNotification(gatt, UUIDs.bleRideSvcTelemetry, UUIDs.bleRideChrDrive)
            }
            !notifyAuxEnabled -> {
                enableNotification(gatt, UUIDs.bleRideSvcTelemetry, UUIDs.bleRideChrAux)
            }
            else -> {
                motorInitFinalized = true
            }
        }
    }

    /**
     * Every connectGatt call shares this one callback. It tells the motor and battery apart only
     * by comparing the GATT with gattMotor and gattBattery.
     */
    private val gattCallback = object : BluetoothGattCallback() {
        // newState 0 to 3 are the BluetoothProfile states DISCONNECTED, CONNECTING, CONNECTED and
        // DISCONNECTING.
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            if (gatt == null) {
                Log.w(TAG, "gattCallback - onConnectionStateChange failed", LogData().add("gattMotor", null).add("status", status).add("newState", newState))
                return
            }
            var device = "unknown"
            val stateString = when (newState) {
                0 -> {
                    // Resets the init state of the side that dropped, so a later connection runs
                    // its chain from the first step. The label is used only for the log line.
                    device = when (gatt) {
                        gattMotor -> {
                            resetInitVarsMotor()
                            "gattMotor"
                        }
                        gattBattery -> {
                            resetInitVarsBattery()
                            "gattBattery"
                        }
                        else -> {
                            "unknown"
                        }
                    }
                    // Taking the address out of connectedDevices lets notifyAndCheck connect to it
                    // again when the scanner sees it.
                    connectedDevices.remove(gatt.device.address)
                    connectionCallback?.onConnectionStateChanged(connected = false, name = gatt.device.name, address = gatt.device.address)
                    // After close() this GATT object gets no more callbacks, so reconnection
                    // depends on the scanner restarted below.
                    gatt.close()
                    if (!shouldClose) {
                        startScanner()
                    }
                    "DISCONNECTED"
                }
                1 -> "CONNECTING"
                2 -> {
                    // Moves the address from pending to connected, which blocks further connect
                    // attempts from scan results.
                    connectionPending.remove(gatt.device.address)
                    connectedDevices.add(gatt.device.address)
                    // The result arrives in onServicesDiscovered, which decides whether this is
                    // the motor or the battery.
                    gatt.discoverServices()
                    connectionCallback?.onConnectionStateChanged(connected = true, name = gatt.device.name, address = gatt.device.address)

                    // Check if all devices are connected
                    var devicesConnectedCounter = 0
                    // Counts how many target addresses are connected. With targets [A, B] and only
                    // A connected, the count is 1, not 2, so scanning goes on; once B connects it
                    // is 2 == 2 and the scan stops. With an empty target list, 0 == 0, so the scan
                    // stops at the first connection.
                    for (dev in connectToDeviceAddresses) {
                        if (connectedDevices.contains(dev)) {
                            devicesConnectedCounter++
                        }
                    }
                    if (devicesConnectedCounter == connectToDeviceAddresses.size) {
                        // stopDeviceScan also clears listDevicesCallback.
                        stopDeviceScan()
                    }
                    "CONNECTED"
                }
                3 -> "DISCONNECTING"
                else -> "UNKNOWN ($newState)"
            }
            Log.v(TAG, "gattCallback - onConnectionStateChange: $stateString ($device)")
            // Any state other than CONNECTED, including CONNECTING and DISCONNECTING, drops the
            // motor reference. The battery reference is cleared only by resetInitVarsBattery on
            // disconnect.
            if (newState != 2 && gatt == gattMotor) {
                gattMotor = null
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            // A failed discovery leaves the GATT unclassified, so no init chain starts for it.
            if (gatt == null || status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "gattCallback - onServicesDiscovered failed", LogData().add("gattMotor", gatt?.device?.name).add("status", status))
                return
            }
            Log.v(TAG, "gattCallback - onServicesDiscovered", LogData().add("name", gatt.device.name))
            var deviceType = 0

            // The first matching service in the list decides the type. A GATT exposing both
            // services is classified by whichever one appears first.
            for (gattService: BluetoothGattService in gatt.services) {
                when (gattService.uuid) {
                    UUIDs.bleRideSvcTelemetry -> {
                        // motor controller
                        deviceType = 1
                        break
                    }
                    UUIDs.bleBatteryService -> {
                        // battery
                        deviceType = 2
                        break
                    }
                }
            }
            // A GATT with neither service is not stored and gets no init chain.
            when (deviceType) {
                1 -> {
                    // motor controller
                    if (gattMotor != null) {
                        Log.w(TAG, "onServicesDiscovered - gattMotor != null")
                    }
                    // Resetting before the assignment makes a rediscovery start again from the
                    // first read. Any earlier gattMotor reference is replaced, with only the
                    // warning above logged.
                    resetInitVarsMotor()
                    gattMotor = gatt
                    initializeMotorController(gatt)
                }
                2 -> {
                    // battery
                    if (gattBattery != null) {
                        Log.w(TAG, "onServicesDiscovered - gattBattery != null")
                    }
                    // Same order as the motor branch, for the battery chain.
                    resetInitVarsBattery()
                    gattBattery = gatt
                    initializeBatteryController(gatt)
                }
                else -> {
                    // unknown
                }
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt?, desc: BluetoothGattDescriptor?, status: Int) {
            // A failed descriptor write returns without setting a flag or calling the chain, so
            // setup stops at that step.
            if (gatt == null || desc == null || status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "gattCallback - onDescriptorWrite failed", LogData().add("gattMotor", gatt?.device?.name).add("status", status).add("descriptor", desc?.uuid))
                return
            }
            // The flag is chosen by characteristic UUID alone, whichever GATT reported it.
            // initializeController then picks the chain by GATT.
            when (desc.characteristic.uuid) {
                UUIDs.bleRideChrSpeed -> {
                    notifySpeedEnabled = true
                }
                UUIDs.bleRideChrOdo -> {
                    notifyOdoEnabled = true
                }
                UUIDs.bleRideChrIndicators -> {
                    notifyIndicatorsEnabled = true
                }
                UUIDs.bleRideChrPower -> {
                    notifyPowerEnabled = true
                }
                UUIDs.bleRideChrDrive -> {
                    notifyDriveEnabled = true
                }
                UUIDs.bleRideChrAux -> {
                    notifyAuxEnabled = true
                }

                UUIDs.bleBatteryChrPercentage -> {
                    notifyBatPercentageEnabled = true
                }
                UUIDs.bleRideChrBatVoltage -> {
                    notifyBatVoltageEnabled = true
                }
            }
            // Sends the next request for that device, or marks it finalized when every flag is
            // set.
            initializeController(gatt)

            Log.v(TAG, "gattCallback - onDescriptorWrite: ${desc.characteristic.uuid}")
        }

        override fun onDescriptorRead(gatt: BluetoothGatt?, desc: BluetoothGattDescriptor?, status: Int) {
            if (gatt == null || desc == null || status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "gattCallback - onDescriptorRead failed", LogData().add("status", status).add("gattMotor", gatt?.device?.name).add("descriptor", desc?.uuid))
                return
            }
            Log.v(TAG, "gattCallback - onDescriptorRead")
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            // Failed writes are only logged. Cached state keeps whatever the setter put into it.
            if (gatt == null || characteristic == null || status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "gattCallback - onCharacteristicWrite failed", LogData().add("gattMotor", gatt?.device?.name).add("status", status).add("characteristic", characteristic?.uuid))
                return
            }

            // Successful writes go through the same decode path, so stateCallback sees the state
            // that was written.
            onCharacteristicUpdate(gatt, characteristic, SOURCE_WRITE)
        }

        // This override has no status parameter, so every non-null notification is decoded.
        override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
            if (gatt == null || characteristic == null) {
                Log.w(TAG, "gattCallback - onCharacteristicChanged failed", LogData().add("gattMotor", gatt?.device?.name).add("char", characteristic?.uuid))
                return
            }

            onCharacteristicUpdate(gatt, characteristic, SOURCE_NOTIFY)
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            // A failed read with a non-null characteristic still goes through
            // onCharacteristicUpdate. The initial*StateRead flag is set and the chain moves on
            // instead of stalling, and the value is decoded only if it is present.
            if (gatt == null || characteristic == null || status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "gattCallback - onCharacteristicRead failed", LogData().add("gattMotor", gatt?.device?.name).add("status", status).add("characteristic", characteristic?.uuid))
                if (gatt != null && characteristic != null) {
                    onCharacteristicUpdate(gatt, characteristic, SOURCE_READ)
                }
                return
            }

            onCharacteristicUpdate(gatt, characteristic, SOURCE_READ)
        }

        // This and the following overrides only log. They change no state.
        override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
            if (gatt == null || status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "gattCallback - onMtuChanged failed", LogData().add("gattMotor", gatt?.device?.name).add("status", status).add("txPhy", mtu))
                return
            }
            Log.v(TAG, "gattCallback - onMtuChanged")
        }

        override fun onPhyRead(gatt: BluetoothGatt?, txPhy: Int, rxPhy: Int, status: Int) {
            if (gatt == null || status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "gattCallback - onPhyRead failed", LogData().add("status", status).add("gattMotor", gatt?.device?.name).add("txPhy", txPhy).add("rxPhy", rxPhy))
                return
            }
            Log.v(TAG, "gattCallback - onPhyRead")
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt?, rssi: Int, status: Int) {
            if (gatt == null || status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "gattCallback - onReadRemoteRssi failed", LogData().add("gattMotor", gatt?.device?.name).add("status", status))
                return
            }
            Log.v(TAG, "gattCallback - onReadRemoteRssi: $rssi")
        }

        override fun onPhyUpdate(gatt: BluetoothGatt?, txPhy: Int, rxPhy: Int, status: Int) {
            if (gatt == null || status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "gattCallback - onPhyUpdate failed", LogData().add("gattMotor", gatt?.device?.name).add("status", status).add("txPhy", txPhy).add("rxPhy", rxPhy))
                return
            }
            Log.v(TAG, "gattCallback - onPhyUpdate")
        }

        override fun onReliableWriteCompleted(gatt: BluetoothGatt?, status: Int) {
            if (gatt == null || status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "gattCallback - onReliableWriteCompleted failed", LogData().add("gattMotor", gatt?.device?.name).add("status", status))
                return
            }
            Log.v(TAG, "gattCallback - onReliableWriteCompleted")
        }
    }

    /**
     * The result arrives in onCharacteristicRead. If the service or characteristic is missing, no
     * read is sent.
     */
    private fun readCharacteristic(gatt: BluetoothGatt, svcUUID: UUID, charUUID: UUID) {
        gatt.getService(svcUUID)?.getCharacteristic(charUUID)?.let {
            gatt.readCharacteristic(it)
        }
    }

    /**
     * startScanner and stopDeviceScan must pass this same object, because stopScan only stops a
     * scan started with that callback.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanFailed(errorCode: Int) {
            Log.w(TAG, "onScanFailed: $errorCode")
        }

        // Results are dropped unless they have a device, a scan record, and an advertised service
        // UUID equal to one of the two UUIDs below.
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            if (result?.device == null || result.scanRecord == null) {
                return
            }

            // A null serviceUuids list makes the safe-call chain yield null, so hasUuid is false.
            // Exceptions are logged and treated as no match.
            val hasUuid = try {
                result.scanRecord?.serviceUuids?.find { it.uuid == UUIDs.bleRideAdvMelex378 || it.uuid == UUIDs.bleRideAdvMelex378Bat } != null
            } catch (e: Exception) {
                Log.w(TAG, e, "onScanResult", LogData().add("callbackType", callbackType))
                false
            }
            if (!hasUuid) {
                return
            }

            // ScanResult.isConnectable exists only from API 26. Below that, every matching result
            // is handled.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Log.v(TAG, "onScanResult: ${result.device?.name} - ${result.device?.address}")
                notifyAndCheck(result)
            } else {
                Log.v(TAG, "onScanResult: ${result.device?.name} - ${result.device?.address} (${result.isConnectable}))")
                if (result.isConnectable) {
                    notifyAndCheck(result)
                }
            }
        }

        // A target address is connected only while it is neither pending nor connected; other
        // devices go to listDevicesCallback. For example, with targets [A]: A seen while pending
        // is ignored, and C seen at any time is reported through onResult.
        private fun notifyAndCheck(result: ScanResult) {
            if (connectToDeviceAddresses.contains(result.device.address)) {
                if (!connectionPending.contains(result.device.address) && !connectedDevices.contains(result.device.address)) {
                    // Adding to pending before connecting stops the scan results that keep
                    // arriving during the connect from starting another connectGatt.
                    connectionPending.add(result.device.address)
                    connectToDevice(result.device, connectionCallback!!)
                }
            } else {
                listDevicesCallback?.onResult(result.device)
            }
        }

        // Batch results are only logged. They never lead to a connection or a list callback.
        override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            results?.onEach { Log.v(TAG, "onBatchScanResults: ${it.device.name}") }
        }

    }

    /**
     * Scans with no filter; onScanResult does the filtering. If there is no adapter or no LE
     * scanner, it returns without doing anything. The connect methods, scanForDevices and
     * unexpected disconnects all call it.
     */
    private fun startScanner() {
        Log.v(TAG, "startScanner")
        val bleScanner = bluetoothAdapter?.bluetoothLeScanner ?: return
        bleScanner.startScan(scanCallback)

    }

    /**
     * Dispatches first by GATT identity, then by characteristic UUID. Each branch decodes the
     * value, caches it, notifies stateCallback and marks the initial read as done, and then the
     * chain is entered again. source is used only in log output.
     */
    private fun onCharacteristicUpdate(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, source: Int) {
        when (gatt) {
            gattMotor -> {
                when (characteristic.uuid) {
                    UUIDs.bleRideChrSpeed -> {
                        if (characteristic.value?.isNotEmpty() == true) {
                            // The speed is passed as a raw signed Byte, so a device value of 200
                            // arrives as -56.
                            val speed = characteristic.value[0]
                            stateCallback?.onSpeedChange(speed)
                        }
                        initialSpeedStateRead = true
                    }
                    UUIDs.bleRideChrPower -> {
                        if (characteristic.value?.isNotEmpty() == true) {
                            // The clone keeps the cache separate from the characteristic's own
                            // array, which setPowerState and togglePower later edit in place.
                            powerState = characteristic.value.clone()
                            Log.v(TAG, "BleRideChrPower: $source", LogData().add("power", powerState.isSet(0)))
                            stateCallback?.onPowerStateChange(powerState.isSet(0))
                        }
                        initialPowerStateRead = true
                    }
                    UUIDs.bleRideChrDrive -> {
                        if (characteristic.value?.isNotEmpty() == true) {
                            driveState = characteristic.value.clone()
                            // The drive state is built from the flags at index 0 and 1 of the
                            // cached bytes.
                            val state = DriveState.fromBits(driveState.isSet(0), driveState.isSet(1))
                            Log.v(TAG, "BleRideChrDrive: $source", LogData().add("state", state).add("low", driveState.isSet(0)).add("high", driveState.isSet(1)))
                            stateCallback?.onDriveStateChange(state)
                        }
                        initialDriveStateRead = true
                    }
                    UUIDs.bleRideChrAux -> {
                        if (characteristic.value?.isNotEmpty() == true) {
                            auxState = characteristic.value.clone()
                            Log.v(
                                TAG, "BleRideChrAux: $source", LogData()
                                    .add("parking light", auxState.isSet(0))
                                    .add("low beam", auxState.isSet(1))
                                    .add("limit", auxState.isSet(2))
                                    .add("heater", auxState.isSet(3))
                                    .add("hazard", auxState.isSet(5))
                            )
                            // Index 4 is not reported here; resetTrip sets and clears it around a
                            // single write.
                            stateCallback?.onAuxStateChanged(auxState.isSet(0), auxState.isSet(1), auxState.isSet(2), auxState.isSet(3), auxState.isSet(5))
                        }
                        initialAuxStateRead = true
                    }
                    UUIDs.bleRideChrOdo -> {
                        // Needs at least 14 bytes; shorter values are skipped, but
                        // initialOdoStateRead is still set below.
                        if ((characteristic.value?.size ?: 0) >= 14) {

                            // Big-endian 16-bit value from bytes 0 and 1. For example, 0x01 0x2C
                            // gives 0x012C = 300.
                            val vbat = (characteristic.value[0].toInt().and(0xFF) shl 8) or characteristic.value[1].toInt().and(0xFF)

                            // Big-endian unsigned 32-bit value built in a Long from bytes 2 to 5.
                            // For example, 00 01 86 A0 gives 100000. The two fields below use
                            // bytes 6 to 9 and 10 to 13.
                            val traveledDistanceInMeters =
                                0L or (characteristic.value[2].toLong().and(0xFF) shl 24) or
                                        (characteristic.value[3].toLong().and(0xFF) shl 16) or
                                        (characteristic.value[4].toLong().and(0xFF) shl 8) or
                                        characteristic.value[5].toLong().and(0xFF)

                            val odoInMeters =
                                0L or (characteristic.value[6].toLong().and(0xFF) shl 24) or
                                        (characteristic.value[7].toLong().and(0xFF) shl 16) or
                                        (characteristic.value[8].toLong().and(0xFF) shl 8) or
                                        characteristic.value[9].toLong().and(0xFF)

                            val tripInMeters =
                                0L or (characteristic.value[10].toLong().and(0xFF) shl 24) or
                                        (characteristic.value[11].toLong().and(0xFF) shl 16) or
                                        (characteristic.value[12].toLong().and(0xFF) shl 8) or
                                        characteristic.value[13].toLong().and(0xFF)
                            // toInt keeps the low 32 bits, so a field above Int.MAX_VALUE arrives
                            // negative.
                            stateCallback?.onOdometerChanged(traveledDistanceInMeters.toInt(), odoInMeters.toInt(), tripInMeters.toInt())

                            // A value of 0xFFFF is skipped, and an unchanged voltage does not fire
                            // the callback again.
                            if (vbat != 0xFFFF && vbat != batteryVoltage) {
                                batteryVoltage = vbat
                                stateCallback?.onBatteryStateChanged(batteryVoltage, batteryPercentage)
                            }
                        }
                        initialOdoStateRead = true
                    }
                    UUIDs.bleRideChrIndicators -> {
                        if (characteristic.value?.isNotEmpty() == true) {
                            indicatorState = characteristic.value.clone()
                            Log.v(
                                TAG, "BleRideChrIndicators: $source", LogData()
                                    .add("break fluid", indicatorState.isSet(0))
                                    .add("turn indicator right", indicatorState.isSet(1))
                                    .add("turn indicator left", indicatorState.isSet(2))
                                    .add("high beam", indicatorState.isSet(3))
                                    .add("low beam", indicatorState.isSet(4))
                                    .add("handbrake", indicatorState.isSet(5))
                                    .add("motor temp", indicatorState.isSet(6))
                            )
                            // Passes the flags at indexes 0 to 6, in the same order as the log
                            // fields above.
                            stateCallback?.onIndicatorChanged(
                                indicatorState.isSet(0),
                                indicatorState.isSet(1),
                                indicatorState.isSet(2),
                                indicatorState.isSet(3),
                                indicatorState.isSet(4),
                                indicatorState.isSet(5),
                                indicatorState.isSet(6)
                            )
                        }
                        initialIndicatorStateRead = true
                    }
                    else -> {
                        Log.v(TAG, "onCharacteristicUpdate - source: $source", LogData().add("characteristic", characteristic.uuid).add("source", source))
                    }
                }
                // Moves the motor chain on after every update. Once motorInitFinalized is true,
                // this returns at once.
                initializeMotorController(gatt)

            }
            gattBattery -> {
                when (characteristic.uuid) {
                    UUIDs.bleBatteryChrPercentage -> {
                        if (characteristic.value?.isNotEmpty() == true) {
                            Log.i(TAG, "BleBatteryChrPercentage: ${characteristic.value[0].toInt()}")
                            // Read as a signed byte, so 0x64 gives 100 and 0xC8 gives -56.
                            batteryPercentage = characteristic.value[0].toInt()
                            stateCallback?.onBatteryStateChanged(batteryVoltage, batteryPercentage)
                        }
                        initialBatPercentageStateRead = true
                    }
                    UUIDs.bleRideChrBatVoltage -> {
                        if ((characteristic.value?.size ?: 0) >= 2) {
                            // Big-endian 16-bit value from bytes 0 and 1, decoded the same way as
                            // the motor's vbat.
                            val voltage = 0 or (characteristic.value[0].toInt().and(0xFF) shl 8) or
                                    characteristic.value[1].toInt().and(0xFF)
                            Log.i(TAG, "BleRideChrBatVoltage: $voltage")
                            batteryVoltage = voltage
                            stateCallback?.onBatteryStateChanged(voltage, batteryPercentage)
                        }
                        initialBatVoltageStateRead = true
                    }
                    else -> {
                        Log.v(TAG, "onBatteryCharacteristicChanged - source: $source", LogData().add("characteristic", characteristic.uuid).add("source", source))
                    }
                }
                // Moves the battery chain on, just as the motor branch does.
                initializeBatteryController(gatt)
            }
            else -> {
                Log.w(TAG, "onCharacteristicUpdate - unknown device", LogData().add("name", gatt.device.name).add("characteristic", characteristic.uuid).add("source", source))
            }
        }
    }

    fun registerStateCallback(callback: DeviceStateCallback) {
        stateCallback = callback
    }

    /**
     * listDevicesCallback is stored only when Bluetooth is on. Otherwise onError is the only call
     * the callback gets.
     */
    fun scanForDevices(callback: ListDevicesCallback) {
        Log.v(TAG, "scanForDevices")
        if (!isBluetoothEnabled()) {
            callback.onError("Bluetooth is not enabled")
            return
        }
        Log.d(TAG, "scanForDevices")
        listDevicesCallback = callback
        startScanner()
    }

    /**
     * Clearing listDevicesCallback means any results that arrive later for non-target devices are
     * dropped.
     */
    fun stopDeviceScan() {
        Log.d(TAG, "stopDeviceScan")
        bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
        listDevicesCallback = null
    }

    /**
     * If the device is not bonded, bonding starts first. createBond returning true means bonding
     * has started, not that it has finished, and the connect follows at once. The returned GATT is
     * not kept here; onServicesDiscovered stores it once its type is known.
     */
    fun connectToDevice(device: BluetoothDevice, callback: DeviceConnectionCallback) {
        connectionCallback = callback
        Log.d(TAG, "connectToDevice", LogData().add("device", device))
        if (device.bondState == BluetoothDevice.BOND_NONE) {
            if (device.createBond()) {
                Log.d(TAG, "Bonding successful")
                device.connectGatt(context, true, gattCallback)
            } else {
                Log.w(TAG, "Bonding failed")
            }
        } else {
            device.connectGatt(context, true, gattCallback)
        }
    }

    /**
     * Adds the address to the targets once, with no duplicates. The connection happens when a scan
     * result with that address reaches notifyAndCheck.
     */
    fun connectToDevice(address: String, callback: DeviceConnectionCallback) {
        Log.v(TAG, "connectToDevice", LogData().add("address", address))
        connectionCallback = callback
        if (!connectToDeviceAddresses.contains(address)) {
            connectToDeviceAddresses.add(address)
        }
        startScanner()
    }

    /**
     * Works like the single-address version. Addresses already listed are skipped, and one
     * callback serves them all.
     */
    fun connectToDevices(addresses: Array<String>, callback: DeviceConnectionCallback) {
        Log.v(TAG, "connectToDevices", LogData().add("addresses", addresses))
        connectionCallback = callback
        for (address in addresses) {
            if (!connectToDeviceAddresses.contains(address)) {
                connectToDeviceAddresses.add(address)
            }
        }
        startScanner()
    }

    /**
     * Sets the flag at index 0 of the cached power bytes and writes the whole array. The write
     * result arrives in onCharacteristicWrite.
     */
    fun setPowerState(on: Boolean) {
        powerState.set(0, on)
        val characteristic = gattMotor?.getService(UUIDs.bleRideSvcTelemetry)?.getCharacteristic(UUIDs.bleRideChrPower)?.apply {
            value = powerState
        }
        gattMotor?.writeCharacteristic(characteristic)
    }

    /**
     * Sets the drive mode of the motor controller.
     *
     * @param dir 0 and 1 are sent as they are, any other value is sent as 2
     */
    fun setDriveMode(dir: Int) {
        // For example, dir 5 or -1 is sent as 2. This does not change the cached driveState
        // directly.
        val bleDirection = when (dir) {
            0 -> 0
            1 -> 1
            else -> 2
        }
        val characteristic = gattMotor?.getService(UUIDs.bleRideSvcTelemetry)?.getCharacteristic(UUIDs.bleRideChrDrive)?.apply {
            value = ByteArray(1) { bleDirection.toByte() }
        }
        gattMotor?.writeCharacteristic(characteristic)
    }

    /**
     * Toggles from the cached value. If no power state has been read yet, the cache is 0x00, so
     * the first toggle sets the flag.
     */
    fun togglePower() {
        powerState.toggle(0)
        val characteristic = gattMotor?.getService(UUIDs.bleRideSvcTelemetry)?.getCharacteristic(UUIDs.bleRideChrPower)?.apply {
            value = powerState
        }
        gattMotor?.writeCharacteristic(characteristic)
    }

    /**
     * Toggles the parking lights and/or the low beam; toggling the low beam sets the parking lights to the new low beam state.
     */
    fun toggleLight(parkingLights: Boolean, lowBeam: Boolean) {
        // For example, with parking 1 and low beam 0, toggleLight(false, true) sets low beam to 1
        // and parking to 1. From parking 0 and low beam 0, toggleLight(true, true) flips both to 1
        // and parking stays 1. From 1 and 1 with (true, true), both end at 0.
        if (parkingLights) {
            auxState.toggle(0)
        }
        if (lowBeam) {
            auxState.toggle(1)
            if (auxState.isSet(1)) {
                auxState.set(0)
            } else {
                auxState.clear(0)
            }
        }
        val characteristic = gattMotor?.getService(UUIDs.bleRideSvcTelemetry)?.getCharacteristic(UUIDs.bleRideChrAux)?.apply {
            value = auxState
        }
        gattMotor?.writeCharacteristic(characteristic)
    }

    /**
     * Toggles the flag at index 5 and sends all aux bytes, so the other aux flags are written
     * again with their cached values.
     */
    fun toggleHazardLights() {
        auxState.toggle(5)
        val characteristic = gattMotor?.getService(UUIDs.bleRideSvcTelemetry)?.getCharacteristic(UUIDs.bleRideChrAux)?.apply {
            value = auxState
        }
        gattMotor?.writeCharacteristic(characteristic)
    }

    /**
     * Same pattern, for the flag at index 3.
     */
    fun toggleHeater() {
        auxState.toggle(3)
        val characteristic = gattMotor?.getService(UUIDs.bleRideSvcTelemetry)?.getCharacteristic(UUIDs.bleRideChrAux)?.apply {
            value = auxState
        }
        gattMotor?.writeCharacteristic(characteristic)
    }

    /**
     * Same pattern, for the flag at index 2.
     */
    fun toggleSpeedLimit() {
        auxState.toggle(2)
        val characteristic = gattMotor?.getService(UUIDs.bleRideSvcTelemetry)?.getCharacteristic(UUIDs.bleRideChrAux)?.apply {
            value = auxState
        }
        gattMotor?.writeCharacteristic(characteristic)
    }

    fun resetTrip() {
        // The flag at index 4 is set only for this write. It is cleared after writeCharacteristic
        // returns, so later aux writes carry 0 there.
        auxState.set(4)
        val characteristic = gattMotor?.getService(UUIDs.bleRideSvcTelemetry)?.getCharacteristic(UUIDs.bleRideChrAux)?.apply {
            value = auxState
        }
        gattMotor?.writeCharacteristic(characteristic)
        auxState.clear(4)
    }

    /**
     * Only disconnects. Each GATT is closed later in onConnectionStateChange, where shouldClose
     * stops the rescan. Each disconnect has its own try, so a failure on the motor still lets the
     * battery disconnect.
     */
    fun close() {
        Log.v(TAG, "close")
        shouldClose = true
        stopDeviceScan()
        try {
            gattMotor?.disconnect()
        } catch (e: Exception) {
            Log.w(TAG, e, "gattMotor?.disconnect() failed")
        }
        try {
            gattBattery?.disconnect()
        } catch (e: Exception) {
            Log.w(TAG, e, "gattBattery?.disconnect() failed")
        }
    }

    /**
     * One shared instance is built from a Context through SingletonHolder. It keeps that context,
     * hence the StaticFieldLeak suppression.
     */
    companion object : SingletonHolder<RideManager, Context>(::RideManager) {

        private val TAG = RideManager::class.java.name

        /**
         * These are the source values passed to onCharacteristicUpdate and shown in its logs.
         */
        private const val SOURCE_WRITE = 0
        private const val SOURCE_READ = 1
        private const val SOURCE_NOTIFY = 2

        @JvmStatic
        fun get(context: Context): RideManager = getInstance(context)

        /**
         * When tryGetInstance returns null and initError is non-null, the error is logged, its
         * message is printed to standard output and its stack trace is printed to standard error.
         */
        @JvmStatic
        fun tryGet(context: Context): RideManager? = tryGetInstance(context).also { instance ->
            if (instance == null && initError != null) Log.e(TAG, initError!!).also {
                println("ERROR: ${initError?.message}")
                initError?.printStackTrace()
            }
        }
    }
}
