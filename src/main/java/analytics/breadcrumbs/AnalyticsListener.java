/*
 * Callback that receives an analytics event name and its Bundle of parameters.
 */
package analytics.breadcrumbs;

import android.os.Bundle;

public interface AnalyticsListener {
    void onEvent(String name, Bundle bundle);
}
