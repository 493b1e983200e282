/*
 * Measures wall-clock milliseconds from start() to report() and sends them to
 * AppAnalytics.logTiming under the ActionTiming category with the stored action, so start() must
 * run first.
 */
package app.support;

public class ActionTimer {
	private long startTime, elapsedMs;
	private final String category = "ActionTiming";
	private String action;
	private String label;

	private long elapsedMillis() {
		return System.currentTimeMillis() - startTime;
	}

	public ActionTimer(String action) {
		this(action, "");
	}

	public ActionTimer(String action, String label) {
		this.action = action;
		this.label = label;
	}

	public void start() {
		startTime = System.currentTimeMillis();
	}

	/**
	 * The label sent is this argument, not the one given to the constructor.
	 */
	public void report(String label) {
		elapsedMs = elapsedMillis();
		AppAnalytics.logTiming(category, elapsedMs, action, label);
	}

}
