/*
 * Checks how a tap event built from a value of no known kind exposes that value: a number string
 * is read as tapp ID and position, while a word keeps its text and leaves the tapp ID at 0.
 */
package com.Renrivo.android.slitte.events;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class OnSelectTapEventTest {

    @Test
    public void aValueOfUnknownKindIsTriedAsIdNameTextAndPosition() {
        OnSelectTapEvent byNumber = new OnSelectTapEvent("412464", "a=1");
        assertEquals(OnSelectTapEvent.TapEventType.UNKNOWN, byNumber.getType());
        assertEquals(412464, byNumber.getTappID());
        assertEquals(412464, byNumber.getPosition());
        assertEquals("412464", byNumber.getName());
        assertEquals("a=1", byNumber.getParams());

        OnSelectTapEvent byName = new OnSelectTapEvent("Chat", null);
        assertEquals("Chat", byName.getText());
        assertEquals(0, byName.getTappID());
    }
}
