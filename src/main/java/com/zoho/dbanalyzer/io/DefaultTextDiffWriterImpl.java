/*
 * Buffers schema and data diffs in memory and appends them as fixed-width text rows to two files,
 * one per kind. The constructor takes the configured name or a timestamped default for each file,
 * forces a .txt suffix and deletes existing files at those paths. writeDiffToFile flushes both
 * buffers when they hold 1000 diffs together, and addPendingSchemaDiffsToFile and
 * addPendingDataDiffsToFile write the rest. Each write reopens the file in append mode and adds a
 * header row only when it has just created the file.
 */
package com.zoho.dbanalyzer.io;

import com.zoho.dbanalyzer.model.diff.DataDiff;
import com.zoho.dbanalyzer.model.diff.Diff;
import com.zoho.dbanalyzer.model.diff.SchemaDiff;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultTextDiffWriterImpl implements DiffWriter {
	
	private static final Logger LOGGER = Logger.getLogger(DefaultTextDiffWriterImpl.class.getName());
	private final List<Diff> dataDifferences = new ArrayList<>();
	private final List<Diff> schemaDifferences = new ArrayList<>();
	private final String schemaDiffFileLocation;
	private final String dataDiffFileLocation;
	private boolean maskPIIData;
	private PIIHandler piiHandler;

	@Deprecated
	public DefaultTextDiffWriterImpl(String diffFileDirPath) {
		this(new FileOutputProperties(diffFileDirPath, null, null));
	}

	public DefaultTextDiffWriterImpl(FileOutputProperties properties) {
		String diffFileDirPath = properties.getOutputDirectory();
		new File(diffFileDirPath).mkdirs();
		String date = getCurrentDateAsString();
		String schemaDiffFileName = properties.getSchemaDiffFileName() != null && !properties.getSchemaDiffFileName().trim().isEmpty() ? properties.getSchemaDiffFileName()
				: "schemadiff-%TIMESTAMP%.txt";
		schemaDiffFileName = schemaDiffFileName.replaceAll("%TIMESTAMP%", date);
		// A configured name such as report becomes report.txt, and a blank or null name gives
		// schemadiff-<timestamp>.txt.
		schemaDiffFileName = schemaDiffFileName.endsWith(".txt") ? schemaDiffFileName : schemaDiffFileName + ".txt";
		schemaDiffFileLocation = diffFileDirPath + File.separator + schemaDiffFileName;
		// Deleting here lets createNewFile succeed on the first flush, so the header is written
		// once per run.
		deleteFileIfExists(schemaDiffFileLocation);
		String dataDiffFileName = properties.getDataDiffFileName() != null && !properties.getDataDiffFileName().trim().isEmpty() ? properties.getDataDiffFileName()
				: "datadiff-%TIMESTAMP%.txt";
		dataDiffFileName = dataDiffFileName.replaceAll("%TIMESTAMP%", date);
		dataDiffFileName = dataDiffFileName.endsWith(".txt") ? dataDiffFileName : dataDiffFileName + ".txt";
		dataDiffFileLocation = diffFileDirPath + File.separator + dataDiffFileName;
		maskPIIData = properties.maskPIIData();
		piiHandler = properties.piiHandler();
		// The same applies to the data file: removing a leftover file makes the first flush write
		// a new header.
		deleteFileIfExists(dataDiffFileLocation);
	}

	@Override
	public synchronized void writeDiffToFile(Diff diff) {
		if (diff instanceof SchemaDiff) {
			schemaDifferences.add(diff);
		} else if (diff instanceof DataDiff) {
			dataDifferences.add(diff);
		}
		// Each call adds at most one diff, so the combined size reaches exactly 1000 before any
		// flush; diffs of other kinds are ignored.
		if (schemaDifferences.size() + dataDifferences.size() == 1000) {
			if (!schemaDifferences.isEmpty()) {
				writeSchemaDiffToFile(schemaDifferences);
				schemaDifferences.clear();
			}
			if (!dataDifferences.isEmpty()) {
				writeDataDiffToFile(dataDifferences);
				dataDifferences.clear();
			}
		}
	}

	/**
	 * No writer needs closing because every write opens and closes its own; even with an empty
	 * buffer, the call creates the file with its header.
	 */
	public void addPendingSchemaDiffsToFile() {
		writeSchemaDiffToFile(schemaDifferences);
		schemaDifferences.clear();
	}

	public void addPendingDataDiffsToFile() {
		writeDataDiffToFile(dataDifferences);
		dataDifferences.clear();
	}

	private void writeDataDiffToFile(List<Diff> differences) {
		// Six left-aligned columns padded to 20, 25, 25, 35, 20 and 20 characters; longer values
		// are not cut and push the later columns right.
		String format = "%-20s %-25s %-25s %-35s %-20s %-20s \n";
        File diffFile = new File(dataDiffFileLocation);
		try {
			// createNewFile returns true only when it made the file, so later flushes in the same
			// run just append rows below the existing header.
			if (diffFile.createNewFile()) {
                try (BufferedWriter buf = new BufferedWriter(new FileWriter(diffFile, true))) {
                    buf.write(String.format(format, "TableName", "DiffType", "Primary Key", "Column Name", "Source", "Destination"));
                    buf.write("\n");
                }
            }
            LOGGER.info("Going to write data diff in the location:: " + diffFile.getAbsolutePath());
            try (BufferedWriter buf = new BufferedWriter(new FileWriter(diffFile, true))) {
                for (Diff difference : differences) {
                    DataDiff dataDiff =  ((DataDiff) difference);
                    // Source and destination values may be masked for display here, but unlike the
                    // JSON writer the DataDiff itself is not modified.
                    buf.write(String.format(format, difference.getTable(), dataDiff.getDiffType(), dataDiff.getPrimaryKey(),  dataDiff.getColumn(), handlePiiData(dataDiff, dataDiff.getSourceValue(), piiHandler, maskPIIData),
                            handlePiiData(dataDiff,dataDiff.getDestValue(), piiHandler, maskPIIData)));
                }
                buf.flush();
            }
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while writing differences to file", e);
		}
	}

	private void writeSchemaDiffToFile(List<Diff> differences) {
		String format = "%-20s %-25s %-25s %-35s %-20s %-20s \n";
		File diffFile = new File(schemaDiffFileLocation);
		try {
			if (diffFile.createNewFile()) {
                try (BufferedWriter buf = new BufferedWriter(new FileWriter(diffFile, true))) {
                    buf.write(String.format(format, "Module", "TableName", "DiffType", "Name", "Source", "Destination"));
                    buf.write("\n");
                }
            }
            LOGGER.info("Going to write schema diff in the location:: " + diffFile.getAbsolutePath());
            try (BufferedWriter buf = new BufferedWriter(new FileWriter(diffFile, true))) {
                for(Diff difference :  differences) {
                    // The cast holds because writeDiffToFile routes only SchemaDiff instances into
                    // this list.
                    SchemaDiff schemaDiff =  ((SchemaDiff) difference);
                    buf.write(String.format(format, difference.getModule(), difference.getTable(), schemaDiff.getDiffType(), schemaDiff.getName(), schemaDiff.getSource(), schemaDiff.getDestination()));
                }
            }
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while writing diff to file", e);
		}
	}
}
