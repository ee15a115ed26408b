/*
 * Stand-in for the outside schema model library: it is not available here. The model is read
 * through JDBC DatabaseMetaData of the connection's current catalog and schema.
 */
package com.zoho.database.model;

import java.util.List;

/**
 * @param constraint        the delete rule as text, e.g. CASCADE; empty where it could not be read
 * @param columns           local columns in key order
 * @param referenceColumns  referenced columns of the parent table in key order
 */
public record ForeignKey(String name, String constraint, List<String> columns, String parentTable, List<String> referenceColumns) {
}
