/*
 * Stand-in for the outside schema model library: it is not available here. The model is read
 * through JDBC DatabaseMetaData of the connection's current catalog and schema.
 */
package com.zoho.database.model;

import java.util.List;

public record Index(String name, List<String> columns) {
}
