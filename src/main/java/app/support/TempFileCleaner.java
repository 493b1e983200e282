package app.support;

import app.core.AppPreferences;

import java.io.File;

// Temp file and directory cleanup utility.
public abstract class TempFileCleaner {
	// File name prefixes.
	private static final String uploadedPrefix = "uploaded-simdif-" + AppPreferences.getInstance().getAppVersion() + "-";
	private static final String scaledPrefix = "scaled-simdif-" + AppPreferences.getInstance().getAppVersion() + "-";

	// Deletes a file, or a directory with all its contents.
	public static boolean delete(File file) {
		return deleteRecursively(file);
	}

	/**
	 * Stops at the first child that fails to delete, so the directory and any remaining siblings
	 * are left.
	 */
	private static boolean deleteRecursively(File file) {
		if (file == null) return false;
		if (file.isDirectory()) {
			// list() returns null for a directory that cannot be read, which throws here.
			for (var name : file.list()) {
				if (!deleteRecursively(new File(file, name))) { return false; }
			}
		}
		return file.delete();
	}
}
