/*
 * Buffers schema and data differences and writes them as fixed-width text tables, one ".schema" or
 * ".data" file per table under a fresh timestamped directory. writeDiffToFile sorts diffs into two
 * lists and flushes both once their combined size reaches 1000. addPendingSchemaDiffsToFile and
 * addPendingDataDiffsToFile flush the remainder and mark their kind done. A table file gets a
 * header row and a blank line when it is first created, and every batch after that is appended.
 * After both kinds are done, or start out done because that comparison is disabled in
 * DBAnalyzerConfig, the directory is zipped into a sibling ".zip" file and then deleted.
 */
package com.zoho.dbanalyzer.io;

import com.zoho.dbanalyzer.config.DBAnalyzerConfig;
import com.zoho.dbanalyzer.model.diff.DataDiff;
import com.zoho.dbanalyzer.model.diff.Diff;
import com.zoho.dbanalyzer.model.diff.SchemaDiff;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TableTextDiffWriterImpl implements DiffWriter {

    private static final Logger LOGGER = Logger.getLogger(TableTextDiffWriterImpl.class.getName());

    /**
     * Diffs waiting to be written; each list is cleared by its caller right after a flush.
     */
    private final List<Diff> dataDifferences = new ArrayList<>();
    private final List<Diff> schemaDifferences = new ArrayList<>();
    private final String diffFileDirPath;
    /**
     * Both flags must be true before zipDirectory does anything.
     */
    private boolean schemaWritten;
    private boolean dataWritten;
    /**
     * Keeps the archive from being built twice when both pending methods reach zipDirectory.
     */
    private boolean zipped = false;
    private boolean maskPIIData;
    private PIIHandler piiHandler;

    /**
     * @param diffFileDirPath location of dir where the generated diff files has
     * to be created
     * @deprecated use {@link TableTextDiffWriterImpl(FileOutputProperties)}
     */
    @Deprecated
    public TableTextDiffWriterImpl(String diffFileDirPath) {
        this(new FileOutputProperties(diffFileDirPath, null, null));
    }

    /**
     * @param properties {@link FileOutputProperties}
     */
    public TableTextDiffWriterImpl(FileOutputProperties properties) {
        // The directory name is "diff-" plus getCurrentDateAsString(), placed inside the
        // configured output directory.
        this.diffFileDirPath = properties.getOutputDirectory() + File.separator + "diff-" + getCurrentDateAsString();

        // Any previous directory at this path is deleted with its contents and recreated empty, so
        // old table files are not appended to.
        deleteDirectory(new File(this.diffFileDirPath));
        new File(this.diffFileDirPath).mkdirs();
        this.maskPIIData = properties.maskPIIData();
        this.piiHandler = properties.piiHandler();
        // A disabled comparison counts as already written, so the zip does not wait for that
        // kind's pending call.
        this.schemaWritten = !DBAnalyzerConfig.isSchemaCompare();
        this.dataWritten = !DBAnalyzerConfig.isDataCompare();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void writeDiffToFile(Diff difference) {

        // Any other Diff subtype is ignored and does not count toward the threshold.
        if (difference instanceof SchemaDiff) {
            schemaDifferences.add(difference);
        } else if (difference instanceof DataDiff) {
            dataDifferences.add(difference);
        }

        // Both lists are flushed even if one is empty; an empty list yields no table groups, so
        // that flush only logs. For example, 999 data diffs plus 1 schema diff reach 1000 and
        // write one schema row and 999 data rows.
        if (schemaDifferences.size() + dataDifferences.size() == 1000) {
            writeSchemaDiffToFile(schemaDifferences);
            schemaDifferences.clear();
            writeDataDiffToFile(dataDifferences);
            dataDifferences.clear();
        }
    }

    @Override
    public void addPendingSchemaDiffsToFile() {

        if (!schemaDifferences.isEmpty()) {
            writeSchemaDiffToFile(schemaDifferences);
            schemaDifferences.clear();
        }

        // The flag is set after the final flush so that the zip below, if it runs now, includes
        // these files.
        schemaWritten = true;
        // This does nothing until the data side is also done, so whichever pending call comes
        // second builds the zip.
        zipDirectory(new File(diffFileDirPath), diffFileDirPath + ".zip");
    }

    @Override
    public void addPendingDataDiffsToFile() {
        if (!dataDifferences.isEmpty()) {
            writeDataDiffToFile(dataDifferences);
            dataDifferences.clear();
        }

        dataWritten = true;
        // This builds the zip only if the schema side is already marked written; otherwise the
        // schema call does it later.
        zipDirectory(new File(diffFileDirPath), diffFileDirPath + ".zip");
    }

    private void writeDataDiffToFile(List<Diff> differences) {

        try {
            LOGGER.info("Going to write data diff in the location:: " + diffFileDirPath);
            Map<String, List<Diff>> group = differences.stream().collect(Collectors.groupingBy(Diff::getTable));
            // Six left-aligned columns padded to 20, 25, 25, 35, 20 and 20 characters; values are
            // not cut, so a longer value shifts the later columns right. The header and the rows
            // share this format so that they line up.
            String format = "%-20s %-25s %-25s %-35s %-20s %-20s \n";
            for (Map.Entry<String, List<Diff>> entry : group.entrySet()) {
                String diffFilePath = diffFileDirPath + File.separator + entry.getKey() + ".data";
                File diffFile = new File(diffFilePath);

                // The header is written only when the file is new, so later batches add rows
                // without repeating it.
                if (!diffFile.exists()) {
                    diffFile.createNewFile();
                    // The file is opened in append mode here and again below; each batch reopens
                    // and closes it, so rows from earlier flushes are kept.
                    try (BufferedWriter buf = new BufferedWriter(new FileWriter(diffFilePath, true));) {

                        buf.write(String.format(format, "TableName", "DiffType",
                                "Primary Key", "Column Name", "Source", "Destination")
                        );

                        buf.write("\n");
                    }
                }

                try (BufferedWriter buf = new BufferedWriter(new FileWriter(diffFilePath, true));) {
                    for (Diff diff : entry.getValue()) {
                        DataDiff dataDiff = (DataDiff) diff;
                        // Source and destination go through handlePiiData only for printing; the
                        // DataDiff object is not modified here.
                        buf.write(String.format(format,
                                diff.getTable(), dataDiff.getDiffType(),
                                dataDiff.getPrimaryKey(), dataDiff.getColumn(),
                                handlePiiData(dataDiff, dataDiff.getSourceValue(), piiHandler, maskPIIData),
                                handlePiiData(dataDiff, dataDiff.getDestValue(), piiHandler, maskPIIData))
                        );
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a cast or write error, ends the rest of this batch; the caller
            // still clears the list, so those diffs are not written later.
            LOGGER.log(Level.SEVERE, "Exception occurred while writing diff to file", e);
        }
    }

    private void writeSchemaDiffToFile(List<Diff> differences) {

        try {
            LOGGER.info("Going to write schema diff in the location:: " + diffFileDirPath);
            Map<String, List<Diff>> group = differences.stream().collect(Collectors.groupingBy(Diff::getTable));
            // The format is the same width as for data rows, but the columns differ: module,
            // table, diff type, name, source and destination.
            String format = "%-20s %-25s %-25s %-35s %-20s %-20s \n";
            for (Map.Entry<String, List<Diff>> entry : group.entrySet()) {
                String diffFilePath = diffFileDirPath + File.separator + entry.getKey() + ".schema";
                File diffFile = new File(diffFilePath);

                if (!diffFile.exists()) {
                    diffFile.createNewFile();
                    try (BufferedWriter buf = new BufferedWriter(new FileWriter(diffFilePath, true));) {

                        buf.write(String.format(format, "Module", "TableName", "DiffType",
                                        "Name", "Source", "Destination")
                        );

                        buf.write("\n");
                    }
                }

                try (BufferedWriter buf = new BufferedWriter(new FileWriter(diffFilePath, true));) {
                    for (Diff diff : entry.getValue()) {
                        // The cast holds because writeDiffToFile adds only SchemaDiff instances to
                        // the schema list.
                        SchemaDiff schemaDiff = (SchemaDiff) diff;
                        buf.write(String.format(format,
                                diff.getModule(), diff.getTable(),
                                schemaDiff.getDiffType(),
                                schemaDiff.getName(), schemaDiff.getSource(),
                                schemaDiff.getDestination()));
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while writing diff to file", e);
        }
    }

    /**
     * Removes contents depth-first because File.delete removes only empty directories; failed
     * deletes are ignored.
     */
    private static void deleteDirectory(File file) {
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File subFile : files) {

                    if (subFile.isDirectory()) {
                        deleteDirectory(subFile);
                    }
                    subFile.delete();
                }
            }
            file.delete();
        }
    }

    /**
     * This method creates zip directory of the source directory of the
     * arguments
     *
     * @param dir Source directory which need to be compressed as zip
     * @param zipDirName Zipped dir name
     */
    private synchronized void zipDirectory(File dir, String zipDirName) {
        // Runs at most once, and only after both kinds are marked written. The zip is created at
        // the directory path plus ".zip"; the directory is removed only once the zip is written.
        if (!zipped && schemaWritten && dataWritten) {
            try {
                // The streams close before deleteDirectory runs, so the directory is deleted only
                // after the zip is written; an IOException skips the deletion.
                try (FileOutputStream fos = new FileOutputStream(zipDirName); ZipOutputStream zos = new ZipOutputStream(fos)) {
                    List<String> filesListInDir = new ArrayList<>();
                    populateFilesList(dir, filesListInDir);
                    //now zip files one by one

                    for (String filePath : filesListInDir) {
                        //for ZipEntry we need to keep only relative file path, so we used substring on absolute path
                        ZipEntry ze = new ZipEntry(filePath.substring(dir.getAbsolutePath().length() + 1));
                        // Entry names are relative to dir: dir /out/diff-A and file
                        // /out/diff-A/orders.schema give the entry orders.schema.
                        zos.putNextEntry(ze);
                        //read the file and write to ZipOutputStream
                        byte[] buffer = new byte[1024];
                        try (FileInputStream fis = new FileInputStream(filePath)) {
                            int len;
                            // Copies in chunks of up to 1024 bytes until read returns -1 at end of
                            // file.
                            while ((len = fis.read(buffer)) > 0) {
                                zos.write(buffer, 0, len);
                            }
                        }
                        zos.closeEntry();
                    }
                }
                deleteDirectory(dir);
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE,  e.getMessage(), e);
            }
            // Set even when zipping failed, so no later call retries it.
            zipped = true;
        }
    }

    /**
     * Gathers the absolute paths of regular files depth-first, recursing into every entry that is
     * not a regular file; a null listing adds nothing.
     */
    private void populateFilesList(File dir, List<String> filesListInDir) throws IOException {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    filesListInDir.add(file.getAbsolutePath());
                } else {
                    populateFilesList(file, filesListInDir);
                }
            }
        }

    }
}
