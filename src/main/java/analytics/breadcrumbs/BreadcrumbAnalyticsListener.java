package analytics.breadcrumbs;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class BreadcrumbAnalyticsListener implements AnalyticsListener, e2.b_2 {
    private e2.a_2 breadcrumbLogger;

    /**
     * Each Bundle entry becomes a JSON parameter; values JSONObject cannot take raise
     * JSONException.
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
    public void a(e2.a_2 logger) {
        this.breadcrumbLogger = logger;
        c2.f_2.f().b("Registered Firebase Analytics event receiver for breadcrumbs");
    }

    @Override
    public void onEvent(String name, Bundle bundle) {
        e2.a_2 logger = this.breadcrumbLogger;
        // Events arriving before a logger is registered through a() are dropped.
        if (logger == null) {
            return;
        }
        try {
            // The "$A$:" prefix marks this breadcrumb as an analytics event.
            logger.a("$A$:" + serializeEvent(name, bundle));
        } catch (JSONException unused) {
            c2.f_2.f().k("Unable to serialize Firebase Analytics event to breadcrumb.");
        }
    }
}
