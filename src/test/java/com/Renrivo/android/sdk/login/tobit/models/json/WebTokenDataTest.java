/*
 * Checks that WebTokenData reads a token's JSON claims whether the keys start in lower or upper
 * case, and reports which case it found. A name comes from a first-name or a last-name claim. A
 * non-numeric user id reads as 0 and a JSON null as null.
 */
package com.Renrivo.android.sdk.login.tobit.models.json;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WebTokenDataTest {

    @Test
    public void claimsAreReadInEitherCase() throws Exception {
        WebTokenData lower = new WebTokenData(new JSONObject(
                "{\"firstName\":\"Jonas\",\"personId\":\"132-58772\",\"tobitUserId\":1587720,\"facebookUserId\":null}"));
        assertFalse(lower.isUpperCase());
        assertEquals("Jonas", lower.getName());
        assertEquals("132-58772", lower.getPersonID());
        assertEquals(1587720, lower.getTobitUserID());
        // A JSON null in the claims gives a Java null, not the text "null".
        assertNull(lower.getFacebookUserID());

        WebTokenData upper = new WebTokenData(new JSONObject("{\"LastName\":\"Berg\",\"TobitUserID\":\"x\"}"));
        assertTrue(upper.isUpperCase());
        assertEquals("Berg", upper.getName());
        // The user id "x" is not a number, so the getter returns 0 and does not throw.
        assertEquals(0, upper.getTobitUserID());
    }
}
