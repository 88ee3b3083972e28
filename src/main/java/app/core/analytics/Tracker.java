/*
 * Stand-in for the analytics service, which is not rebuilt: a page view is only logged.
 */
package app.core.analytics;

import app.core.util.ErrorLogger;

public class Tracker {

    public void trackView(String name) {
        // The log line is "view: " plus the name, so trackView("Home") logs "view: Home".
        ErrorLogger.debug("view: " + name);
    }
}
