/*
 * Tests the JavaScript bridges GeneralCallsInterface and PaymentCallsInterface. FakeCallsWebview
 * stands in for the web view, and proxy factories record each call they get into the shared
 * m_calls list. chaynsCall parses the JSON, finds the action and calls the matching factory
 * method. It returns false, with no factory call and no URL, for unknown actions, non-object JSON
 * or bad parameters. After a call is recorded, the test fires its Callback and checks the
 * javascript: URL that the web view loads. That URL runs the page's callback only if it is a
 * function, and passes it retVal together with any addJSONParam.
 */
package com.Renrivo.android.chayns.calls;

import com.Renrivo.android.chayns.calls.action.general.PairFlicCall;
import com.Renrivo.android.chayns.calls.action.payment.GooglePayAvailableCall;
import com.Renrivo.android.chayns.calls.commands.General;
import com.Renrivo.android.chayns.calls.factories.BluetoothFactory;
import com.Renrivo.android.chayns.calls.factories.BleDevicesFactory;
import com.Renrivo.android.chayns.calls.factories.FlicFactory;
import com.Renrivo.android.chayns.calls.factories.GeoLocationFactory;
import com.Renrivo.android.chayns.calls.factories.LoginFactory;
import com.Renrivo.android.chayns.calls.factories.PaymentFactory;
import com.Renrivo.android.chayns.calls.factories.UIFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GeneralCallsInterfaceTest {

    private final FakeCallsWebview m_webView = new FakeCallsWebview();
    private final List<Object[]> m_calls = new ArrayList<>();

    /**
     * Wraps the factories in a ChaynsCalls; building the bridge registers it on the web view under
     * its NAME, as the tests check with assertSame.
     */
    private GeneralCallsInterface bridge(Object... factories) {
        return new GeneralCallsInterface(new ChaynsCalls(new ArrayList<>(Arrays.asList(factories))), m_webView);
    }

    @Test
    public void callReachesItsFactoryAndAnswersOnTheWebView() {
        // UIFactory records into a throwaway list, so m_calls holds only the Flic call.
        GeneralCallsInterface bridge = bridge(FakeCallsWebview.factory(UIFactory.class, new ArrayList<>(), false),
                FakeCallsWebview.factory(FlicFactory.class, m_calls, false));
        assertSame(bridge, m_webView.bridges.get(GeneralCallsInterface.NAME));

        assertTrue(bridge.chaynsCall(General.PAIR_FLIC.getValue(),
                "{\"actionId\":5,\"identifier\":\"abc\",\"overrideBehaviour\":1,\"clickType\":2,\"callback\":\"window.cb\",\"addJSONParam\":{\"id\":7}}"));

        assertEquals(1, m_calls.size());
        Object[] call = m_calls.get(0);
        // Entries 1 to 4 are actionId, identifier, overrideBehaviour and clickType from the JSON;
        // entry 5 is the Callback that is answered next.
        assertArrayEquals(new Object[]{"pairFlicButton", 5, "abc", 1, 2}, Arrays.copyOf(call, 5));
        // The result's null fields are left out of retVal, while false or zero values such as
        // errorCode 0 stay; addJSONParam is echoed next to retVal.
        FakeCallsWebview.answer(call, 5, new PairFlicCall.PairResult(true, 5, "abc", null, 0, null));
        assertEquals(Arrays.asList("javascript: if (typeof window.cb === 'function') { window.cb("
                + "{\"addJSONParam\":{\"id\":7},\"retVal\":{\"success\":true,\"actionId\":5,\"identifier\":\"abc\",\"errorCode\":0}}); }"), m_webView.urls);
    }

    @Test
    public void paymentCallReachesThePaymentFactory() {
        PaymentCallsInterface bridge = new PaymentCallsInterface(new ChaynsCalls(new ArrayList<>(Arrays.asList(
                FakeCallsWebview.factory(PaymentFactory.class, m_calls, false)))), m_webView);
        assertSame(bridge, m_webView.bridges.get(PaymentCallsInterface.NAME));

        // The Callback is the first argument here, so it sits at index 1 of the recorded call.
        assertTrue(bridge.chaynsCall(PaymentCallsInterface.GOOGLE_PAY_AVAILABLE, "{\"callback\":\"cb\"}"));
        assertEquals("isGooglePayAvailable", m_calls.get(0)[0]);
        FakeCallsWebview.answer(m_calls.get(0), 1, new GooglePayAvailableCall.GooglePayAvailableResponse(true));
        assertEquals("javascript: if (typeof cb === 'function') { cb({\"retVal\":{\"available\":true}}); }", m_webView.urls.get(0));

        // Action 1 is not a payment action, so the call is refused and no second factory call is
        // recorded.
        assertFalse(bridge.chaynsCall(1, "{\"callback\":\"cb\"}"));
        assertEquals(1, m_calls.size());
    }

    @Test
    public void callLackingARequiredKeyIsRefused() {
        GeneralCallsInterface bridge = bridge(FakeCallsWebview.factory(FlicFactory.class, m_calls, false),
                FakeCallsWebview.factory(UIFactory.class, m_calls, false),
                FakeCallsWebview.factory(BleDevicesFactory.class, m_calls, false));

        // no callback; a null callback; a required primitive missing; a value of the wrong type
        assertFalse(bridge.chaynsCall(General.PAIR_FLIC.getValue(), "{\"actionId\":5}"));
        // None of these malformed calls may reach a factory or write a URL; this is checked after
        // the last of them.
        assertFalse(bridge.chaynsCall(General.PAIR_FLIC.getValue(), "{\"callback\":null}"));
        assertFalse(bridge.chaynsCall(General.CHECK_GEO_PERMISSION.getValue(), "{\"callback\":\"cb\"}"));
        assertFalse(bridge.chaynsCall(General.PAIR_FLIC.getValue(), "{\"actionId\":\"five\",\"callback\":\"cb\"}"));
        // @JSONOptionalRequired: may be left out, but not given as null
        String ride = "{\"address\":\"AA:BB\",\"doStateUpdates\":true,\"callback\":\"cb\"";
        assertFalse(bridge.chaynsCall(General.SEND_RIDE_DEVICE_ACTION.getValue(), ride + ",\"rideDeviceActions\":null}"));
        assertEquals(0, m_calls.size());
        assertTrue(m_webView.urls.isEmpty());

        // The same ride call without the key passes, and the factory gets null for it as its third
        // argument.
        assertTrue(bridge.chaynsCall(General.SEND_RIDE_DEVICE_ACTION.getValue(), ride + "}"));
        assertArrayEquals(new Object[]{"sendRideDeviceAction", "AA:BB", true, null}, Arrays.copyOf(m_calls.get(0), 4));
    }

    @Test
    public void unknownActionIsRefused() {
        GeneralCallsInterface bridge = bridge(FakeCallsWebview.factory(UIFactory.class, m_calls, false));

        // The EMPTY action, an unknown number and a JSON array in place of an object are all
        // refused.
        assertFalse(bridge.chaynsCall(General.EMPTY.getValue(), "{}"));
        assertFalse(bridge.chaynsCall(999, "{}"));
        assertFalse(bridge.chaynsCall(General.CHECK_GEO_PERMISSION.getValue(), "[true]"));
        assertEquals(0, m_calls.size());
    }

    @Test
    public void questionsGoToTheFactoryOfTheirInterfaceOrAnswerNo() {
        // A BluetoothFactory proxy that answers true gives enabled:true; with only a FlicFactory,
        // no factory is called and the answer is false, hence one recorded call but two URLs.
        assertTrue(bridge(FakeCallsWebview.factory(BluetoothFactory.class, m_calls, true))
                .chaynsCall(General.BLUETOOTH_ENABLED.getValue(), "{\"callback\":\"cb\"}"));
        assertTrue(bridge(FakeCallsWebview.factory(FlicFactory.class, m_calls, true))
                .chaynsCall(General.BLUETOOTH_ENABLED.getValue(), "{\"callback\":\"cb\"}"));

        assertEquals(1, m_calls.size());
        assertEquals(Arrays.asList("javascript: if (typeof cb === 'function') { cb({\"retVal\":{\"enabled\":true}}); }",
                "javascript: if (typeof cb === 'function') { cb({\"retVal\":{\"enabled\":false}}); }"), m_webView.urls);
    }

    @Test
    public void tobitLoginOfALoggedInUserAsksFacebookOnlyWhenPermissionsAreAsked() {
        GeneralCallsInterface bridge = bridge(FakeCallsWebview.factory(LoginFactory.class, m_calls, true));

        // The proxy answers true to every boolean question, so the user counts as logged in and,
        // with no fbPermissions, loginState 3 comes back at once.
        assertTrue(bridge.chaynsCall(General.TOBIT_LOGIN.getValue(), "{\"callback\":\"cb\"}"));
        assertEquals(List.of("javascript: if (typeof cb === 'function') { cb({\"retVal\":{\"loginState\":3}}); }"), m_webView.urls);
        // Drops the is-queries so that only other calls remain; none should be left.
        m_calls.removeIf(call -> ((String) call[0]).startsWith("is"));
        assertTrue(m_calls.isEmpty());

        // one answer, from Facebook's; none (null) is a cancel
        m_webView.urls.clear();
        // With fbPermissions the bridge calls requestPermissions; answering its Callback (argument
        // index 3) with null gives loginState 2.
        assertTrue(bridge.chaynsCall(General.TOBIT_LOGIN.getValue(), "{\"fbPermissions\":[\"email\"],\"callback\":\"cb\"}"));
        m_calls.removeIf(call -> ((String) call[0]).startsWith("is"));
        assertEquals("requestPermissions", m_calls.get(0)[0]);
        FakeCallsWebview.answer(m_calls.get(0), 3, null);
        assertEquals(List.of("javascript: if (typeof cb === 'function') { cb({\"retVal\":{\"loginState\":2}}); }"), m_webView.urls);
    }

    @Test
    public void geoLocationCallWithoutCallbackRemovesTheListener() {
        GeneralCallsInterface bridge = bridge(FakeCallsWebview.factory(GeoLocationFactory.class, m_calls, false));

        // permanent false with no callback only unregisters the listener; nothing is answered to
        // the page.
        assertTrue(bridge.chaynsCall(General.REQUEST_GEO_LOCATION.getValue(), "{\"permanent\":false}"));
        assertEquals(1, m_calls.size());
        assertEquals("unregisterGeoLocationChange", m_calls.get(0)[0]);
        assertTrue(m_webView.urls.isEmpty());
    }
}
