/*
 * Wraps a list of SubTapp objects. The list is stored and returned, not copied, so changes by the
 * sender or a receiver show through to both.
 */
package com.Renrivo.android.slitte.events;

import com.Renrivo.android.slitte.data.model.SubTapp;

import java.util.ArrayList;

public class OnSubTappChanged {
    private final ArrayList<SubTapp> m_subTapps;

    public OnSubTappChanged(ArrayList<SubTapp> subTapps) {
        m_subTapps = subTapps;
    }

    public ArrayList<SubTapp> getSubTapps() {
        return m_subTapps;
    }
}
