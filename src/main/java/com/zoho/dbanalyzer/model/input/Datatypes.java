/*
 * Both lists are left null by Gson when their key is missing from the file.
 */
package com.zoho.dbanalyzer.model.input;

import java.util.List;

/**
 * java.sql.Types names, such as BLOB, of the columns that the data comparison takes or leaves.
 */
public class Datatypes {
	private List<String> include;
	private List<String> exclude;

	public List<String> getInclude() {
		return include;
	}

	public List<String> getExclude() {
		return exclude;
	}
}
