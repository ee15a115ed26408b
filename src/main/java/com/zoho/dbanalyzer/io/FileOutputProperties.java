/*
 * Holds output settings for the diff writers: the target directory, optional file names for schema
 * diffs, data diffs and schema scripts, and PII masking options. The directory and names are fixed
 * at construction, while the masking flag and handler have setters.
 */
package com.zoho.dbanalyzer.io;

public class FileOutputProperties {
    private String outputDirectory;
    private String schemaDiffFileName;
    private String schemaScriptFileName;
    private String dataDiffFileName;
    /**
     * Masking is on by default, but nothing is masked until a PIIHandler is set, because
     * handlePiiData returns values unchanged when the handler is null.
     */
    private boolean maskPIIData = true;
    private PIIHandler piiHandler = null;

    public String getOutputDirectory() {
        return outputDirectory;
    }

    public boolean maskPIIData() {
        return maskPIIData;
    }

    public void setMaskPIIData(boolean maskPIIData) {
        this.maskPIIData = maskPIIData;
    }

    public PIIHandler piiHandler() {
        return piiHandler;
    }

    public void setPiiHandler(PIIHandler piiHandler) {
        this.piiHandler = piiHandler;
    }

    public String getSchemaDiffFileName() {
        return schemaDiffFileName;
    }

    public String getSchemaScriptFileName() {
        return schemaScriptFileName;
    }

    public String getDataDiffFileName() {
        return dataDiffFileName;
    }

    /**
     * Leaves the schema script name null; the writers replace a null or blank diff name with their
     * timestamped defaults.
     */
    public FileOutputProperties(String outputDirectory, String schemaDiffFileName, String dataDiffFileName) {
        this(outputDirectory, schemaDiffFileName, dataDiffFileName, null);
    }

    public FileOutputProperties(String outputDirectory, String schemaDiffFileName, String dataDiffFileName, String schemaScriptFileName) {
        this.outputDirectory = outputDirectory;
        this.schemaDiffFileName = schemaDiffFileName;
        this.dataDiffFileName = dataDiffFileName;
        this.schemaScriptFileName = schemaScriptFileName;
    }
}
