/*
 * Buffers schema and data diffs in memory and writes them as JSON to two files, one per kind,
 * under an output directory. The constructor resolves both file names and deletes any existing
 * files at those paths. writeDiffToFile flushes both buffers once they hold 1000 diffs together.
 * Callers finish with addPendingSchemaDiffsToFile and addPendingDataDiffsToFile, which write the
 * remainder and close the matching JsonDiffWriter. Data values pass through PII masking before
 * they are written.
 */
package com.zoho.dbanalyzer.io;

import com.zoho.dbanalyzer.model.diff.DataDiff;
import com.zoho.dbanalyzer.model.diff.Diff;
import com.zoho.dbanalyzer.model.diff.SchemaDiff;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultJsonDiffWriterImpl implements DiffWriter {

	private static final Logger LOGGER = Logger.getLogger(DefaultJsonDiffWriterImpl.class.getName());
	/**
	 * Pending diffs are emptied after each flush, so together the two lists never hold more than
	 * 1000 entries.
	 */
	private final List<Diff> dataDifferences = new ArrayList<>();
	private final List<Diff> schemaDifferences = new ArrayList<>();
	private final String schemaDiffFileLocation;
	private final String dataDiffFileLocation;
	private final JsonDiffWriter dataFileWriter;
	private final JsonDiffWriter schemaFileWriter;
	private boolean maskPIIData;
	private PIIHandler piiHandler;

	@Deprecated
	public DefaultJsonDiffWriterImpl(String diffFileDirPath) {
		this(new FileOutputProperties(diffFileDirPath, null, null));
	}

	public DefaultJsonDiffWriterImpl(FileOutputProperties properties) {
		String diffFileDirPath = properties.getOutputDirectory();
		// Creates the directory and any missing parents.
		new File(diffFileDirPath).mkdirs();
		String date = getCurrentDateAsString();
		String schemaDiffFileName = properties.getSchemaDiffFileName() != null && !properties.getSchemaDiffFileName().trim().isEmpty() ? properties.getSchemaDiffFileName()
				: "schemadiff-%TIMESTAMP%.json";
		// replaceAll puts the yyyyMMdd-HHmmss timestamp in place of the placeholder, so the
		// default becomes schemadiff-<timestamp>.json.
		schemaDiffFileName = schemaDiffFileName.replaceAll("%TIMESTAMP%", date);
		// A configured name such as report becomes report.json; the check is case-sensitive, so
		// report.JSON becomes report.JSON.json.
		schemaDiffFileName = schemaDiffFileName.endsWith(".json") ? schemaDiffFileName : schemaDiffFileName + ".json";
		schemaDiffFileLocation = diffFileDirPath + File.separator + schemaDiffFileName;
		// Removing an old file means the first flush finds no file and creates a fresh one.
		deleteFileIfExists(schemaDiffFileLocation);
		String dataDiffFileName = properties.getDataDiffFileName() != null && !properties.getDataDiffFileName().trim().isEmpty() ? properties.getDataDiffFileName()
				: "datadiff-%TIMESTAMP%.json";
		dataDiffFileName = dataDiffFileName.replaceAll("%TIMESTAMP%", date);
		dataDiffFileName = dataDiffFileName.endsWith(".json") ? dataDiffFileName : dataDiffFileName + ".json";
		dataDiffFileLocation = diffFileDirPath + File.separator + dataDiffFileName;
		deleteFileIfExists(dataDiffFileLocation);
		maskPIIData = properties.maskPIIData();
		piiHandler = properties.piiHandler();
		dataFileWriter = new JsonDiffWriter();
		schemaFileWriter = new JsonDiffWriter();
	}

	@Override
	public synchronized void writeDiffToFile(Diff diff) {
		if (diff instanceof SchemaDiff) {
			schemaDifferences.add(diff);
		} else if (diff instanceof DataDiff) {
			dataDifferences.add(diff);
		}
		// Exact equality is enough because each call adds at most one diff; a diff of neither kind
		// is dropped and does not count.
		if ((schemaDifferences.size() + dataDifferences.size()) == 1000) {
			if (schemaDifferences.size() > 0) {
				writeSchemaDiffToFile(schemaDifferences);
				schemaDifferences.clear();
			}
			if (dataDifferences.size() > 0) {
				writeDataDiffToFile(dataDifferences);
				dataDifferences.clear();
			}
		}
	}

	/**
	 * Unlike writeDiffToFile this is not synchronized, so it should run after all diffs have been
	 * submitted; it also closes the schema writer.
	 */
	public void addPendingSchemaDiffsToFile() {
		writeSchemaDiffToFile(schemaDifferences);
		schemaDifferences.clear();
		closeWriter(schemaFileWriter);
	}

	public void addPendingDataDiffsToFile() {
		writeDataDiffToFile(dataDifferences);
		dataDifferences.clear();
		closeWriter(dataFileWriter);
	}

	/**
	 * Masked values are stored back into each DataDiff with setSourceValue and setDestValue, so
	 * the passed-in objects are changed; an IOException stops the rest of the batch, which the
	 * caller still clears.
	 */
	private void writeDataDiffToFile(List<Diff> differences) {
		File diffFile = new File(dataDiffFileLocation);
		createNewFile(diffFile, dataFileWriter);
		LOGGER.info("Going to write data diff in the location:: " + diffFile.getAbsolutePath());
		try {
			for (Diff diff : differences) {
				// The cast holds because writeDiffToFile routes only DataDiff instances into this
				// list.
				DataDiff dataDiff =  ((DataDiff) diff);
				dataDiff.setSourceValue(handlePiiData(dataDiff, dataDiff.getSourceValue(), piiHandler, maskPIIData));
				dataDiff.setDestValue(handlePiiData(dataDiff, dataDiff.getDestValue(), piiHandler, maskPIIData));
				dataFileWriter.write(diffFile.getAbsolutePath(), dataDiff);
			}
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while writing differences to file", e);
		}
	}

	private void writeSchemaDiffToFile(List<Diff> differences) {
		File diffFile = new File(schemaDiffFileLocation);
		createNewFile(diffFile, schemaFileWriter);
		LOGGER.info("Going to write schema diff in the location:: " + schemaDiffFileLocation);
		try {
			for (Diff diff : differences) {
				schemaFileWriter.write(diffFile.getAbsolutePath(), diff);
			}
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while writing differences to file", e);
		}
	}

	/**
	 * Runs its body only when the file is absent: it creates the file and passes a null diff to
	 * the writer before any diffs are written.
	 */
	private void createNewFile(File diffFile, JsonDiffWriter fileWriter) {
		try {
			if (!diffFile.exists()) {
				diffFile.createNewFile();
				fileWriter.write(diffFile.getAbsolutePath(), null);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while writing diff to file {0}", diffFile.getAbsolutePath());
		}
	}

	private void closeWriter(JsonDiffWriter fileWriter) {
		try {
			fileWriter.close();
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while closing writer", e);
		}
	}

}
