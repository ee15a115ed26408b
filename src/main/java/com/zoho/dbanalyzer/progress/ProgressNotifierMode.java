/*
 * Selects how progress is shown; ProgressNotifierFactory turns the chosen mode into a notifier.
 */
package com.zoho.dbanalyzer.progress;

public enum ProgressNotifierMode {
	CONSOLE,
	SILENT;

	/**
	 * SILENT for "silent" in any case, CONSOLE for anything else, null included.
	 */
	public static ProgressNotifierMode getProgressNotifierMode(String mode) {
		return SILENT.name().equalsIgnoreCase(mode) ? SILENT : CONSOLE;
	}
}
