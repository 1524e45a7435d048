/*
 * Tracks nearby iBeacon-format devices through the Kontakt.io proximity manager, turns each report
 * into a person or beacon entry keyed by a device id, and sends discovery, update and loss events
 * to registered subscriptions. Scan reports go from the iBeacon listener into
 * updateAirdentifyList, which fills nearbyDevices. A scheduled task walks that map every 200 ms in
 * checkDevices to notify subscribers, and restarts the scanner when no scan start has been seen
 * for too long. With a Kontakt.io API key set, a second task asks the cloud for pending beacon
 * configs, and a requested config update starts once the target beacon is heard again. The class
 * can also advertise a scrambled person id as an iBeacon payload and start a Google Nearby
 * background subscription.
 */
package com.renrivo.android.utilities.ble

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Handler

import androidx.core.content.ContextCompat

import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.messages.MessageFilter
import com.google.android.gms.nearby.messages.Strategy
import com.google.android.gms.nearby.messages.SubscribeCallback
import com.google.android.gms.nearby.messages.SubscribeOptions
import com.kontakt.sdk.android.ble.configuration.ActivityCheckConfiguration
import com.kontakt.sdk.android.ble.configuration.ScanMode
import com.kontakt.sdk.android.ble.connection.OnServiceReadyListener
import com.kontakt.sdk.android.ble.exception.ScanError
import com.kontakt.sdk.android.ble.manager.ProximityManager
import com.kontakt.sdk.android.ble.manager.ProximityManagerFactory
import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener
import com.kontakt.sdk.android.ble.manager.listeners.ScanStatusListener
import com.kontakt.sdk.android.ble.manager.listeners.simple.SimpleIBeaconListener
import com.kontakt.sdk.android.cloud.KontaktCloudFactory
import com.kontakt.sdk.android.cloud.response.CloudCallback
import com.kontakt.sdk.android.cloud.response.CloudError
import com.kontakt.sdk.android.cloud.response.CloudHeaders
import com.kontakt.sdk.android.cloud.response.paginated.Configs
import com.kontakt.sdk.android.common.KontaktSDK
import com.kontakt.sdk.android.common.model.DeviceType
import com.kontakt.sdk.android.common.profile.IBeaconDevice
import com.kontakt.sdk.android.common.profile.IBeaconRegion
import com.renrivo.android.utilities.ble.kontakt.KontaktBeaconUpdateTask
import com.renrivo.android.utilities.ble.models.AirdentifyBase
import com.renrivo.android.utilities.ble.models.AirdentifyBeacon
import com.renrivo.android.utilities.ble.models.AirdentifyPerson
import com.renrivo.android.utilities.ble.models.KontaktBeaconUpdateParams
import com.renrivo.android.utilities.ble.models.KontaktConfigCheck
import com.renrivo.android.utilities.ble.models.isType
import com.renrivo.utilities.helper.SingletonHolder
import com.renrivo.utilities.helper.Wait
import com.renrivo.utilities.helper.crypto.Scramble
import com.renrivo.utilities.helper.extensions.getBytes
import com.renrivo.utilities.helper.extensions.isPersonId
import com.renrivo.utilities.helper.extensions.toByteArray
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData

import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * The constructor is private, so instances come only from the companion's SingletonHolder. The API
 * key must be stored through get or tryGet before the first instance is built, because init passes
 * it to KontaktSDK.initialize.
 */
class BleManager private constructor(private val context: Context)
{
    /**
     * This is null when the system reports no Bluetooth adapter, so every use checks it first. The
     * lazy mode has no locking and relies on the first access coming from a single thread.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy(LazyThreadSafetyMode.NONE) {
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    }
    /**
     * When true, every add and update in updateAirdentifyList is logged under TAG_SCAN.
     */
    private var logScanResults = false

    /**
     * This is assigned once in init and then reused by every connect, start, stop and restart
     * call.
     */
    private var proximityManager: ProximityManager
    /**
     * The running config update. It is created in the iBeacon listener and cleared by
     * checkKontaktDeviceConfig once its status is FINISHED.
     */
    private var kontaktBeaconUpdateTask: KontaktBeaconUpdateTask? = null
    /**
     * A pending update request set by updateKontaktIOBeaconConfig. While it is non-null, each scan
     * report is compared against its uid to decide when to start the task.
     */
    private var kontaktBeaconUpdateParams: KontaktBeaconUpdateParams? = null

    /**
     * These are the two bytes written first in the advertised manufacturer payload, ahead of the
     * proximity UUID.
     */
    private val iBeaconMagicNumber = byteArrayOf(0x02, 0x15)
    private var advertisingFlags: Int = 0
    private var advertisingData: ByteArray? = null
    /**
     * Holds the result of the most recent advertising call. The single shared AdvertiseCallback
     * reports to whatever is stored here when the platform answers.
     */
    private var airdentifyAdvertiseResultCallback: BleMangerResult? = null
    /**
     * Keyed by the device id built in updateAirdentifyList, either an unscrambled person id or
     * "major:minor". The map is written by scanner callbacks and read by the scheduled check task,
     * which is why it is concurrent.
     */
    private val nearbyDevices = ConcurrentHashMap<String, AirdentifyBase>()
    /**
     * Uses the same keys as nearbyDevices. It holds only Kontakt.io beacons whose MAC and unique
     * id were known, and an entry leaves the map when its device is reported lost or its update
     * finishes.
     */
    private val checkForConfig = ConcurrentHashMap<String, KontaktConfigCheck>()
    private val scanSubscriptions = ArrayList<AirdentifySubscriptionHolder>(1)
    /**
     * The intended scanning state. pauseAirdentifyScanning keeps it true, so isScanning still
     * returns true while paused and resumeAirdentifyScanning knows to start again.
     */
    private var scannerStarted = false
    /**
     * A non-null value means the 200 ms check task is scheduled. startScanner schedules a new task
     * only when this is null, so repeated starts do not stack tasks.
     */
    private var scanner: ScheduledFuture<*>? = null
    private var configChecker: ScheduledFuture<*>? = null
    /**
     * Set on every startScanner call and every onScanStart, and compared against
     * SCAN_RESTART_TIMEOUT by scanCheckRunner.
     */
    private var scanStartTime = 0L

    /**
     * The pool has two threads, one for scanCheckRunner and one for configCheckRunner, so the two
     * tasks can run at the same time.
     */
    private val exService = ScheduledThreadPoolExecutor(2)
    /**
     * Runs every 200 ms while scanning. All Throwables are caught because an exception thrown out
     * of a scheduleWithFixedDelay task cancels every later run.
     */
    private val scanCheckRunner = {
        try
        {
            checkDevices(false)
            if (System.currentTimeMillis() - scanStartTime > SCAN_RESTART_TIMEOUT)
            {
                // This backdates the start time so the next restart follows 15 s later unless
                // onScanStart resets it. Example: with a 1,200,000 ms timeout, scanStartTime
                // becomes now − 1,185,000, and the check passes again once 15,000 ms more have
                // gone by.
                scanStartTime = System.currentTimeMillis() - (SCAN_RESTART_TIMEOUT - 15000)
                restartScanner()
            }
        }
        catch (e: Throwable)
        {
            Log.e(TAG, e, "scanCheckRunner")
        }
    }
    /**
     * Runs every 5 s, starting after 1 s, and only when an API key is set. Exceptions are
     * swallowed for the same reason as in scanCheckRunner.
     */
    private val configCheckRunner = {
        try
        {
            checkKontaktDeviceConfig()
        }
        catch (e: Throwable)
        {
            Log.e(TAG, e, "configCheckRunner")
        }
    }
    /**
     * This is only created on API 21 and higher, where BLE advertising exists. Below that it is
     * null, and both startAirdentifyAdvertising and stopAdvertising skip the advertiser.
     */
    private val airdentifyAdvertiseCallback: AdvertiseCallback? = if (Build.VERSION.SDK_INT >= 21) object : AdvertiseCallback()
    {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings?)
        {
            super.onStartSuccess(settingsInEffect)
            Log.i(TAG, "onStartSuccess: $settingsInEffect")
            // Passes the platform result on to the caller stored by the latest
            // startAirdentifyAdvertising.
            airdentifyAdvertiseResultCallback?.onSuccess()
        }

        override fun onStartFailure(errorCode: Int)
        {
            super.onStartFailure(errorCode)
            Log.e(TAG, "onStartFailure: $errorCode")
            airdentifyAdvertiseResultCallback?.onError("Advertising start failed (error code: $errorCode)")
        }
    }
    else null

    init
    {
        // The SDK is initialized with whatever key the companion holds at construction time. If no
        // key was given, that is the NO_KONTAKT_API_KEY sentinel.
        KontaktSDK.initialize(kontaktIoApiKey)
        proximityManager = ProximityManagerFactory.create(context)
        // Device update callbacks arrive every 200 ms, which matches the period of
        // scanCheckRunner.
        proximityManager.configuration()
            .scanMode(ScanMode.BALANCED)
            .deviceUpdateCallbackInterval(200)
            .activityCheckConfiguration(ActivityCheckConfiguration.DEFAULT)
        proximityManager.setIBeaconListener(createIBeaconListener())
        proximityManager.setScanStatusListener(createScanStatusListener())
    }

    /**
     * Each device goes through one branch of the else-if chain per pass, in this order: new,
     * changed, expired and not yet lost, out of time range (removed from the map), then due for an
     * average update. Subscribers get a per-device callback, and all events of the pass are then
     * sent together in one array. When forceNotify is true, every live device is reported again as
     * Discovered and no flags change. Each subscription holder is handed every event, and
     * filtering by type is left to the holder.
     */
    private fun checkDevices(forceNotify: Boolean)
    {
        val refresh = java.util.ArrayList<Airdentify>()
        val entries = nearbyDevices.entries
        for ((key, value) in entries)
        {
            if (forceNotify)
            {
                // In replay mode, expired and out-of-range entries are skipped so that only
                // devices still present are reported again.
                if (!value.hasExpired() && !value.outOfTimeRange())
                {
                    for (sub in scanSubscriptions)
                    {
                        sub.onAirdentifyDiscovered(value.id, value.rssi, value.type)
                    }
                    refresh.add(value.getCbType(DiscoveryType.Discovered))
                }
            }
            else if (value.newDevice)
            {
                for (sub in this.scanSubscriptions)
                {
                    sub.onAirdentifyDiscovered(value.id, value.rssi, value.type)
                }
                refresh.add(value.getCbType(DiscoveryType.Discovered))
                // Clearing the flag means the device is reported as discovered only once. Later
                // passes send updates instead.
                value.newDevice = false
            }
            else if (value.hasChanged())
            {
                for (sub in this.scanSubscriptions)
                {
                    sub.onAirdentifyUpdated(value.id, value.rssi, value.type, value.batteryPercent)
                }
                refresh.add(value.getCbType(DiscoveryType.SignalChanged))
            }
            else if (value.hasExpired() && !value.lostDevice)
            {
                for (sub in this.scanSubscriptions)
                {
                    sub.onAirdentifyLost(value.id, value.type)
                }
                refresh.add(value.getCbType(DiscoveryType.Lost))
                // The device stays in the map marked lost until outOfTimeRange removes it. The
                // flag stops a second lost event, and its config check is dropped.
                value.lostDevice = true
                checkForConfig.remove(key)
            }
            else if (value.outOfTimeRange())
            {
                nearbyDevices.remove(key)
            }
            else if (value.needUpdate() && !value.lostDevice)
            {
                // A signal average is recalculated without a per-device callback, and the device
                // joins the list event only if its average changed.
                value.calcUpdate()
                if (value.hasAvgChanged())
                {
                    refresh.add(value.getCbType(DiscoveryType.SignalChanged))
                }
            }
        }
        // When nothing happened in the pass, no list event is sent.
        if (refresh.isNotEmpty())
        {
            refresh.trimToSize()
            val param = refresh.toTypedArray()
            for (sub in this.scanSubscriptions)
            {
                sub.onAirdentifyListUpdated(param)
            }
        }
    }

    /**
     * This runs in two stages. First, a finished update task is cleaned up: its device is marked
     * expired and its config-check entry is removed, which lets a later scan report add it as new
     * again. Then every beacon not checked within CONFIG_CHECK_INTERVAL is queried from the cloud
     * in one request. Beacons with a returned config get configPending set, which
     * updateKontaktIOBeaconConfig requires.
     */
    private fun checkKontaktDeviceConfig()
    {
        if (kontaktBeaconUpdateTask?.status == AsyncTask.Status.FINISHED)
        {
            kontaktBeaconUpdateParams?.id.let { id ->
                if (!id.isNullOrEmpty())
                {
                    val device = nearbyDevices[id]
                    device?.markExpired()
                    if (checkForConfig.containsKey(id))
                    {
                        checkForConfig.remove(id)
                    }
                }
            }
            // Clearing both fields lets updateKontaktIOBeaconConfig accept a new request.
            kontaktBeaconUpdateParams = null
            kontaktBeaconUpdateTask = null
        }

        val toCheck = ArrayList<String>(0)
        // Despite the name, this subtracts CONFIG_CHECK_INTERVAL. Example: with an interval of
        // 900,000 ms, an entry last checked 16 minutes ago is older than the cutoff and is
        // queried.
        val nowMinus15Min = System.currentTimeMillis() - CONFIG_CHECK_INTERVAL
        for ((_, check) in checkForConfig)
        {
            if (nowMinus15Min > check.lastConfigCheck)
            {
                toCheck.add(check.uid)
            }
        }
        // With no beacon due, the method returns and no cloud request is made.
        if (toCheck.isEmpty())
        {
            return
        }

        Log.v(TAG_KIO_CLOUD, "checkKontaktDeviceConfig: ${Arrays.toString(toCheck.toTypedArray())}")
        KontaktCloudFactory.create().configs().fetch().type(DeviceType.BEACON).withIds(toCheck).execute(object : CloudCallback<Configs>
        {
            override fun onSuccess(response: Configs?, headers: CloudHeaders?)
            {
                response?.let { res ->
                    for (configs in res.content)
                    {
                        // Configs are matched back to tracked beacons through the unique id, not
                        // the map key.
                        val device = checkForConfig.values.find { it.uid == configs.uniqueId }
                        if (device != null)
                        {
                            val airdentifyBase = nearbyDevices[device.id]
                            if (airdentifyBase != null)
                            {
                                airdentifyBase.configPending = true
                            }
                        }
                    }
                }
                // Every entry in checkForConfig gets the current time here, including beacons that
                // had no config returned. None of them is queried again until the interval has
                // passed.
                for ((_, check) in checkForConfig)
                {
                    check.lastConfigCheck = System.currentTimeMillis()
                }
            }

            override fun onError(error: CloudError?)
            {
                Log.w(TAG_KIO_CLOUD, "onError : ${error?.message}", LogData().add("error", error))
            }
        })
    }

    /**
     * notifyLost sends a lost event to every subscription for every tracked device. cleanUp
     * empties both maps, so the next scan report for a device goes through the new-device path
     * again.
     */
    private fun cleanDevices(notifyLost: Boolean, cleanUp: Boolean)
    {
        nearbyDevices.forEach { (_, device) ->
            if (notifyLost)
            {
                scanSubscriptions.forEach { sub ->
                    sub.onAirdentifyLost(device.id, device.type)
                }
            }
        }

        if (cleanUp)
        {
            nearbyDevices.clear()
            checkForConfig.clear()
        }
    }

    /**
     * Only devices that are neither expired nor out of time range, and whose type matches the
     * filter bit flags, are returned, each marked as Discovered.
     */
    private fun getDevices(filter: Int): ArrayList<Airdentify>
    {
        val res = ArrayList<Airdentify>()
        nearbyDevices.forEach { (_, device) ->
            if (!device.hasExpired() && !device.outOfTimeRange())
            {
                if (isType(device.type, filter))
                {
                    res.add(device.getCbType(DiscoveryType.Discovered))
                }
            }
        }
        return res
    }

    private fun createIBeaconListener(): IBeaconListener =
        object : SimpleIBeaconListener()
        {
            override fun onIBeaconDiscovered(iBeacon: IBeaconDevice, region: IBeaconRegion)
            {
                updateAirdentify(iBeacon)
            }
            // A null or empty batch is ignored. Otherwise each beacon goes through the same path
            // as a single discovery.
            override fun onIBeaconsUpdated(iBeacons: MutableList<IBeaconDevice>?, region: IBeaconRegion?)
            {
                if (iBeacons != null && iBeacons.isNotEmpty())
                {
                    iBeacons.forEach { bdevice ->
                        updateAirdentify(bdevice)
                    }
                }
            }

            private fun updateAirdentify(iBeacon: IBeaconDevice)
            {
                // The proximity UUID decides the device kind. Kontakt.io beacons and the two
                // person-id UUIDs are tracked, and all other iBeacons are logged and dropped.
                val os = when (iBeacon.proximityUUID)
                {
                    UUIDs.getChaynsBeaconProximityUUID() -> OS_KONTAKT_IO
                    UUIDs.getAirdentifyPersonIdBeaconProximityUUID_iOS() -> OS_IOS
                    UUIDs.getAirdentifyPersonIdBeaconProximityUUID_android() -> OS_ANDROID
                    else -> OS_UNKNOWN
                }

                if (os == OS_UNKNOWN)
                {
                    Log.v(TAG, "unknown iBeacon: $iBeacon")
                    return
                }

                // A config update waits for this moment. When a Kontakt.io beacon matching the
                // requested uid is heard, its device object is attached to the params and the
                // update task is started.
                if (os == OS_KONTAKT_IO && this@BleManager.kontaktBeaconUpdateParams != null)
                {
                    val params = this@BleManager.kontaktBeaconUpdateParams
                    if (params?.uid == iBeacon.uniqueId)
                    {
                        this@BleManager.kontaktBeaconUpdateParams?.device = iBeacon
                        try
                        {
                            // The inProgress check starts the task only once per request, even
                            // though the beacon keeps reporting every cycle.
                            if (!this@BleManager.kontaktBeaconUpdateParams!!.inProgress)
                            {
                                this@BleManager.kontaktBeaconUpdateParams?.setStarted()
                                this@BleManager.kontaktBeaconUpdateTask = KontaktBeaconUpdateTask(this@BleManager.kontaktBeaconUpdateParams!!)
                                this@BleManager.kontaktBeaconUpdateTask?.execute()
                            }
                        }
                        catch (e: Throwable)
                        {
                            Log.w(TAG, e, "updateAirdentify - updateDeviceConfig")
                        }
                    }
                }
                // This runs after any update start, so the beacon stays tracked while its config
                // is being updated.
                this@BleManager.updateAirdentifyList(iBeacon.address, iBeacon.uniqueId, os, iBeacon.major, iBeacon.minor, iBeacon.rssi, iBeacon.txPower, iBeacon.batteryPower)
            }
        }

    private fun createScanStatusListener(): ScanStatusListener =
        object : ScanStatusListener
        {
            override fun onMonitoringCycleStop()
            {
                Log.d(TAG, "onMonitoringCycleStop")
            }

            override fun onScanStop()
            {
                Log.d(TAG, "onScanStop")
            }

            override fun onMonitoringCycleStart()
            {
                Log.d(TAG, "onMonitoringCycleStart")
            }

            override fun onScanStart()
            {
                Log.d(TAG, "onScanStart")
                // Resetting the time here, as well as in startScanner, keeps scanCheckRunner from
                // restarting a scanner that has just begun a scan.
                scanStartTime = System.currentTimeMillis()
            }

            override fun onScanError(error: ScanError?)
            {
                Log.e(TAG, "onScanError: ${error?.message}")
                val errorMessage = if (error?.message != null)
                {
                    "scanner error: ${error.message!!}"
                }
                else "unknown scanner error"
                // Every subscription gets the error with flags asking for a Bluetooth cycle and a
                // phone restart.
                scanSubscriptions.forEach { sub ->
                    sub.onError(errorMessage, bluetoothCycle = true, phoneRestart = true)
                }
            }
        }

    /**
     * Stops advertising, empties the subscriptions (which also stops the scanner) and clears both
     * device maps. No lost events are sent, because the subscriptions are already gone.
     */
    fun close()
    {
        Log.i(TAG, "close")
        stopAdvertising()
        clearAllAirdentifySubscriptions()
        cleanDevices(false, true)
    }

    /**
     * This writes the companion-level value, so it applies across the process and not only to this
     * instance. The default is 60,000 ms.
     */
    @Synchronized fun setRssiHistoryTimeout(timeout: Int)
    {
        nearbyHistoryTimeout = timeout
    }

    /**
     * This writes the companion-level nearbyDeviceTimeout, which defaults to 30,000 ms.
     */
    @Synchronized fun setDeviceLostTimeout(timeout: Int)
    {
        nearbyDeviceTimeout = timeout
    }

    fun setScanResultLogging(enable: Boolean)
    {
        logScanResults = enable
    }

    /**
     * The method returns false both when there is no adapter and when Bluetooth is already on. It
     * returns the result of enable() only when it actually tried to switch Bluetooth on, after a
     * 150 ms sleep on the calling thread.
     */
    fun enableBluetooth(): Boolean
    {
        if (bluetoothAdapter == null)
        {
            return false
        }
        else if (!bluetoothAdapter!!.isEnabled)
        {
            Log.d(TAG, "enableBluetooth")
            val success = bluetoothAdapter!!.enable()
            Wait.sleep(150)
            return success
        }
        return false
    }

    fun isBluetoothEnabled(): Boolean
    {
        return (bluetoothAdapter != null) && bluetoothAdapter!!.isEnabled
    }

    /**
     * This only reports missing permissions and requests nothing. The callback gets true with an
     * empty array when all permissions are granted, and otherwise false with the missing ones.
     */
    fun runPermissionCheck(activity: Activity, callback: CheckPermissionResult)
    {
        val perms = java.util.ArrayList<String>(6)
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED)
        {
            perms.add(Manifest.permission.BLUETOOTH)
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED)
        {
            perms.add(Manifest.permission.BLUETOOTH_ADMIN)
        }
        // On API 23 and higher only fine location is checked. On older versions, if either
        // location permission is missing, both are added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                perms.add(Manifest.permission.ACCESS_FINE_LOCATION)
            }
        }
        else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            perms.add(Manifest.permission.ACCESS_COARSE_LOCATION)
            perms.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        // network permissions are only needed when a Kontakt.io API key is set
        if (kontaktIoApiKey != NO_KONTAKT_API_KEY)
        {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
            {
                perms.add(Manifest.permission.ACCESS_NETWORK_STATE)
            }
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
            {
                perms.add(Manifest.permission.INTERNET)
            }
        }

        perms.trimToSize()
        callback.onFinished(perms.size == 0, perms.toTypedArray())
    }

    /**
     * This overload is the same as the default-argument one with Medium power, and it keeps Medium
     * callable with the result as the second argument.
     */
    fun startAirdentifyPersonAdvertising(personId: String, result: BleMangerResult)
    {
        startAirdentifyPersonAdvertising(personId, AdvertiseTxPower.Medium, result)
    }

    /**
     * The person id is checked before anything is sent to the advertiser. A malformed id is
     * reported through result with an IllegalArgumentException, and advertising does not start.
     */
    fun startAirdentifyPersonAdvertising(personId: String, advertiseTxPower: AdvertiseTxPower = AdvertiseTxPower.Medium, result: BleMangerResult)
    {
        if (!isPersonId(personId))
        {
            result.onError("Wrong format for personId: $personId",
                IllegalArgumentException("The personId be of format '[0-9]{3}-[0-9]{5}' e.g. 123-45678"))
            return
        }

        startAirdentifyBeaconAdvertising(personId, advertiseTxPower, result)
    }

    fun stopAirdentifyAdvertising()
    {
        stopAdvertising()
    }

    @Deprecated("I don't think it is useful")
    fun startAirdentifyScanning(notifyDiscovered: Boolean = true): Boolean
    {
        // When true, all live devices are reported again as discovered to existing subscriptions
        // before the scanner starts.
        if (notifyDiscovered)
        {
            checkDevices(true)
        }

        return startScanner()
    }

    /**
     * Scanning restarts only if it was on before a pause. After stopAirdentifyScanning the flag is
     * false, so this call does nothing.
     */
    fun resumeAirdentifyScanning()
    {
        if (!scannerStarted)
        {
            return
        }

        startScanner()
    }

    /**
     * stopScanner sets scannerStarted to false, so the earlier value is put back. That lets resume
     * and isScanning treat a paused scanner as still wanted.
     */
    fun pauseAirdentifyScanning()
    {
        val wasStarted = scannerStarted
        stopScanner()
        scannerStarted = wasStarted
    }

    /**
     * Unlike pause, this clears the wanted state. By default subscribers get a lost event for
     * every tracked device while the entries themselves stay in the map.
     */
    fun stopAirdentifyScanning(notifyLost: Boolean = true, cleanUp: Boolean = false)
    {
        stopScanner()
        scannerStarted = false
        cleanDevices(notifyLost, cleanUp)
    }

    fun isScanning(): Boolean
    {
        return scannerStarted
    }

    fun subscribeAirdentify(subscription: AirdentifySubscription, startScan: Boolean = true)
    {
        subscribeAirdentify(subscription, startScan, AirdentifyBase.Type.All.flag)
    }

    /**
     * A filter of zero would never match any type, so it is rejected. Duplicate registrations are
     * found through the holder's equality and are not added twice. Every registration, new or
     * repeated, replays the live devices to all subscriptions before the scanner optionally
     * starts.
     */
    fun subscribeAirdentify(subscription: AirdentifySubscription, startScan: Boolean = true, filter: Int = AirdentifyBase.Type.All.flag)
    {
        if (filter == AirdentifyBase.Type.Unknown.flag)
        {
            throw IllegalArgumentException("Filters cannot be 0")
        }

        val newSub = AirdentifySubscriptionHolder(subscription, filter)
        if (scanSubscriptions.contains(newSub))
        {
            Log.v(TAG, "subscribe - already subscribed")
        }
        else
        {
            scanSubscriptions.add(newSub)
            Log.v(TAG, "subscribe - new subscription")
        }

        checkDevices(true)
        if (startScan)
        {
            startScanner()
        }
    }

    fun unsubscribeAirdentify(subscription: AirdentifySubscription, stopScan: Boolean = true)
    {
        // remove subscription
        var delSub: AirdentifySubscriptionHolder? = null
        // The loop runs over the whole list without stopping, so if several holders wrap the same
        // subscription, the last one is the one removed.
        for (sub in scanSubscriptions)
        {
            if (sub.subscription == subscription)
            {
                delSub = sub
            }
        }
        if (delSub == null)
        {
            Log.v(TAG, "unsubscribeNearbyPersons - not subscribed")
            return
        }

        Log.v(TAG, "unsubscribeNearbyPersons")
        scanSubscriptions.remove(delSub)

        // The scanner stops only when the last subscription is gone and the caller allows it.
        if (scanSubscriptions.isEmpty() && stopScan)
        {
            stopScanner()
        }
    }

    /**
     * Tracked devices are kept and no lost events are sent. Only the subscriptions and the scanner
     * are affected.
     */
    fun clearAllAirdentifySubscriptions()
    {
        Log.i(TAG, "clearAllAirdentifySubscriptions")
        scanSubscriptions.clear()
        stopScanner()
    }

    /**
     * The result is always an array, empty when nothing matches.
     */
    fun getCurrentDevices(filter: Int = AirdentifyBase.Type.All.flag): Array<Airdentify>
    {
        val devices = getDevices(filter)
        return if (devices.isNotEmpty())
        {
            devices.trimToSize()
            devices.toTypedArray()
        }
        else
        {
            arrayOf<Airdentify>()
        }
    }

    fun resetBluetooth(callback: BleMangerResult)
    {
        Log.w(TAG, "resetBluetooth - not implemented yet")
        callback.onError("not implemented yet")
    }

    /**
     * The request passes through a series of gates: the device is known, is a Kontakt.io beacon,
     * has a pending config, is within 10 m, was seen within the last 10,000 ms, and no other
     * update is running. When all gates pass, only the params are stored, and the callback is not
     * called here. The update itself starts in the iBeacon listener the next time this beacon is
     * heard.
     */
    fun updateKontaktIOBeaconConfig(id: String, callback: BleMangerResult)
    {
        try
        {
            val device = nearbyDevices[id]
            if (device == null)
            {
                callback.onError("Device not found ($id).")
                return
            }

            if (device.os != OS_KONTAKT_IO)
            {
                callback.onError("Device $id is not a kontakt.io beacon!")
                return
            }

            if (!device.configPending)
            {
                callback.onError("Device config is up to date.")
                return
            }

            if (device.distance() > 10.0)
            {
                callback.onError("Device is too far away (${device.distance()}m).")
                return
            }

            if (device.lastSeen() > 10000)
            {
                callback.onError("Last device connection to old (${device.lastSeen()}ms).")
                return
            }

            if (kontaktBeaconUpdateTask != null && kontaktBeaconUpdateTask?.status != AsyncTask.Status.FINISHED)
            {
                callback.onError("Another update currently running. (1)")
                return
            }

            if (kontaktBeaconUpdateParams?.inProgress == true)
            {
                callback.onError("Another update currently running. (2)")
                return
            }

            // Storing the callback in the params is how the later update task gets its result
            // path.
            kontaktBeaconUpdateParams = KontaktBeaconUpdateParams(id, device.uid!!, callback, context)
        }
        catch (e: Exception)
        {
            Log.w(TAG, e, "updateKontaktIOBeaconConfig")
            callback.onError(e.message ?: "Unknown Error", e)
        }
    }


    /**
     * Person ids are only ever advertised in the iBeacon format. The capability flag passed here
     * is the only one startAirdentifyAdvertising accepts.
     */
    private fun startAirdentifyBeaconAdvertising(personId: String, advertiseTxPower: AdvertiseTxPower, result: BleMangerResult)
    {
        startAirdentifyAdvertising(personId, BleCapabilities.ADVERTISE_PERSON_ID_IBEACON.flag, advertiseTxPower, result)
    }

    /**
     * The tx-power enum sets two values: the platform advertise level, and the integer written
     * into the last field of the payload. The call is asynchronous, and success or failure comes
     * back later through airdentifyAdvertiseCallback to the stored result.
     */
    private fun startAirdentifyAdvertising(data: String, flags: Int, advertiseTxPower: AdvertiseTxPower, result: BleMangerResult?)
    {
        Log.d(TAG, "startAirdentifyAdvertising: $data - flags: ($flags) - txPower($advertiseTxPower)")
        if (Build.VERSION.SDK_INT < 21)
        {
            result?.onError("BLE adverting is not supported on this device")
            return
        }

        val txAdvertiseLevel: Int
        // Each branch assigns txAdvertiseLevel and yields the payload value. The else branch
        // covers every enum value not listed, using the high platform level.
        val txPower: Int = when (advertiseTxPower)
        {
            AdvertiseTxPower.UltraLow ->
            {
                txAdvertiseLevel = AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW
                2719
            }
            AdvertiseTxPower.Low ->
            {
                txAdvertiseLevel = AdvertiseSettings.ADVERTISE_TX_POWER_LOW
                168
            }
            AdvertiseTxPower.Medium ->
            {
                txAdvertiseLevel = AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM
                180
            }
            else ->
            {
                txAdvertiseLevel = AdvertiseSettings.ADVERTISE_TX_POWER_HIGH
                186
            }
        }

        // Any flags value without the iBeacon capability is reported as unknown advertising and
        // nothing is sent.
        if (hasCapability(BleCapabilities.ADVERTISE_PERSON_ID_IBEACON, flags))
        {
            val advertising = getBeaconAdvertising(data, txPower)
            var advertiser: BluetoothLeAdvertiser? = null
            if (Build.VERSION.SDK_INT >= 21)
            {
                if (bluetoothAdapter != null)
                {
                    advertiser = bluetoothAdapter!!.bluetoothLeAdvertiser
                }

                // A timeout of 0 keeps the advertisement running until stopAdvertising is called.
                val settings = AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setConnectable(true)
                    .setTxPowerLevel(txAdvertiseLevel)
                    .setTimeout(0).build()

                // This local data shadows the String parameter of the same name. From here on it
                // is the AdvertiseData that is built, and the payload goes in as manufacturer
                // data.
                val data = AdvertiseData.Builder().addManufacturerData(76, advertising).build()
                // The result is stored before the advertiser check, so it also replaces the
                // earlier caller when the advertiser turns out to be missing.
                airdentifyAdvertiseResultCallback = result
                if (advertiser == null)
                {
                    result?.onError("BLE advertiser not available")
                }
                else
                {
                    advertiser.startAdvertising(settings, data, airdentifyAdvertiseCallback)
                }
            }
            else
            {
                result?.onError("Not supported")
            }
        }
        else
        {
            Log.w(TAG, "startAirdentifyAdvertising - unknown advertising: $flags")
            result?.onError("Unknown advertising")
        }
    }

    /**
     * The payload is built by joining, in order: the magic prefix, the Android person-id proximity
     * UUID, the scrambled id, the area number and txPower. Each integer is turned into bytes by
     * toByteArray with the width argument shown.
     */
    private fun getBeaconAdvertising(personId: String, txPower: Int): ByteArray
    {
        val scrambled = Scramble.scramblePersonIdToMajorMinor(personId)
        val id = scrambled.first
        val areaNr = scrambled.second

        return iBeaconMagicNumber +
            getBytes(UUIDs.getAirdentifyPersonIdBeaconProximityUUID_android()) +
            (id.toByteArray(16)) +
            (areaNr.toByteArray(16)) +
            (txPower.toByteArray(8))
    }

    /**
     * The proximity manager connects asynchronously and starts scanning only once its service is
     * ready. The check and config tasks are scheduled only if they do not already exist, so the
     * method can be called again without doubling them. It always returns true.
     */
    private fun startScanner(): Boolean
    {
        Log.v(TAG, "startScanner")
        scanStartTime = System.currentTimeMillis()

        proximityManager.connect(object : OnServiceReadyListener
        {
            override fun onServiceReady()
            {
                proximityManager.startScanning()
            }
        })
        if (scanner == null)
        {
            scanner = exService.scheduleWithFixedDelay(scanCheckRunner, 200, 200, TimeUnit.MILLISECONDS)
        }
        // Cloud config checks run only when a real API key was given.
        if (kontaktIoApiKey != NO_KONTAKT_API_KEY && configChecker == null)
        {
            configChecker = exService.scheduleWithFixedDelay(configCheckRunner, 1000, 5000, TimeUnit.MILLISECONDS)
        }

        scannerStarted = true
        return true
    }

    /**
     * The scheduled tasks are cancelled with interruption and their fields cleared, so the next
     * startScanner schedules fresh ones. The manager is then stopped and disconnected, which means
     * the next start has to connect again.
     */
    private fun stopScanner()
    {
        Log.v(TAG, "stopScanner")
        scanner?.cancel(true)
        scanner = null

        configChecker?.cancel(true)
        configChecker = null

        proximityManager.stopScanning()
        proximityManager.disconnect()
        scannerStarted = false
    }

    private fun restartScanner()
    {
        Log.v(TAG, "restartScanner")
        // scanCheckRunner runs on an executor thread, so the restart is posted to the main looper
        // rather than called directly.
        Handler(context.mainLooper).post(
            object : Runnable {
                override fun run() {
                    proximityManager.restartScanning()
                }
            }
        )
    }

    /**
     * Stopping goes through the same callback object used to start. On API levels below 21, or
     * without an adapter, only the stored fields are reset.
     */
    private fun stopAdvertising()
    {
        var advertiser: BluetoothLeAdvertiser? = null
        advertisingData = null
        advertisingFlags = 0
        if (Build.VERSION.SDK_INT >= 21 && airdentifyAdvertiseCallback != null)
        {
            if (bluetoothAdapter != null)
            {
                advertiser = bluetoothAdapter!!.bluetoothLeAdvertiser
            }

            advertiser?.stopAdvertising(airdentifyAdvertiseCallback)
        }
    }

    /**
     * Persons are keyed by the id unscrambled from major and minor, and beacons by "major:minor"
     * (for example, major 12 and minor 345 give "12:345"). A missing unique id falls back to the
     * device id, and a missing MAC falls back to the unique id. A known device only has its RSSI
     * and battery updated, while an unknown one becomes a new person or beacon entry.
     */
    private fun updateAirdentifyList(mac: String?, uniqueId: String?, os: String, major: Int, minor: Int, rssi: Int, txPower: Int, battery: Int)
    {
        var macCheck = mac
        var uniqueIdCheck = uniqueId
        var txPowerCheck = txPower
        val deviceId = when (os)
        {
            OS_IOS, OS_ANDROID -> Scramble.unscramblePersonId(major, minor)
            else -> formatDeviceId(major, minor)
        }
        if (uniqueId.isNullOrEmpty())
        {
            uniqueIdCheck = deviceId
        }
        if (mac.isNullOrEmpty())
        {
            macCheck = uniqueIdCheck
        }

        // For Android person beacons that report a tx power of -12, the value is replaced by -76
        // before a new entry is created.
        if (txPowerCheck == -12 && os == OS_ANDROID)
        {
            txPowerCheck = -76
        }

        if (nearbyDevices.containsKey(deviceId) && nearbyDevices[deviceId] != null)
        {
            // already known on the list --> update rssi and battery
            nearbyDevices[deviceId]!!.update(rssi, battery)

            if (logScanResults)
            {
                Log.v(TAG_SCAN, "updateAirdentifyList - update: ${nearbyDevices[deviceId]}")
            }
        }
        else
        {
            // create a new device
            val device = when (os)
            {
                OS_IOS, OS_ANDROID -> AirdentifyPerson(macCheck!!, os, deviceId, rssi, txPowerCheck)
                else -> AirdentifyBeacon(macCheck!!, os, major, minor, uniqueIdCheck!!, rssi, txPowerCheck, battery)
            }
            // A negative battery value is not copied to batteryPercent on creation.
            if (battery >= 0)
            {
                device.batteryPercent = battery
            }
            nearbyDevices[deviceId] = device

            if (logScanResults)
            {
                Log.v(TAG_SCAN, "updateAirdentifyList - added:  ${device}")
            }

            // remember kontakt beacons for the cloud configuration check
            if (kontaktIoApiKey != NO_KONTAKT_API_KEY && os == OS_KONTAKT_IO && mac != null && uniqueId != null && !checkForConfig.containsKey(deviceId))
            {
                checkForConfig[deviceId] = KontaktConfigCheck(deviceId, mac, uniqueId)
            }
        }
    }

    /**
     * get and tryGet come from SingletonHolder, and construction goes through the private
     * BleManager constructor.
     */
    companion object : SingletonHolder<BleManager, Context>(::BleManager)
    {
        private const val TAG = "com.renrivo.android.utilities.ble.BleManager"
        private const val TAG_KIO_CLOUD = "com.renrivo.android.utilities.ble.Kontaktio.Cloud"
        private const val TAG_SCAN = "com.renrivo.android.utilities.ble.BleManager.BleScan"

        /**
         * calculateDistance turns any estimate of this many metres or more into -1.
         */
        private const val MaxDistance = 250

        /**
         * This is a sentinel meaning no key was set. Permission checks, scheduling the config task
         * and queuing beacons for config checks are all skipped while the key still equals it.
         */
        private const val NO_KONTAKT_API_KEY = "noApiKey"
        private var kontaktIoApiKey = NO_KONTAKT_API_KEY

        /**
         * These strings are stored as the os of each device, and updateKontaktIOBeaconConfig
         * compares against OS_KONTAKT_IO.
         */
        const val OS_KONTAKT_IO = "kontakt"
        const val OS_IOS = "ios"
        const val OS_ANDROID = "android"
        const val OS_UNKNOWN = "n/a"

        const val SCAN_RESTART_TIMEOUT: Int = 1200000 // 20min
        const val CONFIG_CHECK_INTERVAL: Int = 900000 // 15min

        /**
         * A non-null key replaces the stored one before the instance is fetched. A null key leaves
         * the earlier key in place.
         */
        @JvmStatic fun get(context: Context, kontaktIoApiKey: String? = null): BleManager
        {
            kontaktIoApiKey?.let {
                this.kontaktIoApiKey = it
            }
            return getInstance(context)
        }

        /**
         * Unlike get, this returns null rather than failing. When construction failed and the
         * holder recorded an error, that error is logged and printed.
         */
        @JvmStatic fun tryGet(context: Context, kontaktIoApiKey: String? = null): BleManager?
        {
            kontaktIoApiKey?.let {
                this.kontaktIoApiKey = it
            }

            val instance = tryGetInstance(context)
            val error = this.initError
            if (instance == null && error != null)
            {
                Log.e(TAG, error)
                println("ERROR: ${error.message}")
                error.printStackTrace()
            }
            return instance
        }

        internal var nearbyHistoryTimeout = 60000    //60s
        internal var nearbyDeviceTimeout = 30000    //30s

        /**
         * Example: major 7 and minor 42 give "7:42". This same format is the key for Kontakt.io
         * beacons in nearbyDevices.
         */
        @JvmStatic fun formatDeviceId(major: Int, minor: Int): String
        {
            return "$major:$minor"
        }

        /**
         * The Nearby subscription matches any major and minor under the three tracked proximity
         * UUIDs, using BLE only. Results are delivered to NearbyBeaconService through a
         * PendingIntent and passed to the subscription on the main looper. Any earlier background
         * subscription is stopped first, so only the latest PendingIntent stays subscribed.
         */
        @JvmStatic fun startNearbyBackgroundScanning(context: Context, subscription: NearbySubscription)
        {
            val filter = MessageFilter.Builder()
                .includeIBeaconIds(UUIDs.getAirdentifyPersonIdBeaconProximityUUID_iOS(), null, null)
                .includeIBeaconIds(UUIDs.getAirdentifyPersonIdBeaconProximityUUID_android(), null, null)
                .includeIBeaconIds(UUIDs.getChaynsBeaconProximityUUID(), null, null)
                .build()
            val options = SubscribeOptions.Builder()
                .setStrategy(Strategy.BLE_ONLY)
                .setFilter(filter)
                .setCallback(object : SubscribeCallback()
                {
                })
                .build()

            val receiver = NearbySubscriptionReceiver(Handler(context.mainLooper))
            receiver.subscription = subscription
            NearbyBeaconService.setReceiver(receiver)

            if (backgroundScanPending != null)
            {
                stopNearbyBackgroundScanning(context)
            }

            // Request code 0 with FLAG_UPDATE_CURRENT makes every call refer to the same
            // PendingIntent.
            backgroundScanPending = PendingIntent.getService(
                context,
                0,
                Intent(context, NearbyBeaconService::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            Nearby.getMessagesClient(context).subscribe(backgroundScanPending!!, options)
        }

        /**
         * Calling this when nothing is subscribed does nothing. Otherwise it unsubscribes the
         * stored PendingIntent and clears it so a later start subscribes afresh.
         */
        @JvmStatic fun stopNearbyBackgroundScanning(context: Context)
        {
            if (backgroundScanPending != null)
            {
                Nearby.getMessagesClient(context).unsubscribe(backgroundScanPending!!)
                backgroundScanPending = null
            }
        }

        /**
         * A result is computed only when rssi and txPower are both negative, and otherwise -1 is
         * returned. Below a ratio of 1 the ratio is raised to the 10th power, and above it a power
         * curve is used. Example: rssi -70 and txPower -59 give a ratio of about 1.186 and a
         * distance of about 3.47 m. rssi -50 with the same txPower gives a ratio of about 0.847
         * and a distance of about 0.19 m. Results of MaxDistance or more become -1.
         */
        @JvmStatic fun calculateDistance(rssi: Int, txPower: Int): Double
        {
            var distance = -1.0
            if (rssi < 0 && txPower < 0)
            {
                val power = 1.0 * rssi / txPower
                distance = if (power < 1.0)
                {
                    Math.pow(power, 10.0)
                }
                else
                {
                    0.111 + 0.89976 * Math.pow(power, 7.7095)
                }
            }
            return if (distance < MaxDistance)
            {
                distance
            }
            else
            {
                -1.0
            }
        }

        /**
         * This maps RSSI linearly onto 0 to 100 in steps of 2. For example, -75 gives 50, -51
         * gives 98, -50 and stronger give 100, and -100 and weaker give 0.
         */
        @JvmStatic fun calculateRssiPercentage(rssi: Int): Int
        {
            return if (rssi < -50)
            {
                if (rssi <= -100) 0 else (rssi + 100) * 2
            }
            else
            {
                100
            }
        }

        /**
         * This holds the PendingIntent in use so that stopNearbyBackgroundScanning can unsubscribe
         * exactly the one that was subscribed.
         */
        private var backgroundScanPending: PendingIntent? = null
    }
}
