package com.Renrivo.android.slitte.manager;

/**
 * Controller of the OTA keys (OTA calls of the standard flavour); the app only holds a reference to it
 * (SlitteApp), and no call asks anything of it.
 */
public class OtaKeyController {
}
