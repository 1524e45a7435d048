package com.renrivo.android.utilities.ble

import java.util.UUID

// The UUIDs of the Airdentify iBeacons and of the ride device, all in this file. The values are fixed here
// (the first commit has none); the GATT ones of the Bluetooth SIG are the standard ones.

/** Proximity UUID of the chayns (Kontakt.io) beacons. */
val chaynsBeaconProximityUUID: UUID = UUID.fromString("6a3c0e5d-2b7f-4d41-9c1e-3f5a8b2d7e10")

/** Proximity UUID of the person id iBeacons sent by the iOS app. */
val airdentifyPersonIdBeaconProximityUUID_iOS: UUID = UUID.fromString("6a3c0e5d-2b7f-4d41-9c1e-3f5a8b2d7e11")

/** Proximity UUID of the person id iBeacons sent by this app. */
val airdentifyPersonIdBeaconProximityUUID_android: UUID = UUID.fromString("6a3c0e5d-2b7f-4d41-9c1e-3f5a8b2d7e12")

/**
 * Getter functions for Java callers; they return the top-level values above.
 */
object UUIDs
{
    fun getChaynsBeaconProximityUUID(): UUID = chaynsBeaconProximityUUID
    fun getAirdentifyPersonIdBeaconProximityUUID_iOS(): UUID = airdentifyPersonIdBeaconProximityUUID_iOS
    fun getAirdentifyPersonIdBeaconProximityUUID_android(): UUID = airdentifyPersonIdBeaconProximityUUID_android

    // Standard Bluetooth SIG ids in the base UUID. 0x2902 is the client characteristic
    // configuration descriptor, written to turn notifications on.
    val bleClientCharacteristicConfigUUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    // The standard battery service 0x180F, with its battery level characteristic 0x2A19 (one byte,
    // 0..100).
    val bleBatteryService: UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
    val bleBatteryChrPercentage: UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")

    // ride device (Melex 378): advertised services, telemetry service and its characteristics
    val bleRideAdvMelex378: UUID = UUID.fromString("9e1f0378-0000-4a6b-8c2d-5e7f10203040")
    // The ride ids share everything except their second group, which tells them apart.
    val bleRideAdvMelex378Bat: UUID = UUID.fromString("9e1f0378-0001-4a6b-8c2d-5e7f10203040")
    val bleRideSvcTelemetry: UUID = UUID.fromString("9e1f0378-0100-4a6b-8c2d-5e7f10203040")
    val bleRideChrSpeed: UUID = UUID.fromString("9e1f0378-0101-4a6b-8c2d-5e7f10203040")
    val bleRideChrPower: UUID = UUID.fromString("9e1f0378-0102-4a6b-8c2d-5e7f10203040")
    val bleRideChrDrive: UUID = UUID.fromString("9e1f0378-0103-4a6b-8c2d-5e7f10203040")
    val bleRideChrAux: UUID = UUID.fromString("9e1f0378-0104-4a6b-8c2d-5e7f10203040")
    val bleRideChrOdo: UUID = UUID.fromString("9e1f0378-0105-4a6b-8c2d-5e7f10203040")
    val bleRideChrIndicators: UUID = UUID.fromString("9e1f0378-0106-4a6b-8c2d-5e7f10203040")
    val bleRideChrBatVoltage: UUID = UUID.fromString("9e1f0378-0107-4a6b-8c2d-5e7f10203040")
}
