/*
 * Builds the run-wide settings for a database comparison, either from a list of arguments or from
 * a ConfigBuilder, and then loads the analyzer configuration files from baseDir/conf along with
 * the bundled defaults. Each constructor resolves the database types and their connection
 * properties, picks the progress notifier and derives which compare modes run. It then calls
 * initialize, which reads and validates the input configuration and fixes the worker pool size and
 * the diff directory. Several settings are static, so every construction overwrites them for the
 * whole process, and the static getters report whatever the most recent instance set.
 */
package com.zoho.dbanalyzer.config;

import com.zoho.dbanalyzer.config.parser.InputReader;
import com.zoho.dbanalyzer.model.DBType;
import com.zoho.dbanalyzer.model.input.Input;
import com.zoho.dbanalyzer.model.schema.DatatypeComparison;
import com.zoho.dbanalyzer.progress.ProgressNotifier;
import com.zoho.dbanalyzer.progress.ProgressNotifierFactory;
import com.zoho.dbanalyzer.progress.ProgressNotifierMode;
import com.zoho.dbanalyzer.utils.HoconFileUtil;
import com.zoho.dbanalyzer.utils.InputDataTypeUtil;
import com.zoho.dbanalyzer.utils.InputValidatorUtil;
import com.zoho.dbanalyzer.utils.PropertyFileUtil;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBAnalyzerConfig {

   private static final Logger LOGGER = Logger.getLogger(DBAnalyzerConfig.class.getName());
   /**
    * The default of 10 holds until an input configuration supplies a positive worker pool size.
    * Because the field is static, a value set by one instance carries into later instances whose
    * configuration gives zero or less.
    */
   protected static int workerPoolSize = 10;
   private Input inputConf = null;
   protected DBType srcDbType;
   protected DBType destDbType;
   protected Properties sourceDBProperties;
   protected Properties destDBProperties;
   private ProgressNotifier progressNotifier;
   private List<Integer> dataCompareIntegerTypesToInclude;
   private List<Integer> dataCompareIntegerTypesToExclude;
   private final String fileWriterFormat;
   private final String fileExtension;
   private String diffDirPath;
   private static ProgressNotifierMode progressNotifierMode;
   /**
    * Starts true and is replaced by the value from the input configuration each time a config is
    * constructed.
    */
   private static boolean commonTableInput = true;
   /**
    * Both flags are static and are rewritten by each constructor from the compare option and the
    * destination type.
    */
   protected static boolean isSchemaCompare;
   protected static boolean isDataCompare;
   protected String compare;
   protected String baseDir;
   /**
    * Set only through the builder; the argument-list constructor leaves it null.
    */
   protected Set<String> tablesToInclude;

   /**
    * A parametrised constructor to initialize database analyzer configuration.
    *
    * @param sourceDB           source database
    * @param sourceDBParamsPath property file path of source database
    * @param destDB             destination database
    * @param destDBParamsPath   property file path of destination database
    * @param consoleMode        progress notifier mode
    * @param compare            compare option
    * @param fileWriterFormat   format of the diff file writer
    * @param fileExtension      extension of the diff files
    * @param baseDir            base directory
    * @throws Exception  if read properties from file
    */

   public DBAnalyzerConfig(String sourceDB, String sourceDBParamsPath, String destDB, String destDBParamsPath, String consoleMode, String compare, String fileWriterFormat, String fileExtension, String baseDir) throws Exception {
       // DBType.getDBType is called only for non-null names, so a missing source or destination
       // leaves that type null.
       this.srcDbType = (sourceDB != null) ? DBType.getDBType(sourceDB) : null;
       this.destDbType = (destDB != null) ? DBType.getDBType(destDB) : null;
       this.sourceDBProperties = (sourceDBParamsPath != null) ? PropertyFileUtil.validateAndReadDBProperties(this.srcDbType, sourceDBParamsPath) : null;
       // Unlike the source, destination properties are read whenever a destination type is given,
       // whatever the params path is.
       this.destDBProperties = (this.destDbType != null) ? PropertyFileUtil.validateAndReadDBProperties(this.destDbType, destDBParamsPath) : null;
       this.baseDir = baseDir;
       // The mode is static, so it applies process-wide, and the notifier is built from that mode.
       progressNotifierMode = ProgressNotifierMode.getProgressNotifierMode(consoleMode);
       this.progressNotifier = new ProgressNotifierFactory().getNotifier(progressNotifierMode);
       this.fileWriterFormat = fileWriterFormat;
       this.compare = compare;
       // Worked cases: compare "data" gives schema false and data true; "schema" gives schema true
       // and data false; null or any other text gives both true. Case is ignored.
       isSchemaCompare = compare == null || !compare.equalsIgnoreCase("data");
       isDataCompare = compare == null || !compare.equalsIgnoreCase("schema");
       // Data compare needs a destination, so with no destination type it is turned off even when
       // the compare option asks for it.
       isDataCompare = this.destDbType == null ? false : isDataCompare;
       this.fileExtension = fileExtension;
       initialize();
   }

   /**
    * Performs the same setup as the argument-list constructor with the values taken from a
    * ConfigBuilder, and it also keeps tablesToInclude.
    */
   public DBAnalyzerConfig(ConfigBuilder builder) throws Exception {
       this.srcDbType = (builder.sourceDB != null) ? DBType.getDBType(builder.sourceDB) : null;
       this.destDbType = (builder.destDB != null) ? DBType.getDBType(builder.destDB) : null;
       this.sourceDBProperties = (builder.sourceDBParamsPath != null) ? PropertyFileUtil.validateAndReadDBProperties(this.srcDbType, builder.sourceDBParamsPath) : null;
       this.destDBProperties = (this.destDbType != null) ? PropertyFileUtil.validateAndReadDBProperties(this.destDbType, builder.destDBParamsPath) : null;
       this.baseDir = builder.baseDir;
       this.compare = builder.compare;
       this.fileExtension = builder.fileExtension;
       this.fileWriterFormat = builder.fileWriterFormat;
       progressNotifierMode = ProgressNotifierMode.getProgressNotifierMode(builder.consoleMode);
       this.progressNotifier = new ProgressNotifierFactory().getNotifier(progressNotifierMode);
       isSchemaCompare = builder.compare == null || !builder.compare.equalsIgnoreCase("data");
       isDataCompare = builder.compare == null || !builder.compare.equalsIgnoreCase("schema");
       isDataCompare = this.destDbType == null ? false : isDataCompare;
       this.tablesToInclude = builder.tablesToInclude;
       initialize();
   }

   /**
    * Must run after the fields above are set, because it reads baseDir and overwrites the statics
    * from the loaded input configuration.
    */
   private void initialize() throws Exception {
       // Populates inputConf, which the following lines dereference, so this call has to come
       // first.
       readInputConfFile();
       Integer workerPoolSizeFromInputConf = inputConf.getCommon().getWorkerPoolSize();
       // A configured value of 0 or less keeps the current size. For example, 16 replaces 10,
       // while -1 leaves 10 or whatever an earlier instance set.
       workerPoolSize = workerPoolSizeFromInputConf <= 0 ? workerPoolSize : workerPoolSizeFromInputConf;
       // Falls back to baseDir/diff when the configured path is null, empty or only whitespace;
       // with baseDir "/opt/app" on Unix that is "/opt/app/diff".
       this.diffDirPath = (inputConf.getDiffFilePath() != null && !inputConf.getDiffFilePath().trim().equals("")) ? inputConf.getDiffFilePath() : (baseDir + File.separator + "diff");
       LOGGER.log(Level.INFO, "Diff Dir :: {0}", diffDirPath);
   }

   /**
    * Method to read user and default input configuration file.
    */
   private void readInputConfFile() throws Exception {
       LOGGER.log(Level.INFO, "Reading input conf files");
       InputReader inputReader = new InputReader();


       // Passes the bundled default content of db_analyzer.conf and the content found at
       // baseDir/conf/db_analyzer.conf to the HOCON reader, mapped onto Input.
       inputConf = HoconFileUtil.readHoconFile(inputReader.getDefaultInputContent("db_analyzer.conf"), InputReader.getOverriddenInputContent(getFileLocation("db_analyzer.conf")), Input.class);
       commonTableInput = inputConf.getCommonTableInput();

       // Validation runs on the combined configuration before any derived values are computed from
       // it.
       InputValidatorUtil.inputValidate(inputConf);

       //Calculates data type for data compare
       dataCompareIntegerTypesToInclude = InputDataTypeUtil.dataTypesToInclude(inputConf);
       // Both type lists are derived from the validated configuration and later returned by the
       // data-compare getters.
       dataCompareIntegerTypesToExclude = InputDataTypeUtil.dataTypesToExclude(inputConf);

       // Datatype comparison settings load the same way, from the compare_dt.conf defaults and
       // baseDir/conf, and are attached to the schema section.
       inputConf.getSchema().setDatatypeComparison(HoconFileUtil.readHoconFile(inputReader.getDefaultInputContent("compare_dt.conf"), InputReader.getOverriddenInputContent(getFileLocation("compare_dt.conf")), DatatypeComparison.class));

       // Aliases use only the bundled default content: null is passed in place of override
       // content, and this two-argument call names no target class.
       inputConf.getSchema().setDatatypeAliase(HoconFileUtil.readHoconFile(inputReader.getDefaultInputContent("db_aliases.conf"), null));
   }


   private String getFileLocation(String fileName) {
       // Example: baseDir "/opt/app" with "compare_dt.conf" gives "/opt/app/conf/compare_dt.conf"
       // using a Unix separator.
       return baseDir + File.separator + "conf" + File.separator + fileName;
   }

   public Input getInputConf() {
       return inputConf;
   }

   public ProgressNotifier getProgressNotifier() {
       return progressNotifier;
   }

   /**
    * Replaces only this instance's notifier; the static mode chosen in the constructor stays as it
    * was.
    */
   public void setProgressNotifier(ProgressNotifier progressNotifier) {
       this.progressNotifier = progressNotifier;
   }

   public DBType getSrcDbType() {
       return srcDbType;
   }

   public DBType getDestDbType() {
       return destDbType;
   }

   public List<Integer> getDataTypesToIncludeForDataCompare() {
       return dataCompareIntegerTypesToInclude;
   }

   public List<Integer> getDataTypesToExcludeForDataCompare() {
       return dataCompareIntegerTypesToExclude;
   }

   /**
    * The static getters return values from the most recently constructed config, which is not
    * necessarily the caller's instance.
    */
   public static ProgressNotifierMode getProgressNotifierMode() {
       return progressNotifierMode;
   }

   public static int getWorkerPoolSize() {
       return workerPoolSize;
   }

   public static boolean isCommonTableInput() {
       return commonTableInput;
   }

   public String getDiffDirPath() {
       return diffDirPath;
   }

   public static boolean isSchemaCompare() {
       return isSchemaCompare;
   }

   public static boolean isDataCompare() {
       return isDataCompare;
   }

   public Properties getSourceDBProperties() {
       return sourceDBProperties;
   }

   public Properties getDestDBProperties() {
       return destDBProperties;
   }

   public String getFileWriterFormat() {
       return fileWriterFormat;
   }

   public String getFileExtension() {
       return fileExtension;
   }

   public Set<String> getTablesToInclude() { return tablesToInclude; }

   /**
    * Collects constructor inputs as plain strings. Unset fields stay null and take the null
    * branches in the constructor; for example, leaving out destDB turns data compare off.
    */
   public static class ConfigBuilder {
       private String sourceDB;
       private String sourceDBParamsPath;
       private String destDB;
       private String destDBParamsPath;
       private String consoleMode;
       private String compare;
       private String fileWriterFormat;
       private String fileExtension;
       private String baseDir;
       private Set<String> tablesToInclude;

       public ConfigBuilder() {}

       public ConfigBuilder setSourceDB(String srcDB) {
           this.sourceDB = srcDB;
           return this;
       }

       public ConfigBuilder setSourceDBParamsPath(String srcParams) {
           this.sourceDBParamsPath = srcParams;
           return this;
       }

       public ConfigBuilder setDestDB(String destDB) {
           this.destDB = destDB;
           return this;
       }

       public ConfigBuilder setDestDBParamsPath(String destParams) {
           this.destDBParamsPath = destParams;
           return this;
       }

       public ConfigBuilder setConsoleMode(String consoleMode) {
           this.consoleMode = consoleMode;
           return this;
       }

       public ConfigBuilder setCompare(String compare) {
           this.compare = compare;
           return this;
       }

       public ConfigBuilder setFileWriterFormat(String fileWriterFormat) {
           this.fileWriterFormat = fileWriterFormat;
           return this;
       }

       public ConfigBuilder setFileExtension(String fileExtension) {
           this.fileExtension = fileExtension;
           return this;
       }

       public ConfigBuilder setBaseDir(String baseDir) {
           this.baseDir = baseDir;
           return this;
       }

       public ConfigBuilder setTablesToInclude(Set<String> tableNames) {
           // Stores the caller's set itself, and the constructor keeps that same reference, so
           // later changes to it show through getTablesToInclude.
           this.tablesToInclude = tableNames;
           return this;
       }

       public DBAnalyzerConfig build() throws Exception {
           // Each call constructs a new config, which rereads the configuration files and
           // overwrites the static settings.
           return new DBAnalyzerConfig(this);
       }
   }
}
