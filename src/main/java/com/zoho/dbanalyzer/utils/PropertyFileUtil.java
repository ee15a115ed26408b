/*
 * Loads a database properties file and checks it before it is used to connect. It tests that the
 * file exists, then that the required keys are present, then the url prefix for the given database
 * type. Each failure throws an IllegalArgumentException that names the file.
 */
package com.zoho.dbanalyzer.utils;

import com.zoho.dbanalyzer.model.DBType;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class PropertyFileUtil {

	private static final String[] REQUIRED_KEYS = {"url", "username", "password", "maxsize"};

	/**
	 * Reads the database properties file; fails, naming the file or the key, when the file is
	 * missing, a required key is absent or the url is not one for that database type.
	 */
	public static Properties validateAndReadDBProperties(DBType dbType, String filePath) throws IOException {
		// A null path is caught here before Paths.get could throw on it, and a directory counts as
		// not found.
		if (filePath == null || !Files.isRegularFile(Paths.get(filePath))) {
			throw new IllegalArgumentException("Properties file not found: " + filePath);
		}
		Properties properties = new Properties();
		// Files.newBufferedReader decodes UTF-8 and fails with an IOException on malformed bytes,
		// which the caller receives.
		try (Reader reader = Files.newBufferedReader(Path.of(filePath))) {
			properties.load(reader);
		}
		for (String key : REQUIRED_KEYS) {
			// Only presence counts: an empty value such as password= passes, and maxsize is not
			// parsed here.
			if (properties.getProperty(key) == null) {
				throw new IllegalArgumentException("Property '" + key + "' is missing in " + filePath);
			}
		}
		// The prefix test is case-sensitive, so a url for the other database type, or one
		// differing only in case, fails here.
		if (!properties.getProperty("url").startsWith(dbType.getUrlPrefix())) {
			throw new IllegalArgumentException("The url in " + filePath + " is not a " + dbType + " url: it must start with " + dbType.getUrlPrefix());
		}
		return properties;
	}
}
