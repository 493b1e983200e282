/*
 * Forwards Crashlytics analytics events to an AnalyticsConnector, tagging each with the origin
 * "clx" and passing the name and bundle on unchanged.
 */
package analytics.breadcrumbs;

import android.os.Bundle;

import com.google.firebase.analytics.connector.AnalyticsConnector;
import com.google.firebase.crashlytics.internal.analytics.AnalyticsEventLogger;

public class FirebaseAnalyticsBridge implements AnalyticsEventLogger {
    private final AnalyticsConnector connector;

    public FirebaseAnalyticsBridge(AnalyticsConnector analyticsConnector) {
        this.connector = analyticsConnector;
    }

    @Override
    public void logEvent(String name, Bundle bundle) {
        this.connector.logEvent("clx", name, bundle);
    }
}
