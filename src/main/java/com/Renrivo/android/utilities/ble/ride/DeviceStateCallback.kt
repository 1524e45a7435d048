package com.renrivo.android.utilities.ble.ride

/** Telemetry of the connected ride device ([RideManager.registerStateCallback]). */
interface DeviceStateCallback
{
    // The speed arrives as one signed byte, -128..127.
    fun onSpeedChange(speed: Byte)
    fun onPowerStateChange(on: Boolean)
    fun onDriveStateChange(state: DriveState)
    fun onAuxStateChanged(parkingLight: Boolean, lowBeam: Boolean, limit: Boolean, heater: Boolean, hazard: Boolean)
    // All three distances are in meters.
    fun onOdometerChanged(traveledMeters: Int, odoMeters: Int, tripMeters: Int)

    /** -1 where a value is not known yet */
    fun onBatteryStateChanged(voltage: Int, percentage: Int)
    fun onIndicatorChanged(brakeFluid: Boolean, turnRight: Boolean, turnLeft: Boolean, highBeam: Boolean, lowBeam: Boolean, handbrake: Boolean, motorTemp: Boolean)
}
