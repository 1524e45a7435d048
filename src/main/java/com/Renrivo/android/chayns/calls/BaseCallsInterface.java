package com.Renrivo.android.chayns.calls;

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONOptionalRequired;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.ICallsWebview;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.ToNumberPolicy;
import com.renrivo.utilities.logger.Log;

import java.lang.reflect.Field;

/**
 * Base of the chayns call bridges: turns a call's JSON into its call class and runs it with the factories of
 * {@link ChaynsCalls}; the call answers on {@link #getWebView()}.
 */
public abstract class BaseCallsInterface {

    private static final String TAG = "BaseCallsInterface";

    // numbers of the page's JSON (e.g. addJSONParam, which is echoed back) keep their form
    private final Gson m_gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER).create();
    private final ChaynsCalls m_callInterface;
    private final ICallsWebview m_webView;

    protected BaseCallsInterface(ChaynsCalls callInterface, ICallsWebview webView) {
        m_callInterface = callInterface;
        m_webView = webView;
    }

    public ICallsWebview getWebView() {
        return m_webView;
    }

    public ChaynsCalls getCallInterface() {
        return m_callInterface;
    }

    public String getJSONString(Object object) {
        return m_gson.toJson(object);
    }

    /**
     * Fills a call of this type from json and runs it on the web view's thread.
     *
     * @return false if the call is refused: unknown type, no JSON object, a required key missing, or a value of the
     * wrong type
     */
    protected boolean runCall(Class<? extends BaseChaynsCall> type, String json) {
        if (type == null) {
            Log.w(TAG, "unknown chayns call");
            return false;
        }
        final BaseChaynsCall call;
        try {
            // Null or blank JSON becomes an empty object so that required fields are still
            // checked. Malformed JSON or a non-object value throws, and the call is refused below.
            JsonObject object = json == null || json.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(json).getAsJsonObject();
            // Required keys are checked on the raw JSON before Gson fills the call, because
            // afterwards an absent key and an explicit null look the same.
            String missing = getMissingKey(type, object);
            if (missing != null) {
                Log.w(TAG, type.getSimpleName() + " refused: " + missing + " is required");
                return false;
            }
            call = m_gson.fromJson(object, type);
        } catch (RuntimeException e) {
            Log.w(TAG, e, type.getSimpleName() + " refused");
            return false;
        }
        // The call runs later on the web view's thread, so true only means the call was accepted.
        // Exceptions thrown by the call itself are not caught here.
        m_webView.post(new Runnable() {
            @Override
            public void run() {
                call.call(BaseCallsInterface.this);
            }
        });
        return true;
    }

    /**
     * Returns the Java name of the first offending field, searching superclasses too. With
     * JSONRequired the key must be present and non-null. With JSONOptionalRequired the key may be
     * absent but must not be null. Keys are matched by field name, not by any Gson serialized
     * name.
     */
    private static String getMissingKey(Class<?> type, JsonObject object) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                JsonElement value = object.get(field.getName());
                boolean isNull = value == null || value.isJsonNull();
                if (field.isAnnotationPresent(JSONRequired.class) && isNull
                        || field.isAnnotationPresent(JSONOptionalRequired.class) && value != null && isNull) {
                    return field.getName();
                }
            }
        }
        return null;
    }
}
