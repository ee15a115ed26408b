package com.zoho.dbanalyzer.progress;

/**
 * Told of each table whose comparison is done.
 */
public interface ProgressNotifier {

	/**
	 * @param kind  the comparison, "schema" or "data"
	 * @param done  how many tables of that kind are done, this one included
	 * @param total how many tables of that kind there are
	 */
	void tableDone(String kind, String tableName, int done, int total);
}
