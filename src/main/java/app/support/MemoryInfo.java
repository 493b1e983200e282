/*
 * Captures the JVM heap's free and total bytes at construction, derives used bytes as their
 * difference, and formats the values in decimal megabytes.
 */
package app.support;

public final class MemoryInfo {
	private final long freeMemory, totalMemory, usedMemory;

	public MemoryInfo() {
		var runtime = Runtime.getRuntime();
		freeMemory = runtime.freeMemory();
		totalMemory = runtime.totalMemory();
		usedMemory = totalMemory - freeMemory;
	}

	private String formatMegabytes(long bytes) {
		// Divides by 1,000,000, so 2,500,000 bytes gives "2.50 MB" in the default locale.
		return String.format("%,.2f MB", (double) bytes / 1_000_000);
	}

	public String getFreeMemory() {
		return formatMegabytes(freeMemory);
	}

	public String getUsedMemory() {
		return formatMegabytes(usedMemory);
	}

}
