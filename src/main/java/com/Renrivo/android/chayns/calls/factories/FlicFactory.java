/*
 * Declares the operations for pairing, unpairing and listing flic buttons; each hands its outcome
 * to a Callback typed with a result class nested in PairFlicCall or ListFlicCall.
 */
package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.general.ListFlicCall;
import com.Renrivo.android.chayns.calls.action.general.PairFlicCall;
import com.Renrivo.android.chayns.calls.data.Callback;

public interface FlicFactory {

    void pairFlicButton(Integer timeout, String deeplink, Integer advancedMode, Integer useDeepLink, Callback<PairFlicCall.PairResult> callback);

    void unpairFlicButton(Integer timeout, String deeplink, Integer advancedMode, Callback<PairFlicCall.UnpairResult> result);

    void listFlicButton(Callback<ListFlicCall.ListFlicResult> callback);
}
