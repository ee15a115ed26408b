package com.zoho.dbanalyzer;

import com.zoho.dbanalyzer.config.DBAnalyzerConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Test databases started by .ci/databases: MariaDB dbanalyzer_src and PostgreSQL dbanalyzer_dest
 * and dbanalyzer_src on loopback, user dbanalyzer / dbanalyzer.
 */
public class TestSupport {

	public static final String MARIADB_URL = "jdbc:mysql://127.0.0.1:3306/dbanalyzer_src";
	public static final String POSTGRES_URL = "jdbc:postgresql://127.0.0.1:5432/dbanalyzer_dest";
	public static final String POSTGRES_SRC_URL = "jdbc:postgresql://127.0.0.1:5432/dbanalyzer_src";

	/**
	 * A base directory whose conf/db_analyzer.conf holds the given settings.
	 */
	public static Path baseDir(String settings) throws IOException {
		Path baseDir = Files.createTempDirectory("dbanalyzer");
		Files.createDirectories(baseDir.resolve("conf"));
		Files.writeString(baseDir.resolve("conf/db_analyzer.conf"), settings);
		return baseDir;
	}

	public static DBAnalyzerConfig config(String settings) throws Exception {
		return new DBAnalyzerConfig.ConfigBuilder().setBaseDir(baseDir(settings).toString()).build();
	}

	public static String properties(Path dir, String name, String url, String password) throws IOException {
		Path file = dir.resolve(name);
		Files.writeString(file, "url=" + url + "\nusername=dbanalyzer\npassword=" + password + "\nmaxsize=4\n");
		return file.toString();
	}
}
