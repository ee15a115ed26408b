/*
 * Stand-in for the outside schema model library: it is not available here. The model is read
 * through JDBC DatabaseMetaData of the connection's current catalog and schema.
 */
package com.zoho.database.model;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The tables of one database, for a given set of table names. Lookups by name ignore case.
 */
public class DataBase {

	private static final String CHECK_CLAUSES = "SELECT cc.check_clause FROM information_schema.check_constraints cc"
			+ " JOIN information_schema.table_constraints tc ON tc.constraint_schema = cc.constraint_schema AND tc.constraint_name = cc.constraint_name"
			+ " WHERE tc.constraint_type = 'CHECK' AND tc.table_schema = ? AND tc.table_name = ?";

	private final Map<String, Table> tables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	/**
	 * Reads the named tables of the connection's current catalog and schema.
	 */
	public DataBase(Connection connection, Set<String> tableNames) throws SQLException {
		DatabaseMetaData metaData = connection.getMetaData();
		String catalog = connection.getCatalog();
		String schema = connection.getSchema();
		for (String tableName : tableNames) {
			tables.put(tableName, new Table(tableName, readColumns(metaData, catalog, schema, tableName), readPrimaryKey(metaData, catalog, schema, tableName),
					readForeignKeys(metaData, catalog, schema, tableName), new ArrayList<>(), new ArrayList<>(), readCheckClauses(connection, schema != null ? schema : catalog, tableName)));
			readIndexes(metaData, catalog, schema, tables.get(tableName));
		}
	}

	public Set<String> tableNames() {
		Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		names.addAll(tables.keySet());
		return names;
	}

	public Optional<Table> table(String tableName) {
		return Optional.ofNullable(tables.get(tableName));
	}

	private static List<Column> readColumns(DatabaseMetaData metaData, String catalog, String schema, String tableName) throws SQLException {
		List<Column> columns = new ArrayList<>();
		try (ResultSet rs = metaData.getColumns(catalog, schema, tableName, "%")) {
			while (rs.next()) {
				if (tableName.equals(rs.getString("TABLE_NAME"))) {
					columns.add(new Column(rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME"), rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"),
							rs.getString("COLUMN_DEF"), rs.getInt("NULLABLE") == DatabaseMetaData.columnNullable, rs.getInt("ORDINAL_POSITION")));
				}
			}
		}
		columns.sort((first, second) -> Integer.compare(first.position(), second.position()));
		return columns;
	}

	private static PrimaryKey readPrimaryKey(DatabaseMetaData metaData, String catalog, String schema, String tableName) throws SQLException {
		Map<Integer, String> columns = new TreeMap<>();
		String name = null;
		try (ResultSet rs = metaData.getPrimaryKeys(catalog, schema, tableName)) {
			while (rs.next()) {
				name = rs.getString("PK_NAME");
				columns.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
			}
		}
		return columns.isEmpty() ? null : new PrimaryKey(name, new ArrayList<>(columns.values()));
	}

	private static List<ForeignKey> readForeignKeys(DatabaseMetaData metaData, String catalog, String schema, String tableName) throws SQLException {
		Map<String, ForeignKey> keys = new LinkedHashMap<>();
		try (ResultSet rs = metaData.getImportedKeys(catalog, schema, tableName)) {
			while (rs.next()) {
				String name = rs.getString("FK_NAME");
				if (!keys.containsKey(name)) {
					short deleteRule = rs.getShort("DELETE_RULE");
					String rule = rs.wasNull() ? "" : deleteRuleText(deleteRule);
					keys.put(name, new ForeignKey(name, rule, new ArrayList<>(), rs.getString("PKTABLE_NAME"), new ArrayList<>()));
				}
				ForeignKey key = keys.get(name);
				key.columns().add(rs.getString("FKCOLUMN_NAME"));
				key.referenceColumns().add(rs.getString("PKCOLUMN_NAME"));
			}
		}
		return new ArrayList<>(keys.values());
	}

	private static String deleteRuleText(short deleteRule) {
		switch (deleteRule) {
			case DatabaseMetaData.importedKeyCascade:
				return "CASCADE";
			case DatabaseMetaData.importedKeyRestrict:
				return "RESTRICT";
			case DatabaseMetaData.importedKeySetNull:
				return "SET NULL";
			case DatabaseMetaData.importedKeySetDefault:
				return "SET DEFAULT";
			default:
				return "NO ACTION";
		}
	}

	/**
	 * Unique indexes other than the primary key's become unique keys, the others indexes.
	 */
	private static void readIndexes(DatabaseMetaData metaData, String catalog, String schema, Table table) throws SQLException {
		String pkName = table.primaryKey().map(PrimaryKey::name).orElse(null);
		Map<String, List<String>> unique = new LinkedHashMap<>();
		Map<String, List<String>> nonUnique = new LinkedHashMap<>();
		try (ResultSet rs = metaData.getIndexInfo(catalog, schema, table.name(), false, false)) {
			while (rs.next()) {
				String name = rs.getString("INDEX_NAME");
				if (name != null && !name.equalsIgnoreCase(pkName) && rs.getShort("TYPE") != DatabaseMetaData.tableIndexStatistic) {
					(rs.getBoolean("NON_UNIQUE") ? nonUnique : unique).computeIfAbsent(name, key -> new ArrayList<>()).add(rs.getString("COLUMN_NAME"));
				}
			}
		}
		unique.forEach((name, columns) -> table.uniqueKeys().add(new UniqueKey(name, columns)));
		nonUnique.forEach((name, columns) -> table.indexes().add(new Index(name, columns)));
	}

	private static List<String> readCheckClauses(Connection connection, String schema, String tableName) throws SQLException {
		List<String> clauses = new ArrayList<>();
		try (PreparedStatement statement = connection.prepareStatement(CHECK_CLAUSES)) {
			statement.setString(1, schema);
			statement.setString(2, tableName);
			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					clauses.add(rs.getString(1));
				}
			}
		}
		return clauses;
	}
}
