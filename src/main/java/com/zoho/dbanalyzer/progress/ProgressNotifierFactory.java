/*
 * Builds the notifier that table progress goes through; the console one prints lines such as
 * "schema comparison: 3/10 tables done (orders)".
 */
package com.zoho.dbanalyzer.progress;

import com.zoho.dbanalyzer.io.ConsoleOut;

public class ProgressNotifierFactory {

	/**
	 * CONSOLE prints each table done on the console; SILENT prints nothing.
	 */
	public ProgressNotifier getNotifier(ProgressNotifierMode mode) {
		if (mode == ProgressNotifierMode.SILENT) {
			return (kind, tableName, done, total) -> { };
		}
		return (kind, tableName, done, total) -> ConsoleOut.println(kind + " comparison: " + done + "/" + total + " tables done (" + tableName + ")");
	}
}
