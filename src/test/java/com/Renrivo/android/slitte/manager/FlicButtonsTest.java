/*
 * Exercises the Flic button manager both from a page on the main screen and through direct calls.
 * The first test pairs a bonded button with call 154 and lists it with 155. It then boots the
 * keep-alive service, fires a single click through the manager's registered listener and unpairs;
 * the page only sees the manager's identifier for the button's UUID. The second test records raw
 * result objects as JSON to check the failure cases. It then checks that activating the known
 * buttons again leaves one listener per button.
 */
package com.Renrivo.android.slitte.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.Renrivo.android.slitte.AppHost;
import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.PageCalls;
import com.Renrivo.android.slitte.service.FlicService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.flic.poiclib.FlicButton;
import io.flic.poiclib.FlicManager;
import stubs.server.BackendServer;

/** The Flic buttons from the page of the main screen (chayns calls PAIR_FLIC 154, LIST_FLIC 155) and a click. */
@RunWith(RobolectricTestRunner.class)
public class FlicButtonsTest {

    @Rule
    public final AppReset reset = new AppReset();

    /**
     * The Robolectric application shared by the helper and both tests for permissions, system
     * services and the boot receiver.
     */
    private final Application m_app = RuntimeEnvironment.getApplication();

    /** Bluetooth on, with a Flic button bonded to the phone (the stand-in's scan wizard pairs it). */
    private void flicBonded() {
        // Grants BLUETOOTH_CONNECT before the adapter is touched, as Android 12 and later require
        // it for bonded devices and device names.
        shadowOf(m_app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) m_app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // Exactly one device is bonded, so getKnownButtons().get(0) in both tests finds this
        // button after pairing.
        BluetoothDevice flic = adapter.getRemoteDevice("80:E4:DA:70:00:01");
        shadowOf(flic).setName("Flic 1");
        shadowOf(adapter).setBondedDevices(Collections.singleton(flic));
    }

    @Test
    public void pairListClickAndUnpairFromThePage() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            PageCalls.login("anna.berg@example.org", "Sommer-2024");
            flicBonded();
            AppHost host = new AppHost();
            PageCalls page = new PageCalls(host.start(host.launcherIntent()));

            // Pairs with action 2 on click type 0; the answer carries the new identifier and the
            // whole button list, so the expected JSON is built only after the identifier is read
            // from the manager.
            String paired = page.answer(154, "{\"actionId\":2,\"overrideBehaviour\":0,\"clickType\":0}");
            FlicButton button = FlicManager.getManager().getKnownButtons().get(0);
            String id = ChanysFlicManager.getInstance().getIdentifierForFlicButton(button.getButtonUuid());
            assertEquals("{\"success\":true,\"actionId\":2,\"identifier\":\"" + id + "\",\"buttons\":[{\"identifier\":\"" + id
                    + "\",\"actionId\":2,\"clickType\":0,\"overrideBehaviour\":0}],\"errorCode\":0}", paired);
            // Listing returns identifiers only, without action, click type or override.
            assertEquals("{\"buttons\":[{\"identifier\":\"" + id + "\"}]}", page.answer(155, "{}"));

            // with a button paired, the keep-alive service comes after a reboot, in the foreground with a channel
            new FlicService.BootUpReceiver().onReceive(m_app, new Intent(Intent.ACTION_BOOT_COMPLETED));
            // The boot receiver starts the service asynchronously; settle lets it come up before
            // its notification is looked up.
            host.settle();
            android.app.NotificationManager nm = m_app.getSystemService(android.app.NotificationManager.class);
            // Looks up the keep-alive notification by its fixed id; a notification on API 26 and
            // later needs its channel to exist.
            Notification keepAlive = shadowOf(nm).getNotification(12388);
            assertNotNull(nm.getNotificationChannel(keepAlive.getChannelId()));

            // a single click executes the registered action: the phone vibrates
            ChanysFlicManager.getInstance().listeners.get(button).onButtonSingleOrDoubleClickOrHold(button, false, 0, true, false, false);
            ShadowVibrator vibrator = shadowOf((Vibrator) m_app.getSystemService(Context.VIBRATOR_SERVICE));
            // The action runs off the calling thread, so the test waits until vibration starts;
            // action 2 vibrates with no delay and then 400 ms on.
            PageCalls.waitFor(vibrator::isVibrating);
            assertArrayEquals(new long[]{0, 400}, vibrator.getPattern());

            // Unpairing answers with success and echoes the identifier that was sent.
            assertEquals("{\"success\":true,\"identifier\":\"" + id + "\"}",
                    page.answer(154, "{\"unpair\":true,\"identifier\":\"" + id + "\",\"clickType\":0}"));
        }
    }

    @Test
    public void pairingFailsForAnUnknownButtonWithoutBluetoothAndWithoutTheServer() throws Exception {
        // Synchronized because the pairing callbacks may run on other threads while the test polls
        // the list's size.
        List<String> results = Collections.synchronizedList(new ArrayList<>());
        // HTML escaping is off so characters such as the apostrophe in "Can't" stay literal and
        // match the expected strings.
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        ChanysFlicManager flic = ChanysFlicManager.getInstance();
        // Three calls fail before Bluetooth is set up: pairing an unknown identifier, unpairing
        // it, and pairing a new button while Bluetooth is off.
        flic.pairButton(2, "0123abc", 0, 0, r -> results.add(gson.toJson(r)));
        flic.unpairButton(2, "0123abc", 0, r -> results.add(gson.toJson(r)));
        flic.pairButton(2, null, 0, 0, r -> results.add(gson.toJson(r)));
        // Waits for all three answers; the order asserted below relies on them arriving in call
        // order.
        PageCalls.waitFor(() -> results.size() == 3);

        flicBonded();
        // With a bonded button but no backend server running, the fourth answer carries an
        // identifier yet reports success false with errorCode 0.
        flic.pairButton(2, null, 0, 0, r -> results.add(gson.toJson(r)));
        PageCalls.waitFor(() -> results.size() == 4);
        FlicButton button = FlicManager.getManager().getKnownButtons().get(0);
        assertEquals(Arrays.asList(
                "{\"success\":false,\"actionId\":2,\"errorCode\":-408,\"errorMessage\":\"Can't find button with identifier on device\"}",
                "{\"success\":false,\"identifier\":\"0123abc\"}",
                "{\"success\":false,\"actionId\":2,\"errorCode\":1,\"errorMessage\":\"BLUETOOTH_OFF\"}",
                // no answer from the server is no success
                "{\"success\":false,\"actionId\":2,\"identifier\":\"" + flic.getIdentifierForFlicButton(button.getButtonUuid()) + "\",\"errorCode\":0}"),
                results);

        // the app's start activates the known buttons again: still one listener, one execution per click
        flic.connectAndActivateButtons();
        // Reads the button's private listener list by reflection; only its size shows that the
        // second activation reused the existing listener.
        Field listeners = FlicButton.class.getDeclaredField("m_listeners");
        listeners.setAccessible(true);
        assertEquals(1, ((List<?>) listeners.get(button)).size());
    }
}
