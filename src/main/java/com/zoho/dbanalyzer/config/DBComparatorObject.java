/*
 * Builds the complete state for one run in its constructor and afterwards only hands it out. Order
 * matters: both data sources are created and tested, then the inherited table-selection fields are
 * filled for each side. Next each side's schema model is loaded, and only then is the diff writer
 * set up with its PII-masking settings. Every field is final, and the one instance is shared by
 * all worker threads of a comparison.
 */
package com.zoho.dbanalyzer.config;

import com.zoho.database.model.DataBase;
import com.zoho.dbanalyzer.ds.DataSourceHandler;
import com.zoho.dbanalyzer.io.DiffWriter;
import com.zoho.dbanalyzer.io.FileOutputProperties;
import com.zoho.dbanalyzer.model.input.Data;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import javax.sql.DataSource;

/**
 * Everything one comparison run works with: both data sources, the tables to compare, both schema
 * models and the diff writer. A caller may subclass it to take the comparisons' subclass-only
 * paths.
 */
public class DBComparatorObject extends BasePrePopulate {

	private final DBAnalyzerConfig configObj;
	private final DataSource sourceDataSource;
	private final DataSource destinationDataSource;
	private final DataBase sourceDatabase;
	private final DataBase destinationDatabase;
	/**
	 * One writer for schema and data diffs alike, used concurrently by the worker threads.
	 */
	private final DiffWriter dbFileWriter;

	public DBComparatorObject(DBAnalyzerConfig configObj) throws Exception {
		this.configObj = configObj;
		sourceDataSource = DataSourceHandler.createDataSource(configObj.getSourceDBProperties());
		destinationDataSource = DataSourceHandler.createDataSource(configObj.getDestDBProperties());
		// The run fails here, before any table loading, if either side can't connect.
		checkIfConnectionCanBeEstablished(sourceDataSource, true);
		checkIfConnectionCanBeEstablished(destinationDataSource, false);
		// Only the source side receives the configured include list.
		processSourceTables(sourceDataSource, configObj.getInputConf(), configObj.getTablesToInclude());
		processDestinationTables(destinationDataSource, configObj.getInputConf());
		// The source model is restricted to the include list; the destination passes null here.
		sourceDatabase = loadDatabase(sourceDataSource, configObj.getTablesToInclude());
		destinationDatabase = loadDatabase(destinationDataSource, null);

		Data data = configObj.getInputConf().getData();
		FileOutputProperties properties = new FileOutputProperties(configObj.getDiffDirPath(), null, data.getDiffFileName());
		properties.setMaskPIIData(data.maskPII());
		properties.setPiiHandler(getPIIHandler(configObj));
		dbFileWriter = initializeDiffWriter(properties, configObj);
	}

	private DataBase loadDatabase(DataSource dataSource, Set<String> metadataTables) throws SQLException {
		// The connection is closed as soon as the model is built.
		try (Connection connection = dataSource.getConnection()) {
			return new DataBase(connection, getTablesToInitializeDB(configObj, metadataTables, connection));
		}
	}

	public DBAnalyzerConfig getConfigObj() {
		return configObj;
	}

	public DataSource getSourceDataSource() {
		return sourceDataSource;
	}

	public DataSource getDestinationDataSource() {
		return destinationDataSource;
	}

	public DataBase getSourceDatabase() {
		return sourceDatabase;
	}

	public DataBase getDestinationDatabase() {
		return destinationDatabase;
	}

	public DiffWriter getDbFileWriter() {
		return dbFileWriter;
	}

	public Set<String> getSourceSchemaTablesToInclude() {
		return sourceSchemaTablesToInclude;
	}

	public Set<String> getSourceDataTablesToInclude() {
		return sourceDataTablesToInclude;
	}

	public Set<String> getDestinationSchemaTablesToInclude() {
		return destinationSchemaTablesToInclude;
	}

	public Set<String> getDestinationDataTablesToInclude() {
		return destinationDataTablesToInclude;
	}
}
