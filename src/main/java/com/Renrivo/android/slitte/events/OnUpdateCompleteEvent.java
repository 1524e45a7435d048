/*
 * Reports the end of an update as a Globals.eDataTypes value naming which data was updated, plus
 * whether it succeeded. Both values are final and set only by the constructor.
 */
package com.Renrivo.android.slitte.events;

import com.Renrivo.android.slitte.Globals;

public class OnUpdateCompleteEvent {
    private final Globals.eDataTypes m_dataType;
    private final boolean m_success;

    public OnUpdateCompleteEvent(Globals.eDataTypes dataType, boolean success) {
        m_dataType = dataType;
        m_success = success;
    }

    public Globals.eDataTypes getDataType() {
        return m_dataType;
    }

    public boolean isSuccess() {
        return m_success;
    }
}
