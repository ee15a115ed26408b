/*
 * Picks one of four diff writers by combining two choices: per-table or per-kind files, and text
 * or JSON output.
 */
package com.zoho.dbanalyzer.io;

import com.zoho.dbanalyzer.config.DBAnalyzerConfig;

public class DiffWriterFactory {

	/**
	 * The "table" format writes one file per table, any other one file per kind; the "txt"
	 * extension writes text, any other JSON.
	 */
	public DiffWriter getFileWriter(FileOutputProperties properties, DBAnalyzerConfig configObj) {
		// Both checks ignore case, and a null format or extension falls through to the per-kind
		// JSON writer.
		boolean perTable = "table".equalsIgnoreCase(configObj.getFileWriterFormat());
		if ("txt".equalsIgnoreCase(configObj.getFileExtension())) {
			return perTable ? new TableTextDiffWriterImpl(properties) : new DefaultTextDiffWriterImpl(properties);
		}
		return perTable ? new TableJsonDiffWriterImpl(properties) : new DefaultJsonDiffWriterImpl(properties);
	}
}
