/*
 * Stand-in for the outside schema model library: it is not available here. The model is read
 * through JDBC DatabaseMetaData of the connection's current catalog and schema.
 */
package com.zoho.database.model;

/**
 * @param type     TYPE_NAME of the column
 * @param sqlType  DATA_TYPE of the column, a java.sql.Types value
 */
public record Column(String name, String type, int sqlType, int size, int decimalDigits, String defaultValue, boolean nullable, int position) {
}
