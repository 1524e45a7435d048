/*
 * Pairs or unpairs a Flic button through the call interface, as the unpair flag chooses. The
 * page's callback is answered with a PairResult or an UnpairResult once the interface reports
 * back. Both paths pass actionId, identifier and clickType; only pairing also passes
 * overrideBehaviour. PairResult turns the org.json button array into a Gson JsonElement, so the
 * answer holds a Gson tree.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.json.JSONArray;

/**
 * Pairs a Flic button (the one with identifier, or the next one found) with the repeated action actionId, or
 * removes it again (unpair).
 */
public class PairFlicCall extends BaseChaynsCall {

    private Integer actionId;
    private String identifier;
    /**
     * Boxed, like actionId and clickType, so null can be passed to the interface unchanged.
     */
    private Integer overrideBehaviour;
    private Integer clickType;
    private boolean unpair;
    @JSONRequired
    private String callback;

    @Override
    public void call(final BaseCallsInterface bci) {
        // A primitive boolean, so unless unpair is set the call pairs.
        if (unpair) {
            bci.getCallInterface().unpairFlicButton(actionId, identifier, clickType, new Callback<UnpairResult>() {
                @Override
                public void callback(UnpairResult data) {
                    injectJavascript(bci, callback, data);
                }
            });
        } else {
            bci.getCallInterface().pairFlicButton(actionId, identifier, overrideBehaviour, clickType, new Callback<PairResult>() {
                @Override
                public void callback(PairResult data) {
                    injectJavascript(bci, callback, data);
                }
            });
        }
    }

    public static class PairResult {
        private boolean success;
        private Integer actionId;
        private String identifier;
        private JsonElement buttons;
        private int errorCode;
        private String errorMessage;

        public PairResult(boolean success, Integer actionId, String identifier, JSONArray buttons, int errorCode, String errorMessage) {
            this.success = success;
            this.actionId = actionId;
            this.identifier = identifier;
            // The org.json array is written out as text and parsed again with JsonParser; a null
            // array stays null.
            this.buttons = buttons != null ? JsonParser.parseString(buttons.toString()) : null;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }
    }

    public static class UnpairResult {
        private boolean success;
        private String identifier;

        public UnpairResult(boolean success, String identifier) {
            this.success = success;
            this.identifier = identifier;
        }
    }
}
