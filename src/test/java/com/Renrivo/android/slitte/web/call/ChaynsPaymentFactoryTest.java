/*
 * Checks that the Google Pay availability call, sent through the page's payment interface, answers
 * the value of the static flag in ChaynsPaymentFactory: false by default, true after
 * setGooglePayAvailable(true).
 */
package com.Renrivo.android.slitte.web.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.Renrivo.android.chayns.calls.PaymentCallsInterface;
import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.TappPage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The Google Pay call from the page of the started app's tapp: billing is not rebuilt, it answers unavailable. */
@RunWith(RobolectricTestRunner.class)
public class ChaynsPaymentFactoryTest {

    @Rule
    public final AppReset reset = new AppReset();

    @Test
    public void googlePayAvailableCallAnswersUnavailable() throws Exception {
        try (TappPage page = TappPage.start()) {
            assertTrue(page.payment(PaymentCallsInterface.GOOGLE_PAY_AVAILABLE, "{'callback':'cb'}"));
            // answers lists only what arrived since the previous read, so the second check sees
            // only the new answer.
            assertEquals(List.of("{\"available\":false}"), page.answers("cb"));
            try {
                ChaynsPaymentFactory.setGooglePayAvailable(true);
                page.payment(PaymentCallsInterface.GOOGLE_PAY_AVAILABLE, "{'callback':'cb'}");
                assertEquals(List.of("{\"available\":true}"), page.answers("cb"));
            } finally {
                ChaynsPaymentFactory.setGooglePayAvailable(false);
            }
        }
    }
}
