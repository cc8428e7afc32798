/*
 * Stand-in for the hybrid-app engine's call context, which is not served: the parameters of one
 * JavaScript call, module.NAME(params, callback), and the way back to its callback.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class UZModuleContext {

    /**
     * The JavaScript callback, callback(ret, err). delete tells that no more results follow.
     */
    public interface Callback {
        void onResult(JSONObject ret, JSONObject err, boolean delete);
    }

    private final JSONObject params;
    private final Callback callback;

    public UZModuleContext(JSONObject params, Callback callback) {
        this.params = params;
        this.callback = callback;
    }

    public int optInt(String name, int defaultValue) {
        return params.optInt(name, defaultValue);
    }

    public boolean optBoolean(String name, boolean defaultValue) {
        return params.optBoolean(name, defaultValue);
    }

    public String optString(String name) {
        return params.optString(name);
    }

    public void success(JSONObject ret, boolean delete) {
        callback.onResult(ret, null, delete);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        callback.onResult(ret, err, delete);
    }
}
