/*
 * Stand-in for the outside schema model library: it is not available here. The model is read
 * through JDBC DatabaseMetaData of the connection's current catalog and schema.
 */
package com.zoho.database.model;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * Lookups by name ignore case.
 */
public class Table {

	private final String name;
	private final List<Column> columns;
	private final PrimaryKey primaryKey;
	private final List<ForeignKey> foreignKeys;
	private final List<UniqueKey> uniqueKeys;
	private final List<Index> indexes;
	private final List<String> checkClauses;

	public Table(String name, List<Column> columns, PrimaryKey primaryKey, List<ForeignKey> foreignKeys, List<UniqueKey> uniqueKeys, List<Index> indexes, List<String> checkClauses) {
		this.name = name;
		this.columns = columns;
		this.primaryKey = primaryKey;
		this.foreignKeys = foreignKeys;
		this.uniqueKeys = uniqueKeys;
		this.indexes = indexes;
		this.checkClauses = checkClauses;
	}

	public String name() {
		return name;
	}

	/**
	 * Columns in ordinal order.
	 */
	public List<Column> columns() {
		return columns;
	}

	public Optional<Column> column(String columnName) {
		return find(columns, Column::name, columnName);
	}

	public Optional<PrimaryKey> primaryKey() {
		return Optional.ofNullable(primaryKey);
	}

	public List<ForeignKey> foreignKeys() {
		return foreignKeys;
	}

	public Optional<ForeignKey> foreignKey(String keyName) {
		return find(foreignKeys, ForeignKey::name, keyName);
	}

	/**
	 * Unique indexes other than the primary key's.
	 */
	public List<UniqueKey> uniqueKeys() {
		return uniqueKeys;
	}

	public Optional<UniqueKey> uniqueKey(String keyName) {
		return find(uniqueKeys, UniqueKey::name, keyName);
	}

	/**
	 * Non-unique indexes.
	 */
	public List<Index> indexes() {
		return indexes;
	}

	public Optional<Index> index(String indexName) {
		return find(indexes, Index::name, indexName);
	}

	/**
	 * The CHECK clauses of the table as the database prints them.
	 */
	public List<String> checkClauses() {
		return checkClauses;
	}

	static <T> Optional<T> find(List<T> items, Function<T, String> nameOf, String wanted) {
		return items.stream().filter(item -> nameOf.apply(item).equalsIgnoreCase(wanted)).findFirst();
	}
}
