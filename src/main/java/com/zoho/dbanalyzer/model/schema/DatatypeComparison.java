/*
 * Bound from compare_dt.conf, it decides whether a destination column type counts as equivalent to
 * a source type, through two map lookups and a list search.
 */
package com.zoho.dbanalyzer.model.schema;

import com.google.gson.annotations.SerializedName;
import com.zoho.dbanalyzer.model.DBType;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * compare_dt.conf: for each pair of database types, named "source-destination" in lower case, each
 * source type name with the destination type names that are its equivalents.
 */
public class DatatypeComparison {
	@SerializedName("equivalent-types")
	private Map<String, Map<String, List<String>>> equivalentTypes;

	public boolean isSourceHaveEquivalentDestDatatype(DBType srcDB, String srcDataType, DBType destDB, String destDataType) {
		// The key is both database types' strings joined by a hyphen and lower-cased. A missing
		// pair or source type gives false, and type names match exactly, case included.
		Map<String, List<String>> pair = equivalentTypes.get((srcDB + "-" + destDB).toLowerCase(Locale.ENGLISH));
		List<String> equivalents = pair != null ? pair.get(srcDataType) : null;
		return equivalents != null && equivalents.contains(destDataType);
	}
}
