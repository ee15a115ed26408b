/*
 * Settings shared by both comparisons: the worker thread count and the table selection.
 */
package com.zoho.dbanalyzer.model.input;

import com.google.gson.annotations.SerializedName;

public class Common {
	@SerializedName("worker-pool-size")
	private Integer workerPoolSize;
	private Table table;

	public Integer getWorkerPoolSize() {
		return workerPoolSize;
	}

	public Table getTable() {
		return table;
	}
}
