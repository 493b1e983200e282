/*
 * Turns analytics events into breadcrumb strings for a registered BreadcrumbHandler. onEvent
 * serialises the event name and bundle to JSON and hands the handler "$A$:" followed by that text.
 * registerBreadcrumbHandler must run first, because events that arrive earlier go nowhere.
 */
package analytics.breadcrumbs;

import android.os.Bundle;

import com.google.firebase.crashlytics.internal.Logger;
import com.google.firebase.crashlytics.internal.breadcrumbs.BreadcrumbHandler;
import com.google.firebase.crashlytics.internal.breadcrumbs.BreadcrumbSource;

import org.json.JSONException;
import org.json.JSONObject;

public class BreadcrumbAnalyticsListener implements AnalyticsListener, BreadcrumbSource {
    private BreadcrumbHandler breadcrumbHandler;

    /**
     * Copies every bundle key into a parameters object and wraps it with the name. For example,
     * name "login" with bundle key "method" gives an object with a "name" field of "login" and a
     * "parameters" field holding method.
     */
    private static String serializeEvent(String name, Bundle bundle) throws JSONException {
        JSONObject event = new JSONObject();
        JSONObject parameters = new JSONObject();
        for (String key : bundle.keySet()) {
            parameters.put(key, bundle.get(key));
        }
        event.put("name", name);
        event.put("parameters", parameters);
        return event.toString();
    }

    @Override
    public void registerBreadcrumbHandler(BreadcrumbHandler handler) {
        this.breadcrumbHandler = handler;
        Logger.getLogger().d("Registered Firebase Analytics event receiver for breadcrumbs");
    }

    @Override
    public void onEvent(String name, Bundle bundle) {
        // Reads the field once, so the null check and the call use the same handler.
        BreadcrumbHandler handler = this.breadcrumbHandler;
        // Events arriving before a handler is registered are dropped.
        if (handler == null) {
            return;
        }
        try {
            handler.handleBreadcrumb("$A$:" + serializeEvent(name, bundle));
        } catch (JSONException unused) {
            Logger.getLogger().w("Unable to serialize Firebase Analytics event to breadcrumb.");
        }
    }
}
