/*
 * Turns each received intent into one BROADCAST event for the web layer. The event carries the
 * receiver's name, the intent's action, its data string and its extras as a JSON object.
 */
package mobi.oneway.sdk.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import mobi.oneway.sdk.common.result.ApiResult;
import mobi.oneway.sdk.common.types.ActionType;
import mobi.oneway.sdk.webview.EventReporter;

/**
 * Reports each broadcast it receives to the web layer under the listener's name.
 */
public class BroadcastEventReceiver extends BroadcastReceiver {

    public enum BroadcastEvent {
        ACTION
    }

    private final String name;

    public BroadcastEventReceiver(String name) {
        this.name = name;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        JSONObject extras = new JSONObject();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Each extra is converted on its own, so one that JSON rejects is dropped and the rest
            // still go out.
            for (String key : bundle.keySet()) {
                try {
                    extras.put(key, ApiResult.toJsonValue(bundle.get(key)));
                } catch (JSONException ignored) {
                }
            }
        }
        // An intent without extras sends an empty object rather than null.
        EventReporter.report(ActionType.BROADCAST, BroadcastEvent.ACTION, name, intent.getAction(), intent.getDataString(), extras);
    }
}
