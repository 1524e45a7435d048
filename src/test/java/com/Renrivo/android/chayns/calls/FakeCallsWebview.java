package com.Renrivo.android.chayns.calls;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.data.ICallsWebview;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper: a web view that runs what is posted at once and keeps the URLs it loads and the bridges added to it;
 * {@link #factory} makes a factory that keeps the calls it gets.
 */
class FakeCallsWebview implements ICallsWebview {

    final List<String> urls = new ArrayList<>();
    final Map<String, Object> bridges = new HashMap<>();

    @Override
    public void loadUrl(String url) {
        urls.add(url);
    }

    @Override
    public boolean post(Runnable action) {
        // Runs the action at once on the caller's thread, so answers are in urls before chaynsCall
        // returns.
        action.run();
        return true;
    }

    @Override
    public void addJavascriptInterface(Object object, String name) {
        bridges.put(name, object);
    }

    /**
     * A factory implementing the interface type: each call adds {method name, args...} to calls; it answers
     * booleans with answer.
     */
    static <T> T factory(Class<T> type, List<Object[]> calls, boolean answer) {
        // A dynamic proxy implements any factory interface and records each call as {method name,
        // args...}. A call without arguments gets args as null, hence the checks.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Object[] call = new Object[1 + (args != null ? args.length : 0)];
            call[0] = method.getName();
            if (args != null) {
                System.arraycopy(args, 0, call, 1, args.length);
            }
            calls.add(call);
            // Boolean methods get answer and every other method gets null. A method returning
            // another primitive would throw when the null is unboxed.
            return method.getReturnType() == boolean.class ? answer : null;
        }));
    }

    /**
     * Index 0 holds the method name, so argument n sits at n + 1. The value there must be a
     * Callback.
     */
    @SuppressWarnings("unchecked")
    static <T> void answer(Object[] call, int index, T result) {
        ((Callback<T>) call[index]).callback(result);
    }
}
