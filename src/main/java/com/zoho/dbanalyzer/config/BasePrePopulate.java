package com.zoho.dbanalyzer.config;

import com.zoho.database.model.DataBase;
import com.zoho.dbanalyzer.io.DiffWriter;
import com.zoho.dbanalyzer.io.DiffWriterFactory;
import com.zoho.dbanalyzer.io.FileOutputProperties;
import com.zoho.dbanalyzer.io.PIIHandler;
import com.zoho.dbanalyzer.model.input.Column;
import com.zoho.dbanalyzer.model.input.Input;
import com.zoho.dbanalyzer.model.input.TableRule;
import com.zoho.dbanalyzer.utils.ColumnsIncludeUtil;
import com.zoho.dbanalyzer.utils.InputTableUtil;
import com.zoho.dbanalyzer.utils.RuleGroupUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * Base class which contains common operations need for prepopulate
 *
 */
public abstract class BasePrePopulate {
	private static final Logger LOGGER = Logger.getLogger(BasePrePopulate.class.getName());
	/**
	 * These stay null until processSourceTables or processDestinationTables has run.
	 */
	protected Set<String> sourceSchemaTablesToInclude = null;
	protected Set<String> sourceDataTablesToInclude = null;
	protected Set<String> destinationSchemaTablesToInclude = null;
	protected Set<String> destinationDataTablesToInclude = null;
	
	/**
	 * Populate the instance variable sourceSchemaTablesToInclude and sourceDataTablesToInclude
	 * @param sourceDataSource
	 * @param inputConf
	 * @param metadataTables
	 * @throws SQLException
	 */
	protected void processSourceTables(DataSource sourceDataSource, Input inputConf, Set<String> metadataTables) throws SQLException {
		LOGGER.log(Level.INFO, "Processing source tables");
		// The connection is used only for the table lookup and closed afterwards.
		try (Connection sourceConnection = sourceDataSource.getConnection()) {
			Set<String>[] sourceTables = processInput(sourceConnection, metadataTables, inputConf);
			sourceSchemaTablesToInclude = sourceTables[0];
			sourceDataTablesToInclude = sourceTables[1];
		}
	}
	
	/**
	 * Populate the instance variable destinationSchemaTablesToInclude and destinationDataTablesToInclude
	 * @param destinationDataSource
	 * @param inputConf
	 * @throws SQLException
	 */
	protected void processDestinationTables(DataSource destinationDataSource, Input inputConf) throws SQLException {
		LOGGER.log(Level.INFO, "Processing destination tables");
		try (Connection destinationConnection = destinationDataSource.getConnection()) {
			// Unlike the source, the destination passes no metadata table set.
			Set<String>[] destinationTables = processInput(destinationConnection, null, inputConf);
			destinationSchemaTablesToInclude = destinationTables[0];
			destinationDataTablesToInclude = destinationTables[1];
		}
	}
	
	/**
	 * Opens and immediately closes a connection as a reachability check; a failure is logged and
	 * rethrown.
	 */
	protected void checkIfConnectionCanBeEstablished(DataSource dataSource, boolean isSource) throws SQLException {
		try (Connection connection = dataSource.getConnection()) {
			LOGGER.log(Level.INFO, "Connection is established for {0} database", (isSource)? "SOURCE":"DESTINATION");
		} catch (SQLException e) {
			LOGGER.log(Level.SEVERE, "Connection cannot be established for "+((isSource)? "SOURCE":"DESTINATION")+" database", e);
			throw e;
		}
	}
	
	/**
	 * Calculates tables to be included for schema and data comparison. If it is mentioned to use same tables for both schema and data, then it assigns same table to data comparison as well
	 * @param connection
	 * @param metadataTables
	 * @param inputConf
	 * @return
	 * @throws SQLException
	 */
	@SuppressWarnings("unchecked")
	protected Set<String>[] processInput(Connection connection, Set<String> metadataTables, Input inputConf) throws SQLException {
		// Both sets start empty and stay empty when their comparison mode is off.
		Set<String> dataTablesToInclude = new HashSet<>();
		Set<String> schemaTablesToInclude = new HashSet<>();
		
		List<String> schemaExcludeTables = InputTableUtil.getExcludeTables(inputConf, true);
		List<String> schemaExcludeTablePatterns = InputTableUtil.getExcludeTablePatterns(inputConf, true);
		// The schema list is also built for common table input, because the data list then reuses
		// it.
		if (DBAnalyzerConfig.isCommonTableInput() || DBAnalyzerConfig.isSchemaCompare()) {
			schemaTablesToInclude = InputTableUtil.getTableNamesToInclude(metadataTables, schemaExcludeTables, schemaExcludeTablePatterns, connection);
		}
		
		if (DBAnalyzerConfig.isCommonTableInput()) {
			// Both array entries become the same Set instance, so changing one changes the other.
			dataTablesToInclude = schemaTablesToInclude;
		} else if (DBAnalyzerConfig.isDataCompare()){
			List<String> dataExcludeTables = InputTableUtil.getExcludeTables(inputConf, false);
			List<String> dataExcludeTablePatterns = InputTableUtil.getExcludeTablePatterns(inputConf, false);
			dataTablesToInclude = InputTableUtil.getTableNamesToInclude(metadataTables, dataExcludeTables, dataExcludeTablePatterns, connection);
		}
		
		// Element [0] holds schema tables and [1] data tables. A generic array cannot be created
		// directly, so a raw Set array is cast, hence the unchecked suppression.
		return (Set<String>[]) new Set[] {schemaTablesToInclude, dataTablesToInclude};
	}
	
	/**
	 * Initialize the file diff writer based on the type
	 * @param properties - FileOutputProperties object which gives info abt the properties of file writer to create 
	 * @param configObj - DBAnalyzerConfig object which has configuration info
	 * @return
	 */
	protected DiffWriter initializeDiffWriter(FileOutputProperties properties, DBAnalyzerConfig configObj) {
		LOGGER.log(Level.INFO, "Processing diff file writer");
		return new DiffWriterFactory().getFileWriter(properties, configObj);
	}
	
	/**
	 * Returns a map of columns involved for comparison for different tables defined by user.
	 * 
	 * @return Map<String, Set<String>> - Map of column names with table names as key involved for comparison
	 */
	public Map<String, Set<String>> getColumnsToCompare(Input inputConf, boolean forSchema, DataBase sourceDatabase, DataBase destinationDatabase) {
		LOGGER.log(Level.INFO, "Processing columns to compare for :: {0}", forSchema ? "schema" : "data");
		return ColumnsIncludeUtil.getColumnsToCompareForTables(getIncludeListOfAllTables(inputConf, forSchema), sourceDatabase, destinationDatabase);
	}
	
	/**
	 * Returns a map of rules for all table involved for comparison.
	 * 
	 * @param comparatorObj
	 * @param forSchema
	 * @return
	 */
	public Map<String, List<TableRule>> getRulesToApply(DBComparatorObject comparatorObj, boolean forSchema) {
		LOGGER.log(Level.INFO, "Processing rule groups for :: {0}", forSchema ? "schema" : "data");
		if(forSchema) {
			// Schema rules are keyed by source table names and data rules by destination table
			// names; a null database yields a null table set.
			return RuleGroupUtil.getRuleInclusionExclusionForTable(comparatorObj.getConfigObj().getInputConf().getSchema().getRuleGroup(), getAllTablesFromDB(comparatorObj.getSourceDatabase()));
		} 
		return RuleGroupUtil.getRuleInclusionExclusionForTable(comparatorObj.getConfigObj().getInputConf().getData().getRuleGroup(), getAllTablesFromDB(comparatorObj.getDestinationDatabase()));
	}
	
	/**
	 * Returns all table names in DB
	 * 
	 * @param database
	 * @return
	 */
	private Set<String> getAllTablesFromDB(DataBase database) {
		if(database != null) {
			return database.tableNames();
		}
		return null;
	}
	
	/**
	 * Return the user defined tables to compare
	 * 
	 * Gets the common, schema or data section based on forSchema, or the common section if table input for both data and schema is same
	 * @param inputConf
	 */
	protected List<Column> getIncludeListOfAllTables(Input inputConf, boolean forSchema) {
		// Any missing section along the chain throws NullPointerException, which is turned into
		// null, meaning no include list.
		try {
			if(inputConf.getCommonTableInput()) {
				return inputConf.getCommon().getTable().getInclude();
			}
			return forSchema ? inputConf.getSchema().getTable().getInclude() : inputConf.getData().getTable().getInclude();
		} catch (NullPointerException exception) {
			return null;
		}
	}

	/**
	 * Depending on sync configurations returns the table names to be used to initialize source and destination db.
	 * @param configObj
	 * @param metaDataTables
	 * @param connection
	 * @return
	 * @throws SQLException
	 */
	protected static Set<String> getTablesToInitializeDB(DBAnalyzerConfig configObj, Set<String> metaDataTables, Connection connection) throws SQLException {
		// A table is excluded from initialization only if every active comparison excludes it.
		// With schema excludes [A, B] and data excludes [B, C], only B is excluded; with neither
		// mode active, nothing is.
		List<String> excludeTables = new ArrayList<>();
		List<String> excludeTablePatterns = new ArrayList<>();
		if(DBAnalyzerConfig.isCommonTableInput()) {
			addAll(excludeTables, InputTableUtil.getExcludeTables(configObj.getInputConf(), true));
			addAll(excludeTablePatterns, InputTableUtil.getExcludeTablePatterns(configObj.getInputConf(), true));
		} 
		else {
			if(DBAnalyzerConfig.isSchemaCompare()) {
				addAll(excludeTables, InputTableUtil.getExcludeTables(configObj.getInputConf(), true));
				addAll(excludeTablePatterns, InputTableUtil.getExcludeTablePatterns(configObj.getInputConf(), true));
			} 
			if(DBAnalyzerConfig.isSchemaCompare() && DBAnalyzerConfig.isDataCompare()) {
				// If the data exclude list is null, retainAll leaves the schema excludes
				// unchanged.
				retainAll(excludeTables, InputTableUtil.getExcludeTables(configObj.getInputConf(), false));
				retainAll(excludeTablePatterns, InputTableUtil.getExcludeTablePatterns(configObj.getInputConf(), false));
			}
			else if(DBAnalyzerConfig.isDataCompare()) {
				addAll(excludeTables, InputTableUtil.getExcludeTables(configObj.getInputConf(), false));
				addAll(excludeTablePatterns, InputTableUtil.getExcludeTablePatterns(configObj.getInputConf(), false));
			} 
		}
		return InputTableUtil.getTableNamesToInclude(metaDataTables, excludeTables, excludeTablePatterns, connection);
	}

	
	public PIIHandler getPIIHandler(DBAnalyzerConfig configObj) {
		try {
			// The handler class is loaded by name through the context class loader. Any failure,
			// including a missing class, a null name, a failed cast or an Error, returns null, so
			// callers must expect null.
			return (PIIHandler) Thread.currentThread().getContextClassLoader().loadClass(configObj.getInputConf().getData().getPIIHandler()).newInstance();
		} catch (Exception | Error e) {
			return null;
		}
	}

	/**
	 * A null second list is ignored.
	 */
	private static void addAll(List<String> list1, List<String> list2) {
		if(list2 != null) {
			list1.addAll(list2);
		}
	}

	/**
	 * A null second list leaves the first unchanged rather than emptying it.
	 */
	private static void retainAll(List<String> list1, List<String> list2) {
		if(list2 != null) {
			list1.retainAll(list2);
		}
	}

}
