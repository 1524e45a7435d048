/*
 * Selects a tapp through the call interface by the first identifier that is set, in the order id,
 * internal name, show name, position, and passes any parameters along as one string.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

import java.util.ArrayList;

public class SelectTappCall extends BaseChaynsCall
{
    private int id = -1;
    private int position = -1;
    private String internalName;
    private String showName;
    private ArrayList<String> params;

    @Override
    public void call(BaseCallsInterface bci)
    {
        String paramsString = null;
        if (params != null && params.size() > 0) {
            paramsString = "";
            for (int i = 0; i < params.size(); i++) {
                // Joins entries with "&", so ["a=1", "b=2"] becomes "a=1&b=2"; with no entries
                // paramsString stays null, not empty.
                paramsString += (i != 0 ? "&" : "") + params.get(i);
            }
        }

        // Besides non-negative ids, -2 also selects by id; the default -1 falls through, and if
        // nothing is set no call is made.
        if (id > -1 || id == -2) {
            bci.getCallInterface().selectTappById(id, paramsString);
        } else if (internalName != null) {
            bci.getCallInterface().selectTappByName(internalName, paramsString);
        } else if (showName != null) {
            bci.getCallInterface().selectTappByShowName(showName, paramsString);
        } else if (position > -1) {
            bci.getCallInterface().selectTappByPositition(position, paramsString);
        }
    }
}
