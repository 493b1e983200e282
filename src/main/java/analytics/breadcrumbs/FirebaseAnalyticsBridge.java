package analytics.breadcrumbs;

import android.os.Bundle;

import com.google.firebase.analytics.connector.AnalyticsConnector;

public class FirebaseAnalyticsBridge implements AnalyticsEventSink {
    private final AnalyticsConnector connector;

    public FirebaseAnalyticsBridge(AnalyticsConnector analyticsConnector) {
        this.connector = analyticsConnector;
    }

    @Override
    public void logEvent(String name, Bundle bundle) {
        // Every event is logged under the fixed origin "clx".
        this.connector.logEvent("clx", name, bundle);
    }
}
